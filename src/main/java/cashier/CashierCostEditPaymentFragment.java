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

import com.cyridor.common.data.job.fare.Fare;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.payment.CashierPaymentActivity;
import com.cyridor.driver.payment.data.CashierPaymentState;
import com.cyridor.driver.payment.data.CostPaymentRecyclerAdapter;

import app.format.NumberFormats;

/**
 * The cashier's first step: the client's fare lines and total. A trip line without a price asks
 * for it; Next goes on to the payments.
 */
public class CashierCostEditPaymentFragment extends Fragment implements CostPaymentRecyclerAdapter.CostPaymentRecyclerAdapterListener {
    private long jobId;
    private long clientId;
    private CostPaymentRecyclerAdapter adapter;
    private TextView total;

    public static CashierCostEditPaymentFragment newInstance(long jobId, long clientId) {
        CashierCostEditPaymentFragment fragment = new CashierCostEditPaymentFragment();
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
        RecyclerView list = new RecyclerView(getContext());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new CostPaymentRecyclerAdapter(getActivity(), this);
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        total = new TextView(getContext());
        total.setTextSize(20);
        root.addView(total);
        Button next = new Button(getContext());
        next.setText(R.string.Next);
        next.setOnClickListener(v -> {
            ClientPayment payment = payment();
            if (payment != null) {
                payment.changeStage(CashierPaymentState.CashierPaymentStage.PAYMENT);
                ((CashierPaymentActivity) getActivity()).showFragment(
                        CashierPayEditPaymentFragment.newInstance(jobId, clientId), "CashierPayEditPaymentFragment");
            }
        });
        root.addView(next);
        refresh();
        return root;
    }

    /** Shows the fare lines again (after an edit or a new line). */
    public void refresh() {
        ClientPayment payment = payment();
        if (payment == null || adapter == null) {
            return;
        }
        Fare fare = payment.buildFare();
        adapter.updateFareComponents(new java.util.ArrayList<>(fare.comps));
        total.setText(getString(R.string.Total) + " " + NumberFormats.formatTwoDecimals(Fare.getSum(fare).tot));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClickItem(CostPaymentRecyclerAdapter.ListItem listItem) {
        ((CashierPaymentActivity) getActivity()).editTripFare(getId());
    }

    /** The fare can always be left; nothing typed here is pending. */
    public boolean canClose() {
        return true;
    }
}
