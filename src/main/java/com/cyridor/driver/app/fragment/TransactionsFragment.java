/*
 * Shows the driver's bank account transactions in a list. Whichever of the list, progress bar or
 * empty text is visible follows the transactions state held by the app's bank account manager.
 * onCreate starts a refresh, and onCreateView sets up the toolbar and list and subscribes to the
 * manager. Every status update event or resume calls updateViews, which reloads the whole adapter
 * when transactions are available. The adapter wraps each transaction in an item that knows its
 * view type and fills a row holder with date, currency, description and a colored amount.
 */
package com.cyridor.driver.app.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import observable.EventListener;
import app.format.NumberFormats;
import app.jobs.BankAccountManager;
import app.screens.BaseFragment;
import app.util2.TimeFormatter;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cyridor.common.data.cobanking.AccountTransaction;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

public class TransactionsFragment extends BaseFragment implements EventListener<BankAccountManager.UpdateType> {
    /**
     * Created once in onCreate, so it outlives view recreation and is attached again to each new
     * list in onCreateView.
     */
    private TransactionsAdapter adapter;
    private DriverApp driverApp;
    private BankAccountManager transactionStore;
    @BindView(R.id.fragment_transactions_text_empty)
    TextView mEmpty;
    @BindView(R.id.fragment_transactions_recycler_entries)
    RecyclerView mEntries;
    @BindView(R.id.fragment_transactions_progress_bar)
    ProgressBar mLoading;

    /**
     * Base for list rows; the adapter reports the stored type from getItemViewType, and
     * onCreateViewHolder picks a holder by it.
     */
    public abstract class ListItem {
        protected int viewType;

        public ListItem(int viewType) {
            this.viewType = viewType;
        }

        public int getViewType() {
            return this.viewType;
        }
    }

    /**
     * Always uses view type 0, the only type the adapter makes a holder for.
     */
    public class TransactionItem extends ListItem {
        protected AccountTransaction transaction;

        public TransactionItem(AccountTransaction transaction) {
            super(0);
            this.transaction = transaction;
        }

        public void bindViewHolder(RecyclerView.ViewHolder holder) {
            // A holder of another class is left untouched.
            if (holder instanceof TransactionHolder) {
                TransactionHolder th = (TransactionHolder) holder;
                TextView textView = th.date;
                long time = this.transaction.time;
                // A time of zero or below shows an empty date instead of a formatted one. The
                // server gives seconds.
                textView.setText(time > 0 ? TimeFormatter.formatDateTime(time * 1000L) : "");
                th.currency.setText(this.transaction.currency);
                th.description.setText(this.transaction.description);
                // Negative amounts are red and zero or positive ones green, so -12.5 shows red and
                // 0 shows green.
                th.amount.setTextColor(Color.parseColor(this.transaction.amount < 0 ? "#ff4444" : "#44ff44"));
                th.amount.setText(NumberFormats.formatTwoDecimals(this.transaction.amount));
            }
        }
    }

    public class TransactionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<TransactionItem> items = new ArrayList<>();

        public void clear() {
            // The removed range uses the size before clearing: with 5 rows, positions 0 to 4 are
            // reported removed, then the list is emptied.
            notifyItemRangeRemoved(0, this.items.size());
            this.items.clear();
        }

