/*
 * Shows the pre-inspection that has already been filed, read-only. onCreate builds rows by
 * matching each item of the session's pre-inspection definition to the stored result with the same
 * key. onCreateView fills in the title, subtitle and filed time, attaches the adapter and hides
 * the submit button. Both methods get the definition through getInspectionDef, which can return
 * null.
 */
package app.screens;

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
import com.cyridor.driver.data.inspection.Inspections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.receipt2.ReceiptDataBuilder;
import app.inspection.InspectionAdapter;

public class InspectionResultFragment
        extends Fragment
{
    private DriverApp app;

    private TextView titleView;
    private TextView subtitleView;
    private TextView filedView;
    private RecyclerView itemsList;
    private Button submitButton;

    InspectionAdapter adapter;
    List<InspectionAdapter.ItemRow> itemRows = new ArrayList<>();

    public InspectionResultFragment()
    {
        // Required empty public constructor
    }

    public static InspectionResultFragment newInstance()
    {
        return new InspectionResultFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The application must be a DriverApp, and this assignment must come before
        // getInspectionDef, which reads app.
        app = (DriverApp) getActivity().getApplication();

        InspectionListDef def = getInspectionDef();
        InspectionResult res = app.getSessionManager().getInspection();

        // This listener is a no-op because the values shown here are never re-validated.
        InspectionAdapter.ChangeListener listener = new InspectionAdapter.ChangeListener()
        {
            @Override
            public void onChange()
            {}
        };

        // Indexes stored results by key so each definition item needs one map lookup. If two
        // results share a key, the later one wins.
        Map<String, InspectionResult.ItemResult> rmap = new HashMap<>();
        if (res != null) {
            for (InspectionResult.ItemResult r : res.items) {
                rmap.put(r.key, r);
            }
        }

        adapter = new InspectionAdapter(itemRows, this);
        if (def != null) {
            for (InputItem input : def.items) {
                // Rows follow the definition's order, and items with no stored result are skipped.
                // For example, definition a,b,c with results for c and a gives rows a then c.
                InspectionResult.ItemResult r = rmap.get(input.key);
                if (r != null) {
                    // The third argument is false here, where PreInspectionFragment passes true
                    // for its fillable rows.
                    itemRows.add(new InspectionAdapter.ItemRow(input, r.value, false, listener));
                }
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
        filedView = root.findViewById(ViewIds.inspection_tv_filed);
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
        // The layout is shared with PreInspectionFragment, which files through this button, so
        // here it is disabled and removed from view.
        submitButton.setEnabled(false);
        submitButton.setVisibility(View.GONE);

        InspectionResult res = app.getSessionManager().getInspection();
        if (res != null) {
            filedView.setVisibility(View.VISIBLE);
            // filed holds seconds, set by PreInspectionFragment as server milliseconds divided by
            // 1000. Multiplying by the long 1000L avoids int overflow, e.g. 2,000,000 seconds
            // becomes 2,000,000,000 ms.
            filedView.setText(ReceiptDataBuilder.dateTimeFormat.format(res.filed * 1000L));
        }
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
    }

    /**
     * Returns null when the session has no inspections, and callers then skip their binding.
     */
    InspectionListDef getInspectionDef()
    {
        Inspections i = app.getSessionManager().getInspections();
        if (i == null) return null;
        return i.pre;
    }
}
