/*
 * Lets the driver fill in the pre-inspection list and file it. onCreate makes one empty row per
 * definition item, and each row's change listener calls buildResult. buildResult rebuilds result
 * from the rows and keeps it only when every item has a non-blank value, and updateSubmitState
 * mirrors that on the button. submit stamps the filed time, stores the result in the session and
 * goes back.
 */
package app.screens;

import app.jobs.JobController;
import app.jobs.SessionManager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyridor.common.data.workshift.inspection.InspectionListDef;
import com.cyridor.common.data.workshift.inspection.InspectionResult;
import com.cyridor.common.data.workshift.inspection.item.InputItem;
import com.cyridor.dispatch.x.R;

import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.activity.MainActivity;
import com.cyridor.driver.data.inspection.Inspections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.inspection.InspectionAdapter;

public class PreInspectionFragment
        extends Fragment
        implements
        SessionManager.StateListener,
        JobController.StateListener
{
    private DriverApp app;

    private TextView titleView;
    private TextView subtitleView;
    private RecyclerView itemsList;
    private Button submitButton;

    InspectionAdapter adapter;
    List<InspectionAdapter.ItemRow> itemRows = new ArrayList<>();

    /**
     * Null means the answers are not yet complete, and submit then does nothing.
     */
    InspectionResult result = null;

    public PreInspectionFragment()
    {
        // Required empty public constructor
    }

    public static PreInspectionFragment newInstance()
    {
        return new PreInspectionFragment();
    }

    /**
     * Needs submitButton, set in onCreateView, because every path ends in updateSubmitState.
     */
    void buildResult()
    {
        InspectionListDef def = getInspectionDef();
        if (def == null) {
            result = null;
            updateSubmitState();
            return;
        }

        // Collects row values by key, and if two rows share a key, the last one wins.
        Map<String, String> values = new HashMap<>();
        for (InspectionAdapter.ItemRow irow : itemRows) {
            values.put(irow.getKey(), irow.getValue());
        }

        boolean some_missing = false;
        InspectionResult r = new InspectionResult();
        // Builds the result from the definition, not the rows, so keys, labels and order come from
        // the definition. An item whose value is absent or only spaces, e.g. "  ", counts as
        // missing.
        for (InputItem item : def.items) {
            InspectionResult.ItemResult ir = new InspectionResult.ItemResult();
            ir.key = item.key;
            ir.label = item.label;
            ir.value = values.get(ir.key);
            if (ir.value == null || ir.value.trim().length() == 0) {
                some_missing = true;
            }
            r.items.add(ir);
        }

        // All or nothing: any missing item discards the partial result.
        if (some_missing) {
            result = null;
        }
        else {
            result = r;
        }
        updateSubmitState();
    }

    void updateSubmitState()
    {
        boolean enable = result != null;
        submitButton.setEnabled(enable);
        // Dims the button to half opacity while submission is blocked.
        submitButton.setAlpha(enable ? 1.0f : 0.5f);
    }

    void submit()
    {
        if (result == null) return;
        // Converts server milliseconds to whole seconds in an int. InspectionResultFragment
        // multiplies this back to milliseconds for display.
        result.filed = (int) (SessionManager.currentServerTime() / 1000);
        app.getSessionManager().setCurrentInspection(result);
        MainActivity activity = (MainActivity) getActivity();
        // The host activity must be a MainActivity for this cast.
        activity.goBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        app = (DriverApp) getActivity().getApplication();

        InspectionListDef def = getInspectionDef();

        InspectionAdapter.ChangeListener listener = new InspectionAdapter.ChangeListener()
        {
            @Override
            public void onChange()
            {
                buildResult();
            }
        };

        adapter = new InspectionAdapter(itemRows, this);
        if (def != null) {
            for (InputItem item : def.items) {
                // Rows start empty and editable (true), so the first buildResult leaves submit
                // disabled.
                itemRows.add(new InspectionAdapter.ItemRow(item, "", true, listener));
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    )
    {
        View root =
                inflater.inflate(R.layout.inspection, container, false);
        titleView = root.findViewById(ViewIds.inspection_tv_title);
        subtitleView = root.findViewById(ViewIds.inspection_tv_subtitle);
        InspectionListDef def = getInspectionDef();
        if (def != null) {
            titleView.setText(def.title);
            subtitleView.setText(def.sub_title);
        }
        submitButton = root.findViewById(ViewIds.inspection_button_submit);
        itemsList = root.findViewById(ViewIds.inspection_rv_items);
        itemsList.setLayoutManager(
                new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false)
        );
        itemsList.setAdapter(adapter);
        itemsList.setVisibility(View.VISIBLE);
        // Starts disabled, and onResume's buildResult sets the real state.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submit();
            }
        });
        return root;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Re-checks completeness each time the screen returns, which also applies the button's
        // dimmed look.
        buildResult();
    }

    InspectionListDef getInspectionDef()
    {
        Inspections i = app.getSessionManager().getInspections();
        if (i == null) return null;
        return i.pre;
    }

    /**
     * No-op, since the fragment does not react to session or job state changes.
     */
    @Override
    public void onUpdate(int stateId, Object data) {}

    @Override
    public void onStateChanged(int jobid, Object data) {}
}
