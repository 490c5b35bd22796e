/*
 * Lists the driver's recorded shifts, one card each with times and statistics, and opens
 * ShiftDetailFragment for a tapped card. The fragment registers as a ShiftTraceManager state
 * listener, and both onStateChanged and onCreateView call refresh. refresh compares the manager's
 * state with the cached one and, on a change to READY, rebuilds rows from getTraces in reverse
 * order. ShiftAdapter shares rows by reference, and updateViews switches between progress bar,
 * empty message and list, using listShown so each display fades in once. A send report button
 * appears only when the session state has emailReports set.
 */
package app.screens;

import app.jobs.ShiftTraceManager;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyridor.common.data.workshift.VehicleShiftTrace;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.activity.MainActivity;
import com.cyridor.driver.app.fragment.SendDriverReportFragment;
import geo.DistanceFormat;
import app.util2.TimeFormatter;

import java.util.ArrayList;
import java.util.Collections;

public class ShiftHistoryFragment extends Fragment implements ShiftTraceManager.StateListener
{
    private RecyclerView shiftList;
    private ProgressBar loadingBar;
    private TextView emptyText;
    private Button sendReportButton;

    private DriverApp driverApp;

    private ShiftAdapter adapter;

    /**
     * The same list object that ShiftAdapter reads; it is cleared and refilled in place.
     */
    private ArrayList<ListRow> rows = new ArrayList<>();

    /**
     * True while the list is faded in, so repeated READY updates do not restart the fade-in; any
     * other outcome in updateViews resets it to false.
     */
    private boolean listShown = false;

    /**
     * The last manager state that refresh acted on. It starts at LOADING, so a manager that is
     * already READY triggers a rebuild on the first refresh.
     */
    private ShiftTraceManager.LoadState state = ShiftTraceManager.LoadState.LOADING;

    /**
     * Does nothing when the manager's state equals the cached one, so rows are rebuilt only on a
     * change into READY. A change to any other state keeps the old rows and only updates the
     * views.
     */
    private void refresh()
    {
        ShiftTraceManager.LoadState newState = this.driverApp.getShiftTraceManager().getState();
        if (this.state != newState) {
            if (newState == ShiftTraceManager.LoadState.READY) {
                this.rows.clear();
                for (VehicleShiftTrace trace : this.driverApp.getShiftTraceManager().getTraces()) {
                    // Each row's click opens the detail screen for its own trace, pushed onto the
                    // back stack.
                    this.rows.add(new ShiftRow(trace, new ShiftClickListener() {
                        @Override
                        public void onClick()
                        {
                            ((MainActivity) getActivity())
                                    .replaceFragmentWithBackStack(R.id.fragment_container,
                                            ShiftDetailFragment.newInstance(trace),
                                            "ShiftHistoryItemFragment");
                        }
                    }));
                }
                // Reversed, so the list shows traces in the opposite order to getTraces.
                Collections.reverse(this.rows);
                this.adapter.notifyDataSetChanged();
            }
            this.state = newState;
            this.updateViews(newState);
        }
    }

