package app.receipt2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;

public class TransactionSummaryFragment extends Fragment
{
  DriverApp driverApp;
  ReceiptSummary source;
  TextView summaryView;
  public TransactionSummaryFragment()
  {

  }
  /**
   * source is set directly on the instance rather than through arguments. When it is null, as
   * after the system recreates the fragment, the summary is left unset.
   */
  public static Fragment newInstance(ReceiptSummary s)
  {
    TransactionSummaryFragment frag = new TransactionSummaryFragment();
    frag.source = s;

    return frag;
  }
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {       // Inflate the layout for this fragment
    View v = inflater.inflate(R.layout.quebec_srs_transaction_view, container, false);
    driverApp = (DriverApp) getActivity().getApplication();

    this.summaryView = (TextView) v.findViewById(R.id.srs_transactions_view_tv);

    refresh();
    return v;
  }
  /**
   * Only valid after onCreateView, since summaryView is null until then.
   */
  public void updateSummary()
  {
     if (source == null)
     {
       return;
     }
     this.summaryView.setText(source.getText());
  }
  public void refresh()
  {
    updateSummary();
  }
}