        /**
         * Replaces every row on each call: old rows are reported removed, then all new ones
         * inserted from position 0, so 3 transactions give an insert of positions 0 to 2.
         */
        public void setTransactions(List<AccountTransaction> transactions) {
            clear();
            for (AccountTransaction t : transactions) {
                this.items.add(new TransactionItem(t));
            }
            notifyItemRangeInserted(0, this.items.size());
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return this.items.get(position).getViewType();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.items.get(position).bindViewHolder(holder);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only view type 0 is produced by the items, so only it gets an inflated row.
            if (viewType != 0) {
                return null;
            }
            return new TransactionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_transaction, parent, false));
        }
    }

    /**
     * The constructor binds the four text views through ButterKnife, so they are set before
     * onBindViewHolder uses them.
     */
    public class TransactionHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.list_item_transaction_amount)
        TextView amount;
        @BindView(R.id.list_item_transaction_currency)
        TextView currency;
        @BindView(R.id.list_item_transaction_date)
        TextView date;
        @BindView(R.id.list_item_transaction_description)
        TextView description;

        public TransactionHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }
    }

    /**
     * Gives every item the same margin on all four sides, so neighbors sit two vertical margins
     * apart; a margin of 8 px becomes a 16 px gap.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int horizontalMargin;
        private int verticalMargin;

        public SpacingDecoration(Context context) {
            this.horizontalMargin = context.getResources().getDimensionPixelSize(R.dimen.fragment_transaction_history_item_margin_horizontal);
            this.verticalMargin = context.getResources().getDimensionPixelSize(R.dimen.fragment_transaction_history_item_margin_vertical);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(this.horizontalMargin, this.verticalMargin, this.horizontalMargin, this.verticalMargin);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast needs the application to be a DriverApp; otherwise a ClassCastException ends
        // creation.
        this.driverApp = (DriverApp) getActivity().getApplication();
        this.transactionStore = this.driverApp.getBankAccountManager();
        this.adapter = new TransactionsAdapter();
        // The refresh starts before the view exists and before the listener is added in
        // onCreateView, so an early status change is caught by the updateViews call in onResume.
        this.transactionStore.refreshTransactions();
    }

    private void updateViews() {
        // The state is read fresh on each call; a state not listed below leaves visibility as it
        // was.
        switch (this.driverApp.getBankAccountManager().getTransactionsState()) {
            case TRANSACTIONS_AVAILABLE:
                // Each update in the available state reloads the whole list through
                // setTransactions.
                this.adapter.setTransactions(this.driverApp.getBankAccountManager().getTransactions());
                this.mEntries.setVisibility(View.VISIBLE);
                this.mEmpty.setVisibility(View.GONE);
                this.mLoading.setVisibility(View.GONE);
                return;
            case TRANSACTIONS_REFRESHING:
                this.mEntries.setVisibility(View.GONE);
                this.mEmpty.setVisibility(View.GONE);
                this.mLoading.setVisibility(View.VISIBLE);
                return;
            case TRANSACTIONS_UNAVAILABLE:
                this.mEntries.setVisibility(View.GONE);
                this.mEmpty.setVisibility(View.VISIBLE);
                this.mLoading.setVisibility(View.GONE);
                return;
            default:
                return;
        }
    }

    @Override
    @SuppressLint({"NewApi"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transactions, container, false);
        bindViews(this, view);
        // Makes this screen's toolbar the activity's action bar, with an up arrow and the
        // Transactions title.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.cyridor_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        bar.setTitle(R.string.Transactions);
        this.mEntries.setAdapter(this.adapter);
        this.mEntries.addItemDecoration(new SpacingDecoration(getActivity()));
        this.mEntries.setHasFixedSize(true);
        // 1 is RecyclerView.VERTICAL and false keeps the order unreversed, so rows run top to
        // bottom.
        this.mEntries.setLayoutManager(new LinearLayoutManager(getActivity(), 1, false));
        this.mEntries.setItemAnimator(new FadeInAnimator(new DecelerateInterpolator()));
        // Adds and moves fade in over 300 ms while removals and changes are instant, so the
        // clear-then-insert in setTransactions shows only the new rows fading in.
        this.mEntries.getItemAnimator().setAddDuration(300);
        this.mEntries.getItemAnimator().setRemoveDuration(0);
        this.mEntries.getItemAnimator().setMoveDuration(300);
        this.mEntries.getItemAnimator().setChangeDuration(0);
        // Subscribing here and unsubscribing in onDestroyView confines events, which touch the
        // bound views, to the time a view exists.
        this.driverApp.getBankAccountManager().addListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        this.driverApp.getBankAccountManager().removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings the screen in line with the current state on every return, even if no event
        // arrived.
        updateViews();
    }

    public static TransactionsFragment newInstance() {
        return new TransactionsFragment();
    }

    @Override
    public void onEvent(BankAccountManager.UpdateType type, Object value) {
        switch (type) {
            case TRANSACTIONS_STATUS_UPDATE:
                updateViews();
                return;
            default:
                return;
        }
    }
}
