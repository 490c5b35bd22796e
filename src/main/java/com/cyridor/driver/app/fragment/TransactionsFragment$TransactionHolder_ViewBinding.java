/*
 * Fills a transaction row holder's date, currency, description and amount text views from its row
 * view by id, and nulls them again on unbind. The holder's constructor triggers this through
 * ButterKnife.bind, so the fields are set before any row is bound.
 */
package com.cyridor.driver.app.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.cyridor.dispatch.x.R;

public class TransactionsFragment$TransactionHolder_ViewBinding implements Unbinder {
  private TransactionsFragment.TransactionHolder target;

  public TransactionsFragment$TransactionHolder_ViewBinding(TransactionsFragment.TransactionHolder target,
      View source) {
    this.target = target;

    target.date = Utils.findRequiredViewAsType(source, R.id.list_item_transaction_date, "field 'date'", TextView.class);
    target.currency = Utils.findRequiredViewAsType(source, R.id.list_item_transaction_currency, "field 'currency'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.list_item_transaction_description, "field 'description'", TextView.class);
    target.amount = Utils.findRequiredViewAsType(source, R.id.list_item_transaction_amount, "field 'amount'", TextView.class);
  }

  @Override
  public void unbind() {
    TransactionsFragment.TransactionHolder target = this.target;
    // A second unbind on the same binding object throws here, because the target was cleared on
    // the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.date = null;
    target.currency = null;
    target.description = null;
    target.amount = null;
  }
}
