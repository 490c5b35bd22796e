/*
 * Fills the @BindView fields of FinancesFragment from an inflated view hierarchy and clears them
 * again, following ButterKnife's Unbinder contract. The constructor performs every lookup at once,
 * and unbind releases them all.
 */
package com.cyridor.driver.app.fragment;

import butterknife.internal.Utils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

import com.cyridor.dispatch.x.R;

public class FinancesFragment_ViewBinding implements Unbinder {
  private FinancesFragment target;

  /**
   * Looks up every id under source. A required view that is missing, or of the wrong type, makes
   * ButterKnife throw with the field's name in the message.
   */
  public FinancesFragment_ViewBinding(FinancesFragment target, View source) {
    this.target = target;

    target.mRefreshProgress = Utils.findRequiredViewAsType(source, R.id.fragment_finances_bank_account_refresh_progress, "field 'mRefreshProgress'", ProgressBar.class);
    target.mBankAccount = Utils.findRequiredView(source, R.id.fragment_finances_bank_account, "field 'mBankAccount'");
    target.mCurrency = Utils.findRequiredViewAsType(source, R.id.fragment_finances_text_currency, "field 'mCurrency'", TextView.class);
    target.mBalance = Utils.findRequiredViewAsType(source, R.id.fragment_finances_text_balance, "field 'mBalance'", TextView.class);
    target.mSufficient = Utils.findRequiredView(source, R.id.fragment_finances_sufficient, "field 'mSufficient'");
    target.mInsufficient = Utils.findRequiredView(source, R.id.fragment_finances_insufficient, "field 'mInsufficient'");
    target.mLowFunds = Utils.findRequiredView(source, R.id.fragment_finances_low_funds, "field 'mLowFunds'");
    target.mOverdraw = Utils.findRequiredView(source, R.id.fragment_finances_overdraw, "field 'mOverdraw'");
    target.mTransactions = Utils.findRequiredView(source, R.id.fragment_finances_menu_item_transactions, "field 'mTransactions'");
    target.mAddFunds = Utils.findRequiredView(source, R.id.fragment_finances_menu_item_add_funds, "field 'mAddFunds'");
    target.mCards = Utils.findRequiredView(source, R.id.fragment_finances_menu_item_cards, "field 'mCards'");
  }

  @Override
  public void unbind() {
    FinancesFragment target = this.target;
    // A second unbind throws, because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the fragment's references to the view hierarchy, so the fragment
    // no longer holds the old views.
    target.mRefreshProgress = null;
    target.mBankAccount = null;
    target.mCurrency = null;
    target.mBalance = null;
    target.mSufficient = null;
    target.mInsufficient = null;
    target.mLowFunds = null;
    target.mOverdraw = null;
    target.mTransactions = null;
    target.mAddFunds = null;
    target.mCards = null;
  }
}
