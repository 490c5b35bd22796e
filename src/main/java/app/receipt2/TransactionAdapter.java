/*
 * RecyclerView adapter that shows receipt summaries as rows. setItems wraps each ReceiptSummary in
 * a TransactionItem and redraws the whole list. onCreateViewHolder inflates one row layout, and
 * onBindViewHolder fills it through TransactionViewHolder.bind. Each row shows the id, date,
 * subtotal, VAT and total, while the subtitle, percentage and discount views are blanked or
 * hidden. Tapping a row passes that row's TransactionItem to the listener given to the
 * constructor.
 */
package app.receipt2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyridor.dispatch.x.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import money.AmountFormatter;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder>
{
  private OnTransactionClickListener listener;
  /**
   * The adapter owns this list; getItemCount and onBindViewHolder read it, and only setItems
   * changes it.
   */
  private ArrayList<TransactionItem> items = new ArrayList();

  public interface OnTransactionClickListener
  {
    public void onTransactionClick(TransactionItem v);
  }

  public TransactionAdapter(Activity con, OnTransactionClickListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void onBindViewHolder(TransactionViewHolder holder, int pos)
  {
    TransactionItem item = this.items.get(pos);

    holder.bind(item);
  }

  @Override
  public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    Context context = parent.getContext();

    LayoutInflater inflater = LayoutInflater.from(context);

    // Inflate the custom layout
    int layout = R.layout.item_srs_transaction;
    // attachToRoot is false because the RecyclerView attaches the row view itself.
    View view = inflater.inflate(layout, parent, false);

    return new TransactionViewHolder(view);
  }

  public void setItems(List<ReceiptSummary> s)
  {
    // The list is rebuilt from scratch and the whole view is redrawn, because no per-item change
    // is reported; an empty list clears every row.
    items.clear();

    for (ReceiptSummary tr : s)
    {
      items.add(new TransactionItem(this, tr));
    }
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount()
  {
    return this.items.size();
  }

  public class TransactionViewHolder extends RecyclerView.ViewHolder
  {
    TransactionItem item;
    TextView dateView;
    protected TextView titleView;
    protected TextView subtitleView;
    protected TextView percentageView;

    protected TextView subtotalTitleView;
    protected TextView subtotalView;

    protected TextView vatTitleView;
    protected TextView vatView;

    protected TextView discountTitleView;
    protected TextView discountView;

    protected TextView totalTitleView;
    protected TextView totalView;


    public TransactionViewHolder(View view)
    {
      super(view);
      dateView = (TextView) view.findViewById(R.id.srs_transaction_date_li_tv);
      titleView = (TextView) view.findViewById(R.id.list_item_receipt_cost_text_view_title);
      subtitleView = (TextView) view.findViewById(R.id.list_item_receipt_cost_text_view_subtitle);
      percentageView = (TextView) view.findViewById(R.id.list_item_receipt_cost_text_view_percentage);

      subtotalTitleView = (TextView) view.findViewById(R.id.list_item_receipt_cost_text_view_subtotal_title);
      subtotalView = (TextView) view.findViewById(R.id.list_item_receipt_cost_text_view_subtotal);
      vatTitleView = (TextView) view.findViewById(R.id.list_item_receipt_cost_text_view_vat_title_1);
      vatView = (TextView) view.findViewById(R.id.list_item_receipt_cost_text_view_vat_1);
      discountTitleView = (TextView) view.findViewById(R.id.list_item_receipt_cost_text_view_discount_title);
      discountView = (TextView) view.findViewById(R.id.list_item_receipt_cost_text_view_discount);
      totalTitleView = (TextView) view.findViewById(R.id.list_item_receipt_cost_text_view_total_title);
      totalView = (TextView) view.findViewById(R.id.list_item_receipt_cost_text_view_total);

    }

    /**
     * Every view is set on each call, because recycled holders still show values from the row they
     * displayed before.
     */
    public void populate(TransactionItem item)
    {
      ReceiptSummary tr = item.getTransaction();
      titleView.setText("#" + tr.getId());

      subtitleView.setText("");
      percentageView.setVisibility(View.GONE);

      Date date = new Date(tr.getTimestamp());
      // The timestamp is read as epoch milliseconds by Date and formatted with
      // ReceiptDataBuilder's shared format.
      dateView.setText(ReceiptDataBuilder.dateTimeFormat.format(date));

      vatTitleView.setText(vatView.getContext().getString(R.string.VAT));
      discountTitleView.setVisibility(View.GONE);
      discountView.setVisibility(View.GONE);

      subtotalView.setText(AmountFormatter.format(tr.getSubTotal()));
      vatView.setText(AmountFormatter.format(tr.getTax()));
      totalView.setText(AmountFormatter.format(tr.getTotal()));
    }
    public void bind(TransactionItem item)
    {
      this.item = item;
      populate(item);
      // A new listener is set on every bind, so a tap always reports the item currently bound to
      // this holder, not one from an earlier row.
      itemView.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // The listener passed to the constructor is called without a null check.
          TransactionAdapter.this.listener.onTransactionClick(item);
        }
      });
    }
  }
  public static class TransactionItem
  {
    protected final ReceiptSummary transaction;

    public TransactionItem(TransactionAdapter adapter, ReceiptSummary source)
    {
      this.transaction = source;

    }

    public ReceiptSummary getTransaction()
    {
      return this.transaction;
    }

    @Override
    public boolean equals(Object o)
    {
      if (o instanceof TransactionItem)
      {
        TransactionItem ti = (TransactionItem) o;
        // Items are equal when the ids of their summaries are equal by value, not by reference.
        return (ti.transaction.getId().equals(this.transaction.getId()));
      }
      return super.equals(o);
    }
  }
}
