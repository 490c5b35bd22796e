/*
 * Shows one recorded shift: its times and its driving and job statistics in the header, a timeline
 * of job pickup and drop-off points, and a list of the shift's jobs. newInstance stores only the
 * shift id, and onCreate looks the trace up in the ShiftTraceManager. onCreateView binds the views
 * and then calls loadShift, which fills the header and asks the manager for the jobs. The load
 * callback refills rows, the list that JobAdapter shares by reference, then calls updateState and
 * updateTimeline. updateState switches between a progress bar, an empty message and the job list,
 * fading the list in or out on API 11 and above.
 */
package app.screens;

import app.jobs.ShiftTraceManager;
import model.Job;
import app.format.NumberFormats;
import app.util2.TimeFormatter;
import geo.DistanceFormat;
import money.AmountFormatter;
import com.cyridor.driver.payment.PaymentChoices;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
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
import com.cyridor.driver.app.view.ShiftTimeline;

import java.util.ArrayList;
import java.util.Collections;

public class ShiftDetailFragment extends Fragment
{

    /**
     * The trace shown on this screen, set in onCreate from the manager; when it stays null,
     * loadShift only switches to READY, so the empty message shows.
     */
    private VehicleShiftTrace shift = null;

    private DriverApp driverApp;

    public ShiftTimeline timeline;
    public TextView startTimeText;
    public TextView endTimeText;
    public TextView timeWaitedText;
    public TextView distanceText;
    public TextView acceptsText;
    public TextView declinesText;
    public TextView noShowsText;
    private TextView emptyText;

    private RecyclerView jobList;
    private ProgressBar progressBar;

    private ActionBar actionBar;

    private JobAdapter adapter;

    /**
     * Rows in display order. This is the same list object that JobAdapter reads, so it is changed
     * in place and then announced with notifyDataSetChanged rather than replaced.
     */
    private ArrayList<JobRowBase> rows = new ArrayList<>();

    private ShiftTraceManager.LoadState state = ShiftTraceManager.LoadState.LOADING;

