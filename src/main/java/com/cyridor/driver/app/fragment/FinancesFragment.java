/*
 * Shows the driver's bank account balance, currency and funding status, and offers rows for
 * transactions, adding funds and cards. onCreate asks the BankAccountManager for a refresh.
 * onCreateView binds the views, sets up the toolbar and rows, and subscribes this fragment, which
 * onDestroyView unsubscribes. Each BANK_ACCOUNT_STATUS_UPDATE event and every onResume redraw the
 * account through updateBankAccount, which reads the manager's current status and state. Tapping
 * the account card requests another refresh, whose result arrives through the same event.
 */
package com.cyridor.driver.app.fragment;

import app.format.NumberFormats;
import app.jobs.BankAccountManager;
import app.screens.BaseFragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;

import com.cyridor.common.data.cobanking.DispatchAccountStatus;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.activity.MainActivity;

import rows.ButtonRowHolder;
import observable.EventListener;

public class FinancesFragment extends BaseFragment implements EventListener<BankAccountManager.UpdateType> {

    /**
     * Factory that attaches an empty argument bundle.
     */
    public static FinancesFragment newInstance() {
        FinancesFragment fragment = new FinancesFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }

    // -----------------------------------------------------------------------
    // UI
    // -----------------------------------------------------------------------

    @BindView(R.id.fragment_finances_bank_account_refresh_progress) ProgressBar mRefreshProgress;
    @BindView(R.id.fragment_finances_bank_account) View mBankAccount;
    @BindView(R.id.fragment_finances_text_currency) TextView mCurrency;
    @BindView(R.id.fragment_finances_text_balance) TextView mBalance;

    @BindView(R.id.fragment_finances_sufficient) View mSufficient;
    @BindView(R.id.fragment_finances_insufficient) View mInsufficient;
    @BindView(R.id.fragment_finances_low_funds) View mLowFunds;
    @BindView(R.id.fragment_finances_overdraw) View mOverdraw;

    @BindView(R.id.fragment_finances_menu_item_transactions)
    View mTransactions;
    /**
     * Row holders wrap the bound row views to reach their icon, title and badge.
     */
    private ButtonRowHolder transactionsRow;

    @BindView(R.id.fragment_finances_menu_item_add_funds)
    View mAddFunds;
    private ButtonRowHolder addFundsRow;

    @BindView(R.id.fragment_finances_menu_item_cards)
    View mCards;
    private ButtonRowHolder cardsRow;

    private DriverApp app;


    @Override
    public void onEvent(BankAccountManager.UpdateType topic, Object data) {
        switch (topic) {
            case BANK_ACCOUNT_STATUS_UPDATE:
                updateBankAccount();
                break;
            default:
                break;
        }
    }

    /**
     * Hides all four status views first, so at most one is visible afterwards. not_set and ok both
     * show the sufficient view, while overdraw, low_funds and blocked each show their own. A null
     * status leaves the currency empty and shows "-" as the balance.
     */
    public void updateBankAccount() {
        DispatchAccountStatus status = app.getBankAccountManager().getAccountStatus();
        mSufficient.setVisibility(View.GONE);
        mLowFunds.setVisibility(View.GONE);
        mOverdraw.setVisibility(View.GONE);
        mInsufficient.setVisibility(View.GONE);
        if (status != null) {
            mTransactions.setVisibility(View.VISIBLE);
            mCurrency.setText(status.account.currency);
            // The balance is formatted to two decimals by NumberFormats.
            mBalance.setText(NumberFormats.formatTwoDecimals(status.account.balance));
            switch (status.status) {
                case not_set: {
                    mSufficient.setVisibility(View.VISIBLE);
                    break;
                }
                case ok: {
                    mSufficient.setVisibility(View.VISIBLE);
                    break;
                }
                case overdraw: {
                    mOverdraw.setVisibility(View.VISIBLE);
                }
                break;
                case low_funds: {
                    mLowFunds.setVisibility(View.VISIBLE);
                }
                break;
                case blocked: {
                    mInsufficient.setVisibility(View.VISIBLE);
                }
                break;
            }
        } else {
            mCurrency.setText("");
            mBalance.setText("-");
        }
        // The refresh state is read separately from the status, so the spinner updates even when
        // no status is known yet. It shows only while the manager reports BANK_ACCOUNT_REFRESHING.
        switch (app.getBankAccountManager().getBankAccountState()) {
            case BANK_ACCOUNT_UNAVAILABLE:
            case BANK_ACCOUNT_AVAILABLE:
                mRefreshProgress.setVisibility(View.GONE);
                break;
            case BANK_ACCOUNT_REFRESHING:
                mRefreshProgress.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Activity myActivity = getActivity();
        app = (DriverApp) myActivity.getApplication();

        // Starts loading early; the result arrives later through onEvent.
        app.getBankAccountManager().refreshBankAccount();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_finances, container, false);

        // The @BindView fields are used right below, so binding must come first.
        bindViews(this, rootView);

        // The layout's own toolbar becomes the activity's action bar, with an up arrow and the
        // Finances title.
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.cyridor_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(R.string.Finances);

        transactionsRow = new ButtonRowHolder(mTransactions);
        addFundsRow = new ButtonRowHolder(mAddFunds);
        cardsRow = new ButtonRowHolder(mCards);

        transactionsRow.icon.setText(getString(R.string.fm_list));
        transactionsRow.title.setText(R.string.Transactions);

        addFundsRow.icon.setText(getString(R.string.fm_money));
        // Only the add-funds row shows a badge: a white plus on its icon.
        addFundsRow.badge.setVisibility(View.VISIBLE);
        addFundsRow.badge.setText(getString(R.string.fm_plus));
        addFundsRow.badge.setTextColor(Color.parseColor("#ffffff"));
        addFundsRow.title.setText(R.string.Add_funds);

        cardsRow.icon.setText(getString(R.string.fm_card));
        cardsRow.title.setText(R.string.Cards);

        // Opens the transactions list on the back stack, so pressing back returns here.
        mTransactions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final TransactionsFragment fragment = TransactionsFragment.newInstance();
                ((MainActivity) getActivity()).replaceFragmentWithBackStack(
                        R.id.fragment_container, fragment, "ShiftHistoryFragment");
            }
        });


        // Tapping the account card requests a fresh status.
        mBankAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.getBankAccountManager().refreshBankAccount();
            }
        });

        // Registered last, after all views exist, because each event calls updateBankAccount,
        // which touches them.
        app.getBankAccountManager().addListener(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Unsubscribes before the views go away so no event reaches a destroyed view; this pairs
        // with addListener in onCreateView.
        app.getBankAccountManager().removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the manager's current state each time the fragment becomes visible.
        updateBankAccount();
    }

}
