package cashier;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyridor.common.data.payment.PaymentEntry;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.payment.CashierPaymentActivity;
import com.cyridor.driver.payment.data.CostPaymentRecyclerAdapter;

import app.cashier.AddPaymentFragment;
import app.format.NumberFormats;

/**
 * The cashier's payment step: the payments taken so far and what is still due. "Add payment"
 * opens the payment choices; Done completes the client's payment once nothing is due.
 */
public class CashierPayEditPaymentFragment extends Fragment implements CostPaymentRecyclerAdapter.CostPaymentRecyclerAdapterListener {
    private long jobId;
    private long clientId;
    private CostPaymentRecyclerAdapter adapter;
    private TextView due;
    private Button done;

    public static CashierPayEditPaymentFragment newInstance(long jobId, long clientId) {
        CashierPayEditPaymentFragment fragment = new CashierPayEditPaymentFragment();
        Bundle args = new Bundle();
        args.putLong("job_id", jobId);
        args.putLong("client_id", clientId);
        fragment.setArguments(args);
        return fragment;
    }

    ClientPayment payment() {
        CashierSession session = DriverApp.getInstance().getCashierPaymentManager().getSession(jobId);
        return session != null ? session.findClient(clientId) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        jobId = getArguments().getLong("job_id");
        clientId = getArguments().getLong("client_id");
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xffffffff);
        RecyclerView list = new RecyclerView(getContext());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new CostPaymentRecyclerAdapter(getActivity(), this);
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        due = new TextView(getContext());
        due.setTextSize(20);
        root.addView(due);
        Button add = new Button(getContext());
        add.setText(R.string.Add_payment);
        add.setOnClickListener(v -> ((CashierPaymentActivity) getActivity()).showFragment(
                AddPaymentFragment.newInstance(jobId, clientId, false), "CashierPayAddPaymentFragment"));
        root.addView(add);
        done = new Button(getContext());
        done.setText(R.string.Done);
        done.setOnClickListener(v -> {
            if (DriverApp.getInstance().getCashierPaymentManager().completePayment(jobId, clientId, false)) {
                getActivity().finish();
            }
        });
        root.addView(done);
        refresh();
        return root;
    }

    public void refresh() {
        ClientPayment payment = payment();
        if (payment == null || adapter == null) {
            return;
        }
        while (adapter.getItemCount() > 0) {
            adapter.removeListItem(adapter.getListItemAtPosition(0));
        }
        for (PaymentEntry entry : payment.getPaymentEntries()) {
            adapter.addListItem(new CostPaymentRecyclerAdapter.PaymentListItem(adapter, entry));
        }
        long balance = payment.getBalanceDue();
        due.setText(getString(R.string.Amount_due) + " " + NumberFormats.formatTwoDecimals(balance));
        done.setEnabled(balance <= 0);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClickItem(CostPaymentRecyclerAdapter.ListItem listItem) {
        if (listItem instanceof CostPaymentRecyclerAdapter.PaymentListItem) {
            ClientPayment payment = payment();
            if (payment != null) {
                payment.removePaymentEntry(((CostPaymentRecyclerAdapter.PaymentListItem) listItem).getPaymentEntry());
                refresh();
            }
        }
    }

    /** Leaving with payments taken would lose them from view: the driver finishes with Done. */
    public boolean canClose() {
        ClientPayment payment = payment();
        return payment == null || payment.getPaymentEntries().isEmpty();
    }
}