    /**
     * Kept so that onDestroyView can unregister the same listener object that onCreateView added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener timelineLayoutListener;

    /**
     * Only the shift id goes into the arguments. onCreate uses it to find the trace again, so the
     * trace must be one that the manager's findTrace can return for that id.
     */
    public static ShiftDetailFragment newInstance(VehicleShiftTrace shift)
    {
        ShiftDetailFragment fragment = new ShiftDetailFragment();
        Bundle args = new Bundle();
        args.putInt("shift_id", shift.shift_info.id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fills the header from the shift and starts the job load. It writes to actionBar and the
     * header views, so it may only run after onCreateView has assigned them.
     */
    private void loadShift()
    {
        if (this.shift != null) {
            this.actionBar.setTitle(ShiftDetailFragment.this.getString(R.string.Shift) + " " + shift.shift_info.id);

            // Shift start and end are multiplied by 1000 before formatting, while the job times in
            // JobRow.bind are passed to formatDateTime unscaled.
            this.startTimeText.setText(TimeFormatter.formatDateTime(shift.shift_info.time.start * 1000L));
            this.endTimeText.setText(TimeFormatter.formatDateTime(shift.shift_info.time.end * 1000L));
            this.timeWaitedText.setText(TimeFormatter.formatDurationShort(shift.shift_info.stats.driving.wait_time));
            this.distanceText.setText(DistanceFormat.format(shift.shift_info.stats.driving.distance));
            this.acceptsText.setText(Integer.toString(shift.shift_info.stats.jobs.accept));
            this.declinesText.setText(Integer.toString(shift.shift_info.stats.jobs.decline));
            this.noShowsText.setText(Integer.toString(shift.shift_info.stats.jobs.no_show));

            // A true return from loadJobs puts the screen in LOADING until the callback runs;
            // false goes straight to READY with whatever rows are already present.
            if (this.driverApp.getShiftTraceManager().loadJobs(this.shift, new ShiftTraceManager.TraceLoadCallback() {
                @Override
                public void onLoaded(boolean success, ArrayList<Job> jobs)
                {
                    // Old rows are dropped first, so a failed load leaves the list empty, and
                    // READY then shows the empty message.
                    rows.clear();

                    if (success) {
                        for (Job job : jobs) {
                            rows.add(new JobRow(job, new JobRowListener() {

                            }));
                        }

                        // Reversing flips the order that loadJobs delivered: jobs A, B, C are
                        // listed as C, B, A.
                        Collections.reverse(rows);
                    }
                    // The adapter holds this same list, so this notification is what makes the new
                    // rows appear.
                    adapter.notifyDataSetChanged();

                    updateState(LoadState.READY);

                    updateTimeline();
                }
            })) {
                this.updateState(LoadState.LOADING);
            } else {
                this.updateState(LoadState.READY);
            }
        } else {
            this.updateState(LoadState.READY);
        }
    }

    /**
     * Builds a flat list of timestamps for ShiftTimeline, two per job, and passes it along with
     * the shift's start and end. It runs after each job load and on every layout pass.
     */
    private void updateTimeline()
    {
        if (this.shift == null) {
            return;
        }

        ArrayList<Long> jobBalls = new ArrayList<>();

        for (JobRowBase rb : this.rows) {
            // The cast holds because loadShift only ever adds JobRow instances to rows.
            JobRow row = (JobRow) rb;

            long start = row.job.times.pickedUpTime;
            long end = row.job.times.dropOffTime;

            // Jobs lacking either time are skipped, so the entries stay in pickup and drop-off
            // pairs; jobs (100, 200) and (0, 300) give the list [100, 200].
            if (start > 0 && end > 0) {
                jobBalls.add(start);
                jobBalls.add(end);
            }
        }

        this.timeline.setTimeline(shift.shift_info.time.start, shift.shift_info.time.end, jobBalls);
    }

    @SuppressLint("NewApi")
    private void updateState(LoadState newState)
    {
        this.emptyText.setVisibility(newState != LoadState.LOADING && this.rows.size() == 0 ? View.VISIBLE : View.GONE);
        this.progressBar.setVisibility(newState == LoadState.LOADING ? View.VISIBLE : View.GONE);

        int sdk = Build.VERSION.SDK_INT;

        if (this.rows.size() > 0 && newState == LoadState.READY) {
            this.jobList.setVisibility(View.VISIBLE);

            // View.animate exists from API 11; older versions switch visibility with no animation.
            if (sdk >= 11) {
                // Cancelling first stops a running fade, so the two animations never fight over
                // alpha and translation.
                this.jobList.animate().cancel();
                // setListener(null) clears the fade-out listener. The view's property animator
                // keeps a listener between animations, so without this the fade-out listener would
                // run at the end of this fade-in and hide the list.
                this.jobList.animate().setInterpolator(new DecelerateInterpolator()).translationY(0).setDuration(200).alpha(1).setListener(null);
            }
        } else {
            if (sdk >= 11) {
                this.jobList.animate().cancel();
                // The fade-out ends 50 pixels lower at alpha 0, the same pose onCreateView starts
                // from. Only at its end is the list set INVISIBLE, so it stays visible while it
                // fades.
                this.jobList.animate().setInterpolator(new AccelerateInterpolator()).translationY(50).setDuration(200).alpha(0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        jobList.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            } else {
                this.jobList.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The application object supplies the ShiftTraceManager and the session manager used
        // elsewhere in this screen.
        this.driverApp = (DriverApp) getActivity().getApplication();

        // The adapter is made once per fragment instance around rows, so it outlives any
        // recreation of the view.
        this.adapter = new JobAdapter(this.rows);

        int shift_id = getArguments().getInt("shift_id");

        // Looks the trace up by the stored id; loadShift handles a null result.
        this.shift = this.driverApp.getShiftTraceManager().findTrace(shift_id);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_shift_history_item, container, false);

        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.cyridor_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        this.actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        this.actionBar.setDisplayHomeAsUpEnabled(true);
        this.actionBar.setDisplayShowHomeEnabled(true);
        this.actionBar.setTitle(getString(R.string.Shift));

        this.timeline = (ShiftTimeline) view.findViewById(R.id.fragment_shift_history_item_shift_timeline_balls);

        this.startTimeText = (TextView) view.findViewById(R.id.fragment_shift_history_item_text_view_start_time);
        this.endTimeText = (TextView) view.findViewById(R.id.fragment_shift_history_item_text_view_end_time);
        this.timeWaitedText = (TextView) view.findViewById(R.id.fragment_shift_history_item_text_view_time_waited);
        this.distanceText = (TextView) view.findViewById(R.id.fragment_shift_history_item_text_view_distance_driven);
        this.acceptsText = (TextView) view.findViewById(R.id.fragment_shift_history_item_text_view_accepts);
        this.declinesText = (TextView) view.findViewById(R.id.fragment_shift_history_item_text_view_declines);
        this.noShowsText = (TextView) view.findViewById(R.id.fragment_shift_history_item_text_view_no_shows);

        this.jobList = (RecyclerView) view.findViewById(R.id.fragment_shift_history_item_recycler_view_jobs);
        this.jobList.addItemDecoration(new JobSpacingDecoration(getActivity()));
        this.jobList.setHasFixedSize(true);
        this.jobList.getItemAnimator().setChangeDuration(0);
        // Large screens lay jobs out in two columns, with each row taking one span; other screen
        // sizes use a single vertical list.
        if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);

            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int pos)
                {
                    return 1;
                }
            });
            this.jobList.setLayoutManager(gridLayoutManager);
        } else {
            this.jobList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        }
        this.jobList.setAdapter(adapter);

