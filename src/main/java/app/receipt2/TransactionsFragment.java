/*
 * Shows the terminal manager's receipts in a list under a toolbar, and opens a ReceiptActionMenu
 * for the receipt that is tapped. onCreateView sets up the toolbar and gets driverApp and the
 * menu; onStart builds a new adapter and attaches it; onResume reloads the list.
 * reloadTransactions needs driverApp from onCreateView and the adapter from onStart, so calling it
 * before both of those have run hits a null field. On a normal start the receipts load twice: once
 * in setupRecyclerView and again in onResume.
 */
package app.receipt2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;

import java.text.SimpleDateFormat;
import java.util.List;

public class TransactionsFragment extends Fragment
{
  DriverApp driverApp;
  public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");

  private RecyclerView recyclerView;
  private TransactionAdapter adapter;
  ReceiptActionMenu controller;

  public TransactionsFragment()
  {

  }
  public static Fragment newInstance()
  {
    TransactionsFragment frag = new TransactionsFragment();
    // The arguments Bundle is empty; the fragment takes no parameters.
    Bundle args = new Bundle();
    frag.setArguments(args);

    return frag;
  }
  public void reloadTransactions()
  {
    // Replaces the whole adapter list with whatever the terminal manager returns now.
    List<ReceiptSummary> recent = this.driverApp.getTerminalManager().getReceipts();
    this.adapter.setItems(recent);
  }
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {       // Inflate the layout for this fragment
    View v = inflater.inflate(R.layout.quebec_srs_transactions, container, false);
    Toolbar toolbar = (Toolbar) v.findViewById(R.id.cyridor_toolbar);
    ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

    ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
    // The home and up button only show once the toolbar has become the support action bar.
    ab.setDisplayHomeAsUpEnabled(true);
    ab.setDisplayShowHomeEnabled(true);
    ab.setTitle(R.string.Transactions);
    this.recyclerView = (RecyclerView) v.findViewById(R.id.quebec_srs_transactions_recycler_view);


    driverApp = (DriverApp) getActivity().getApplication();

    // A new menu is built each time the view is created, tied to the current activity.
    controller = new ReceiptActionMenu(driverApp, this.getActivity());
    return v;
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    reloadTransactions();
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // The adapter is rebuilt on every start, so coming back from the background gets a fresh
    // adapter and listener.
    this.setupRecyclerView();
  }
  public void setupRecyclerView()
  {
    this.adapter = new TransactionAdapter(getActivity(), new TransactionAdapter.OnTransactionClickListener()
    {
      @Override
      public void onTransactionClick(TransactionAdapter.TransactionItem v)
      {
        // Opens the actions for the tapped receipt's summary.
        controller.showActions(v.getTransaction());
      }
    });
    this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
    // Zero durations make rows appear, move, disappear and change on reload without animation.
    this.recyclerView.getItemAnimator().setAddDuration(0);
    this.recyclerView.getItemAnimator().setMoveDuration(0);
    this.recyclerView.getItemAnimator().setRemoveDuration(0);
    this.recyclerView.getItemAnimator().setChangeDuration(0);
    this.recyclerView.setAdapter(this.adapter);
    reloadTransactions();
  }
}