    @SuppressLint("NewApi")
    private void updateViews(ShiftTraceManager.LoadState newState)
    {
        this.emptyText.setVisibility(newState != ShiftTraceManager.LoadState.LOADING && this.rows.size() == 0 ? View.VISIBLE : View.GONE);
        this.loadingBar.setVisibility(newState == ShiftTraceManager.LoadState.LOADING ? View.VISIBLE : View.GONE);

        int sdk = Build.VERSION.SDK_INT;

        // listShown stops a second READY with rows from restarting the fade-in of a list that is
        // already shown.
        if (this.rows.size() > 0 && newState == ShiftTraceManager.LoadState.READY) {
            if (!listShown) {
                listShown = true;

                this.shiftList.setVisibility(View.VISIBLE);

                // The fade-in clears the fade-out listener, which the property animator keeps
                // between animations and would otherwise use to hide the list when this fade-in
                // ends.
                if (sdk >= 11) {
                    this.shiftList.animate().cancel();
                    this.shiftList.animate().setInterpolator(new DecelerateInterpolator()).translationY(0).setDuration(200).alpha(1).setListener(null);
                }
            }
        } else {
            listShown = false;

            if (sdk >= 11) {
                this.shiftList.animate().cancel();
                // Fades out to alpha 0 and 50 pixels low, then hides the list only once the
                // animation ends.
                this.shiftList.animate().setInterpolator(new AccelerateInterpolator()).translationY(50).setDuration(200).alpha(0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        shiftList.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            } else {
                this.shiftList.setVisibility(View.INVISIBLE);
            }
        }
    }

    public static ShiftHistoryFragment newInstance()
    {
        return new ShiftHistoryFragment();
    }

    /**
     * The new state argument is ignored; refresh reads the current state from the manager itself.
     */
    @Override
    public void onStateChanged(ShiftTraceManager.LoadState newState)
    {
        this.refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.driverApp = (DriverApp) getActivity().getApplication();

        // Created once per fragment instance, so rows and the adapter outlive any recreation of
        // the view.
        this.adapter = new ShiftAdapter(this.rows);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_shift_history, container, false);

        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.cyridor_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(R.string.Shift_History);

        this.shiftList = (RecyclerView) view.findViewById(R.id.fragment_shift_history_recycler_view_shifts);

        this.shiftList.addItemDecoration(new ShiftSpacingDecoration(getActivity()));

        this.shiftList.setHasFixedSize(true);
        this.shiftList.getItemAnimator().setChangeDuration(0);
        // Large screens show shifts in two columns, with each card taking one span; other sizes
        // use a single vertical list.
        if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);

            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int pos)
                {
                    return 1;
                }
            });
            this.shiftList.setLayoutManager(gridLayoutManager);
        } else {
            this.shiftList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        }
        this.shiftList.setAdapter(this.adapter);

        this.loadingBar = (ProgressBar) view.findViewById(R.id.fragment_shift_history_progress_bar_shifts);
        this.emptyText = (TextView) view.findViewById(R.id.fragment_shift_history_text_view_no_shifts);
        this.emptyText = (TextView) view.findViewById(R.id.fragment_shift_history_text_view_no_shifts);
        this.sendReportButton = (Button) view.findViewById(R.id.fragment_shift_history_button_send_report);

        // The report button shows only when the session state has emailReports set; its click
        // pushes SendDriverReportFragment onto the back stack.
        this.sendReportButton.setVisibility(driverApp.getSessionManager().getSessionState().emailReports ? View.VISIBLE : View.GONE);
        this.sendReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendDriverReportFragment fragment = SendDriverReportFragment.newInstance();
                ((MainActivity) getActivity()).replaceFragmentWithBackStack(R.id.fragment_container, fragment, "ShiftHistoryFragment");
            }
        });

        int sdk = Build.VERSION.SDK_INT;
        // When listShown is still true from an earlier view, the hidden pose is skipped, since
        // updateViews will not fade the list in again.
        if (!this.listShown && sdk >= 11) {
            this.shiftList.setAlpha(0);
            this.shiftList.setTranslationY(50);
            this.shiftList.setVisibility(View.INVISIBLE);

            this.loadingBar.setVisibility(View.VISIBLE);
            this.emptyText.setVisibility(View.GONE);
        }

        // From here on, the manager's state changes arrive through onStateChanged until onDestroy
        // removes the listener.
        this.driverApp.getShiftTraceManager().addListener(this);
        // A new view starts from the layout's defaults, so it is set for the stored state first.
        this.updateViews(this.state);
        // refresh then picks up any state change the manager made while no view existed.
        this.refresh();

        return view;
    }

    @Override
    public void onDestroy()
    {
        // Unregistering here stops the manager from calling refresh on this fragment after it is
        // destroyed.
        this.driverApp.getShiftTraceManager().removeListener(this);

        super.onDestroy();
    }

    public interface ShiftClickListener
    {
        void onClick();
    }

    /**
     * Base for list rows: viewType picks the holder that ShiftAdapter inflates, and each row fills
     * that holder itself in bind.
     */
    public abstract class ListRow
    {
        protected int viewType;

        public ListRow(int type)
        {
            this.viewType = type;
        }

        public int getViewType()
        {
            return viewType;
        }

        public abstract void bind(RecyclerView.ViewHolder holder);
    }

    /**
     * Fields are public so that ShiftRow.bind can write to them directly.
     */
    public class ShiftViewHolder extends RecyclerView.ViewHolder
    {
        public TextView shiftIdText;
        public TextView startTimeText;
        public TextView endTimeText;
        public TextView timeWaitedText;
        public TextView distanceText;
        public TextView acceptsText;
        public TextView declinesText;
        public TextView noShowsText;

        public ShiftViewHolder(View itemView)
        {
            super(itemView);

            this.shiftIdText = (TextView) itemView.findViewById(R.id.fragment_shift_history_item_text_view_shift_id);
            this.startTimeText = (TextView) itemView.findViewById(R.id.fragment_shift_history_item_text_view_start_time);
            this.endTimeText = (TextView) itemView.findViewById(R.id.fragment_shift_history_item_text_view_end_time);
            this.timeWaitedText = (TextView) itemView.findViewById(R.id.fragment_shift_history_item_text_view_time_waited);
            this.distanceText = (TextView) itemView.findViewById(R.id.fragment_shift_history_item_text_view_distance_driven);
            this.acceptsText = (TextView) itemView.findViewById(R.id.fragment_shift_history_item_text_view_accepts);
            this.declinesText = (TextView) itemView.findViewById(R.id.fragment_shift_history_item_text_view_declines);
            this.noShowsText = (TextView) itemView.findViewById(R.id.fragment_shift_history_item_text_view_no_shows);
        }
    }

    /**
     * Reads rows by reference, so it always reflects the fragment's list; every position hands its
     * type and binding to the row stored there.
     */
    public class ShiftAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private ArrayList<ListRow> rows;

        public ShiftAdapter(ArrayList<ListRow> rows)
        {
            this.rows = rows;
        }

        @Override
        public int getItemCount()
        {
            return this.rows.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            return this.rows.get(position).getViewType();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            this.rows.get(position).bind(holder);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Only view type 0, used by every ShiftRow, is inflated here.
            switch (viewType) {
                case 0:
                    return new ShiftViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shift_history_shift, parent, false));
            }
            return null;
        }
    }

    public class ShiftSpacingDecoration extends RecyclerView.ItemDecoration
    {
        private int margin;

        public ShiftSpacingDecoration(Context context)
        {
            Resources res = context.getResources();
            this.margin = res.getDimensionPixelSize(R.dimen.fragment_shift_history_item_margin);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            // Margin on the left, top and right and none at the bottom, so consecutive cards are
            // spaced by exactly one margin.
            outRect.set(margin, margin, margin, 0);
        }
    }

    /**
     * A row for one shift trace, using view type 0.
     */
    public class ShiftRow extends ListRow
    {
        protected ShiftClickListener listener;
        protected VehicleShiftTrace trace;

        public ShiftRow(VehicleShiftTrace trace, ShiftClickListener listener)
        {
            super(0);

            this.listener = listener;
            this.trace = trace;
        }

        @Override
        public void bind(RecyclerView.ViewHolder holder)
        {
            if (holder instanceof ShiftViewHolder) {
                ShiftViewHolder h = (ShiftViewHolder) holder;

                // The click listener is set on every bind because holders are reused across rows;
                // the new listener calls this row's listener.
                h.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onClick();
                    }
                });

                h.shiftIdText.setText(Integer.toString(trace.shift_info.id));
                // Start and end are multiplied by 1000 before formatting, as in the
                // ShiftDetailFragment header.
                h.startTimeText.setText(TimeFormatter.formatDateTime(trace.shift_info.time.start * 1000L));
                h.endTimeText.setText(TimeFormatter.formatDateTime(trace.shift_info.time.end * 1000L));
                h.timeWaitedText.setText(TimeFormatter.formatDurationShort(trace.shift_info.stats.driving.wait_time));
                h.distanceText.setText(DistanceFormat.format(trace.shift_info.stats.driving.distance));
                h.acceptsText.setText(Integer.toString(trace.shift_info.stats.jobs.accept));
                h.declinesText.setText(Integer.toString(trace.shift_info.stats.jobs.decline));
                h.noShowsText.setText(Integer.toString(trace.shift_info.stats.jobs.no_show));
            }
        }
    }

}
