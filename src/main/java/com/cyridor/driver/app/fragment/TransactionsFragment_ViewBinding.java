/*
 * Assigns the transactions screen's list, progress bar and empty-state text from the inflated
 * fragment layout by id, and nulls all three on unbind. A missing view or one of the wrong type
 * fails here with an exception naming the field.
 */
package com.cyridor.driver.app.fragment;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.cyridor.dispatch.x.R;

public class TransactionsFragment_ViewBinding implements Unbinder {
  private TransactionsFragment target;

  public TransactionsFragment_ViewBinding(TransactionsFragment target, View source) {
    this.target = target;

    target.mEntries = Utils.findRequiredViewAsType(source, R.id.fragment_transactions_recycler_entries, "field 'mEntries'", RecyclerView.class);
    target.mLoading = Utils.findRequiredViewAsType(source, R.id.fragment_transactions_progress_bar, "field 'mLoading'", ProgressBar.class);
    target.mEmpty = Utils.findRequiredViewAsType(source, R.id.fragment_transactions_text_empty, "field 'mEmpty'", TextView.class);
  }

  @Override
  public void unbind() {
    TransactionsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the target reference marks the binding as used up, so a repeat unbind hits the
    // exception above.
    this.target = null;

    target.mEntries = null;
    target.mLoading = null;
    target.mEmpty = null;
  }
}