        this.progressBar = (ProgressBar) view.findViewById(R.id.fragment_shift_history_item_progress_bar_jobs);
        this.emptyText = (TextView) view.findViewById(R.id.fragment_shift_history_item_text_view_no_jobs);

        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 11) {
            // The list starts transparent, 50 pixels low and invisible, the same pose updateState
            // fades it out to, so the first fade-in moves it up into place. The progress bar shows
            // until loadShift sets a state.
            this.jobList.setAlpha(0);
            this.jobList.setTranslationY(50);
            this.jobList.setVisibility(View.INVISIBLE);

            this.progressBar.setVisibility(View.VISIBLE);
            this.emptyText.setVisibility(View.GONE);
        }

        // Runs only after every view above is assigned, because loadShift and updateState write to
        // them.
        this.loadShift();

        // Rebuilds the timeline on every layout pass of the tree; this listener is removed in
        // onDestroyView.
        this.timelineLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                updateTimeline();
            }
        };
        this.timeline.getViewTreeObserver().addOnGlobalLayoutListener(this.timelineLayoutListener);

        return view;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDestroyView()
    {
        if (this.timelineLayoutListener != null) {
            // The observer is taken from the window's decor view. isAlive is checked because a
            // ViewTreeObserver that is no longer alive throws on removal.
            ViewTreeObserver observer = getActivity().getWindow().getDecorView().getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeGlobalOnLayoutListener(this.timelineLayoutListener);
            }
            // Clearing the field makes any later call skip the removal.
            this.timelineLayoutListener = null;
        }
        super.onDestroyView();
    }

    /**
     * Maps a job status code to a string resource. Codes 1 to 4 each map to their own state
     * string; any other code, including 0 and negatives, gives the inactive string.
     */
    public static int jobStateText(int state)
    {
        switch (state) {
            case 1:
                return R.string.job_state_callout;
            case 2:
                return R.string.job_state_waiting;
            case 3:
                return R.string.job_state_pob;
            case 4:
                return R.string.job_state_delivered;
        }
        return R.string.job_state_inactive;
    }

    public interface JobRowListener
    {

    }

    /**
     * Base for list rows: viewType picks the holder that JobAdapter.onCreateViewHolder inflates,
     * and each row fills that holder itself in bind.
     */
    public abstract class JobRowBase
    {
        protected int viewType;

        public JobRowBase(int type)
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
     * A row for one job, using view type 0, which is the only type the adapter inflates.
     */
    public class JobRow extends JobRowBase
    {
        protected JobRowListener listener;
        protected Job job;

        public JobRow(Job job, JobRowListener listener)
        {
            super(0);

            this.listener = listener;
            this.job = job;
        }

        @Override
        public void bind(RecyclerView.ViewHolder holder)
        {
            // Holders of any other class are left untouched.
            if (holder instanceof JobViewHolder) {
                JobViewHolder h = (JobViewHolder) holder;

                // Holders are reused, so the phone number and call views are reset here on every
                // bind.
                h.passengerPhoneText.setText(null);
                h.passengerPhoneText.setVisibility(View.GONE);
                h.callPassengerView.setVisibility(View.GONE);

                h.bookingNumberText.setText("#" + Long.toString(this.job.id));
                // The time shown is the first nonzero value of pickup, booked, started and closed
                // time, with a matching title. With pickup 0 and booked 1500, the title reads
                // Booked time and 1500 is formatted.
                long time = 0;
                if (this.job.times.pickedUpTime != 0) {
                    h.bookedTimeTitleText.setText(R.string.Time_picked_up);
                    time = this.job.times.pickedUpTime;
                } else if (this.job.bookedTime != 0) {
                    h.bookedTimeTitleText.setText(R.string.Booked_time);
                    time = this.job.bookedTime;
                } else if (this.job.times.startedTime != 0) {
                    h.bookedTimeTitleText.setText(R.string.Time_started);
                    time = this.job.times.startedTime;
                } else if (this.job.times.closedTime != 0) {
                    h.bookedTimeTitleText.setText(R.string.Time_closed);
                    time = this.job.times.closedTime;
                }

                // When all four times are zero, time stays 0 and the text reads Unknown.
                if (time > 0) {
                    h.bookedTimeText.setText(TimeFormatter.formatDateTime(time));
                } else {
                    h.bookedTimeText.setText(R.string.Unknown);
                }
                h.statusText.setText(jobStateText(this.job.status.code));

                try {
                    Log.d("TEST", this.job.getActiveJob().customer.name);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                h.pickUpText.setText(this.job.route.pickUpAddress);
                // An invalid destination is shown as None rather than as its address text.
                if (job.route.destination.isValid()) {
                    h.destinationText.setText(this.job.route.destinationAddress);
                } else {
                    h.destinationText.setText(R.string.None);
                }

                // A null passenger or an empty name reads Unknown.
                if (this.job.passenger != null && this.job.passenger.name.length() > 0) {
                    // Names are split on single spaces. With two or more parts, the first is kept
                    // and a second part longer than one character is cut to its initial, so "Ann
                    // Lee" shows "Ann L." and "Ann B" shows "Ann".
                    String names[] = this.job.passenger.name.split(" ");
                    if (names.length > 1) {
                        h.passengerNameText.setText(names[0] + (names[1].length() > 1 ? (" " + names[1].substring(0, 1) + ".") : ""));
                    } else {
                        // A one-word name equal to unknown in any letter case shows the localized
                        // Unknown string.
                        if (this.job.passenger.name.equalsIgnoreCase("unknown")) {
                            h.passengerNameText.setText(R.string.Unknown);
                        } else {
                            h.passengerNameText.setText(this.job.passenger.name);
                        }
                    }
                } else {
                    h.passengerNameText.setText(R.string.Unknown);
                }

                // The fare is only shown while driver feature flag 32768 is off.
                h.totalAmountText.setText(null);
                if (!driverApp.getSessionManager().getSessionState().hasFlag(32768)) {
                    // A null fare or a zero total leaves the amount view empty.
                    if (this.job.fare != null && this.job.fare.total != 0) {
                        // The total is formatted as an amount first. If the currency lookup or the
                        // currency formatting throws, the plain amount string is shown instead.
                        String fareStr = AmountFormatter.format(this.job.fare.total);
                        try {
                            fareStr = NumberFormats.findCurrency(PaymentChoices.getCurrency(driverApp)).format(fareStr);
                        } catch (Throwable t) {

                        }
                        h.totalAmountText.setText(fareStr);
                    }
                }
            }
        }
    }

    /**
     * Holds the views of one job card, looked up once for each inflated item.
     */
    public class JobViewHolder extends RecyclerView.ViewHolder
    {
        private TextView bookingNumberText;
        private TextView bookedTimeTitleText;
        private TextView bookedTimeText;
        private TextView totalAmountText;
        private TextView statusText;
        private TextView pickUpText;
        private TextView destinationText;
        private TextView passengerNameText;
        private TextView passengerPhoneText;
        private View callPassengerView;

        public JobViewHolder(View itemView)
        {
            super(itemView);

            this.bookingNumberText = (TextView) itemView.findViewById(R.id.fragment_job_history_item_text_view_booking_number);
            this.bookedTimeTitleText = (TextView) itemView.findViewById(R.id.fragment_job_history_item_text_view_booked_time_title);
            this.bookedTimeText = (TextView) itemView.findViewById(R.id.fragment_job_history_item_text_view_booked_time);
            this.totalAmountText = (TextView) itemView.findViewById(R.id.fragment_job_history_item_text_view_total_amount);
            this.statusText = (TextView) itemView.findViewById(R.id.fragment_job_history_item_text_view_status);
            this.pickUpText = (TextView) itemView.findViewById(R.id.fragment_job_history_item_text_view_pick_up_location);
            this.destinationText = (TextView) itemView.findViewById(R.id.fragment_job_history_item_text_view_destination_location);
            this.passengerNameText = (TextView) itemView.findViewById(R.id.fragment_job_history_item_text_view_passenger_name);
            this.passengerPhoneText = (TextView) itemView.findViewById(R.id.fragment_job_history_item_text_view_passenger_phone_number);
            this.callPassengerView = itemView.findViewById(R.id.fragment_job_history_item_view_call_passenger);
        }
    }

    /**
     * Reads rows by reference, so it always reflects the fragment's list; every position hands its
     * type and binding to the row stored there.
     */
    public class JobAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private ArrayList<JobRowBase> rows;

        public JobAdapter(ArrayList<JobRowBase> rows)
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
            // Only view type 0, used by every JobRow, is inflated here.
            switch (viewType) {
                case 0:
                    return new JobViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shift_history_job, parent, false));
            }
            return null;
        }
    }

    public class JobSpacingDecoration extends
            RecyclerView.ItemDecoration
    {
        private int margin;

        public JobSpacingDecoration(Context context)
        {
            Resources res = context.getResources();
            this.margin = res.getDimensionPixelSize(R.dimen.fragment_shift_history_item_margin);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            // Each item gets the margin on its left, top and right and none at the bottom, so
            // consecutive items are one margin apart; with a margin of 8 pixels, items sit 8
            // pixels apart.
            outRect.set(margin, margin, margin, 0);
        }
    }

    /**
     * States passed to updateState: LOADING while jobs are fetched, and READY once rows reflect
     * the result.
     */
    public enum LoadState
    {
        LOADING,
        READY;
    }

}
