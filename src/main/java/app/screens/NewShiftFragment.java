/*
 * Lets the driver pick a vehicle and a shift end time, then passes both to the driver manager's
 * startInspection as the step before a shift starts. On creation it asks the session manager to
 * refresh vehicles and stop any shift. It restores the last picked vehicle id from stored per-user
 * JSON and then from saved state, and registers with both the session and driver managers. Their
 * events drive refreshVehicles, syncShiftEndTime and updateViews, which rebuild the list and the
 * selection card from the shared vehicles list, pickedVehicleId and shiftEndTime. updateViews also
 * decides which listener the start button gets, and re-runs itself every 20 seconds while the
 * server start time is still ahead.
 */
package app.screens;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.activity.MainActivity;
import com.cyridor.txconnect.connect.ui.fontmaterial.TextMaterial;

import app.jobs.JobController;
import app.jobs.SessionManager;
import app.util2.TimeFormatter;
import json.JsonException;
import json.JsonObject2;
import model.ChatSettings;
import model.Vehicle;
import permission.PermissionChecker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Registered with both the session manager and the driver manager in onCreate and removed from
 * both in onDestroy; their events arrive through onStateChanged and onUpdate.
 */
public class NewShiftFragment extends Fragment
        implements SessionManager.StateListener,
        JobController.StateListener {
    private DriverApp driverApp;

    private View shiftTimeView;
    private TextView nameView;
    private TextView shiftEndsView;
    private TextView totalTimeView;
    private TextView noVehiclesView;

    private ProgressBar vehiclesProgress;
    private RecyclerView vehiclesView;
    private VehicleAdapter vehicleAdapter;
    /**
     * Delay before updateViews runs again while the shift start time is still in the future, so
     * the countdown text keeps moving.
     */
    private final long refreshDelayMillis = 20000;

    private CardView selectionCard;
    private TextMaterial selectionIcon;
    private TextView selectionNameView;
    private TextView selectionDriverView;

    private View limitContainer;
    private TextView limitView;
    private Button startShiftButton;

    private View.OnClickListener startShiftListener;
    private View.OnClickListener pickErrorListener;

    /**
     * The same list object is given to vehicleAdapter, so refreshVehicles clears and refills it in
     * place and the adapter sees the new rows after notifyDataSetChanged.
     */
    private ArrayList<ListItem> vehicles = new ArrayList<>();

    /**
     * Chosen shift end, set by syncShiftEndTime and by the time picker, shown by updateViews and
     * passed to startInspection in milliseconds.
     */
    final Calendar shiftEndTime = Calendar.getInstance();
    /**
     * Matched against Vehicle.id in the current list; an id not present in the list simply leaves
     * the selection card empty.
     */
    int pickedVehicleId = 0;
    /**
     * Defaults to 43200 seconds (12 hours); syncShiftEndTime clamps it to 600..86400 when the
     * session has no future end time, and startShift stores it under "time".
     */
    int shiftDurationSeconds = 12 * 3600;

    /**
     * Set when the driver manager asks for the inspection list; it is kept across recreation by
     * onSaveInstanceState so onResume can call startShift again on return.
     */
    boolean pendingShiftStart = false;

    private ProgressDialog processingDialog;
    private ProgressDialog startingDialog;

    public static NewShiftFragment newInstance(){
        return new NewShiftFragment();
    }

    /**
     * Pads 0..9 with a leading zero for the HH:mm end label, e.g. 7 gives "07" while 14 stays
     * "14".
     */
    private static String twoDigits(int i){
        if(i >= 10)
            return String.valueOf(i);
        else
            return "0"+String.valueOf(i);
    }

    /**
     * Leaves binding and view types to each ListItem; only view type 0 is inflated, which is the
     * type VehicleListItem passes to its base.
     */
    public class VehicleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private ArrayList<ListItem> vehicles;

        public VehicleAdapter(ArrayList<ListItem> vehicles){
            this.vehicles = vehicles;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            switch(viewType){
                case 0:
                    return new VehicleViewHolder(
                            LayoutInflater.from(
                                    parent.getContext())
                                    .inflate(
                                            R.layout.fragment_new_shift_item_vehicle,
                                            parent,
                                            false));
                default:
                    return null;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int index){
            vehicles.get(index).bindViewHolder(holder);
        }

        @Override
        public int getItemViewType(int index){
            return vehicles.get(index).getViewType();
        }

        @Override
        public int getItemCount(){
            return vehicles.size();
        }
    }

    /**
     * Each row carries its own view type and binds itself, so the adapter needs no knowledge of
     * the row kinds.
     */
    public abstract class ListItem{
        protected int viewType;

        public ListItem(int viewType){
            this.viewType = viewType;
        }

        public int getViewType(){
            return this.viewType;
        }

        public abstract void bindViewHolder(RecyclerView.ViewHolder holder);
    }

    public class VehicleListItem extends ListItem{
        private Vehicle vehicle;

        /**
         * Gives the anonymous click listener below direct access to the enclosing fragment's
         * fields.
         */
        final NewShiftFragment getOuter(){
            return NewShiftFragment.this;
        }

        public VehicleListItem(Vehicle vehicle){
            super(0);
            this.vehicle = vehicle;
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder){
            if(holder instanceof VehicleViewHolder){
                VehicleViewHolder vc = (VehicleViewHolder) holder;
                vc.bind(this.vehicle);
                // A tap only records the vehicle id and refreshes the selection card; starting the
                // shift is left to the start button.
                vc.itemView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        getOuter().pickedVehicleId = vehicle.id;
                        getOuter().updateViews();
                    }
                });
            }
        }
    }

    public class VehicleItemSpacing extends RecyclerView.ItemDecoration{
        private int itemMargin;

        public VehicleItemSpacing(Context context){
            itemMargin = context.getResources().getDimensionPixelSize(R.dimen.fragment_new_shift_item_margin);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state){
            // Margin on left, top and right but none at the bottom, so neighbouring rows are
            // separated by a single margin instead of two.
            outRect.set(itemMargin, itemMargin, itemMargin, 0);
        }
    }

    public class VehicleViewHolder extends RecyclerView.ViewHolder{
        public CardView cardBackground;
        public TextMaterial iconView;
        public TextView nameText;
        public TextView driverText;

        public VehicleViewHolder(View view){
            super(view);
            cardBackground = view.findViewById(R.id.fragment_new_shift_item_vehicle_card_view_background);
            iconView = view.findViewById(R.id.fragment_new_shift_item_vehicle_text_material_icon);
            nameText = view.findViewById(R.id.fragment_new_shift_item_vehicle_text_view_name);
            driverText = view.findViewById(R.id.fragment_new_shift_item_vehicle_text_view_driver);
        }

        public void bind(Vehicle vehicle){
            // getString and getResources need an attached fragment, so binding is skipped once it
            // is detached.
            if(!isAdded()){
                return;
            }
            nameText.setText("#" + vehicle.number + ", " + vehicle.name);
            // A vehicle with a driver is shown as taken with the driver's name; a free one hides
            // the driver line with INVISIBLE, so the row keeps its height.
            if(vehicle.driver != null){
                driverText.setVisibility(View.VISIBLE);
                driverText.setText(vehicle.driver.firstName + " " + vehicle.driver.lastName);
                iconView.setText(getString(R.string.fm_vehicle_taken));
                cardBackground.setCardBackgroundColor(getResources().getColor(R.color.vehicle_taken_color));
            }
            else{
                driverText.setVisibility(View.INVISIBLE);
                iconView.setText(getString(R.string.fm_vehicle_free));
                cardBackground.setCardBackgroundColor(getResources().getColor(R.color.vehicle_free_color));
            }
        }
    }

    private void showProcessingDialog(){
        // The null check keeps a second dialog from stacking on the first; the dialog is
        // indeterminate and not cancelable, and dismissProcessingDialog clears the field so a
        // later call shows a fresh one.
        if(processingDialog == null){
            processingDialog = ProgressDialog.show(getActivity(), null, getString(R.string.Processing), true, false);
        }
    }

    private void showStartingDialog(){
        // Same single-instance rule as the processing dialog, cleared by dismissStartingDialog on
        // driver-manager events 1, 2 and 3.
        if(startingDialog == null){
            startingDialog = ProgressDialog.show(getActivity(), null, getString(R.string.starting_shift), true, false);
        }
    }

    private void dismissProcessingDialog(){
        if(processingDialog != null){
            processingDialog.dismiss();
            processingDialog = null;
        }
    }

    private void dismissStartingDialog(){
        if(startingDialog != null){
            startingDialog.dismiss();
            startingDialog = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        driverApp = (DriverApp) getActivity().getApplication();
        // Every creation re-requests the vehicle list and stops any running shift before the
        // screen is used.
        driverApp.getSessionManager().refreshVehicles();
        driverApp.getSessionManager().stopShift();
        vehicleAdapter = new VehicleAdapter(vehicles);
        ChatSettings settings = driverApp.getSessionManager().getSession();
        if(settings != null){
            AtomicLong last_timestamp = new AtomicLong(0);
            // The last picked vehicle is read from the per-user JSON stored under "shift"; optInt
            // keeps the current id when "vid" is absent.
            JsonObject2 o = this.driverApp.getDispatchStore().loadUserJson(settings.companyId, settings.driverId, "shift", last_timestamp);
            if(o != null){
                this.pickedVehicleId = o.optInt("vid", this.pickedVehicleId);
            }
        }
        // Applied after the stored JSON, with that value as its default, so a saved instance state
        // wins over it.
        if(savedInstanceState != null){
            pendingShiftStart = savedInstanceState.getBoolean("pending_shift_start", false);
            pickedVehicleId = savedInstanceState.getInt("picked_vehicle", pickedVehicleId);
        }

        // Registered here, before onCreateView has set up any views, so early events can reach
        // methods whose view fields are still null.
        driverApp.getSessionManager().addListener(this);
        driverApp.getDriverManager().addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_new_shift, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.cyridor_toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setTitle(R.string.Start_shift);

        shiftTimeView = view.findViewById(R.id.fragment_new_shift_view_shift_time);
        nameView = view.findViewById(R.id.fragment_new_shift_text_view_name);
        shiftEndsView = view.findViewById(R.id.fragment_new_shift_text_view_shift_ends);
        totalTimeView = view.findViewById(R.id.fragment_new_shift_text_view_total_time);

        noVehiclesView = view.findViewById(R.id.fragment_new_shift_text_view_no_vehicles);
        vehiclesProgress = view.findViewById(R.id.fragment_new_shift_progress_bar_vehicles);
        vehiclesView = view.findViewById(R.id.fragment_new_shift_recycler_view_vehicles);
        vehiclesView.addItemDecoration(new VehicleItemSpacing(getActivity()));
        vehiclesView.setHasFixedSize(true);
        // A zero change duration keeps rows from cross-fading each time notifyDataSetChanged
        // rebinds them.
        vehiclesView.getItemAnimator().setChangeDuration(0);
        vehiclesView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        vehiclesView.setAdapter(vehicleAdapter);

        selectionCard = view.findViewById(R.id.fragment_new_shift_card_view_selection);
        selectionIcon = view.findViewById(R.id.fragment_new_shift_text_material_selection);
        selectionNameView = view.findViewById(R.id.fragment_new_shift_text_view_selection_name);
        selectionDriverView = view.findViewById(R.id.fragment_new_shift_text_view_selection_driver);

        limitContainer = view.findViewById(R.id.fragment_new_shift_view_limit);
        limitView = view.findViewById(R.id.fragment_new_shift_text_view_limit);

        startShiftButton = view.findViewById(R.id.fragment_new_shift_button_start_shift);

        shiftTimeView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Opens at the current end hour and minute in 12-hour mode (last argument false);
                // timeSetListener moves the picked time into the next 24 hours.
                TimePickerDialog dialog = new TimePickerDialog(getActivity(),
                        timeSetListener,
                        shiftEndTime.get(Calendar.HOUR_OF_DAY),
                        shiftEndTime.get(Calendar.MINUTE),
                        false);
                dialog.show();
            }
        });

        // Two listeners are kept so updateViews can swap the button's action: startShiftListener
        // when a vehicle is picked and the start time has passed, pickErrorListener in every other
        // case.
        startShiftListener = new View.OnClickListener(){
            @Override
            public void onClick(View v){
                startShift();
            }
        };
        pickErrorListener = new View.OnClickListener(){
            @Override
            public void onClick(View v){
                SessionManager.SessionState state = driverApp.getSessionManager().getSessionState();
                long start_time = (state != null && state.shiftDetails != null) ? state.shiftDetails.startTime : 0;
                // Taps are ignored while the server start time is still ahead; only after it has
                // passed is a missing selection reported with a Snackbar.
                if(SessionManager.currentServerTime() < start_time){
                    return;
                }
                Vehicle pickedVehicle = null;
                for(ListItem li : vehicles){
                    if(li instanceof VehicleListItem){
                        VehicleListItem vli = (VehicleListItem) li;
                        if(vli.vehicle.id == pickedVehicleId){
                            pickedVehicle = vli.vehicle;
                        }
                    }
                }
                if(pickedVehicle == null){
                    Snackbar.make(
                            view,
                            R.string.Must_select_a_vehicle_from_the_list,
                            Snackbar.LENGTH_LONG).show();
                }
            }
        };
        startShiftButton.setOnClickListener(startShiftListener);

        return view;
    }

    /**
     * With a future end time from the server, the duration is taken from it, e.g. an end 2 hours
     * away gives 7200 seconds; otherwise the kept duration is clamped and added to the device
     * clock, so 43200 gives an end 12 hours from now.
     */
    private void syncShiftEndTime(){
        SessionManager.SessionState state = driverApp.getSessionManager().getSessionState();
        if(state != null && state.shiftDetails != null && state.shiftDetails.endTime > SessionManager.currentServerTime()){
            this.shiftDurationSeconds = (int) ((state.shiftDetails.endTime - SessionManager.currentServerTime()) / 1000);
            this.shiftEndTime.setTimeInMillis(state.shiftDetails.endTime);
        }
        else{
            // Clamps to 600..86400 seconds, e.g. 300 becomes 600 and 90000 becomes 86400.
            this.shiftDurationSeconds = (this.shiftDurationSeconds < 600) ? 600 : ((this.shiftDurationSeconds > 86400) ? 86400 : this.shiftDurationSeconds);
            this.shiftEndTime.setTimeInMillis(System.currentTimeMillis() + this.shiftDurationSeconds * 1000);
        }
    }

    /**
     * refreshTask is posted only by updateViews, which removes any queued copy first, and
     * onDestroy removes it, so at most one refresh is waiting at a time.
     */
    private final Handler handler = new Handler();
    private final Runnable refreshTask = new Runnable(){
        @Override
        public void run(){
            updateViews();
        }
    };

    @SuppressLint("NewApi")
    private void refreshVehicles(){
        // state 1 means the vehicle list is still loading
        boolean pending = driverApp.getSessionManager().getPendingState() == 1;
        if(!pending){ // Keep the current list while vehicles are loading
            ArrayList<Vehicle> vvs = driverApp.getSessionManager().getAvailableVehicles();
            vehicles.clear();
            for(Vehicle v : vvs){
                vehicles.add(new VehicleListItem(v));
            }
            vehicleAdapter.notifyDataSetChanged();
        }
        // While loading, the progress bar shows and the list is hidden; the no-vehicles text
        // appears only when loading has finished with an empty list.
        boolean noVehicles = vehicles.size() == 0;
        // Listener events can arrive before onCreateView assigns these views; the catch lets such
        // a call skip the UI update.
        try{
            noVehiclesView.setVisibility((noVehicles && !pending) ? View.VISIBLE : View.GONE);
            vehiclesProgress.setVisibility(pending ? View.VISIBLE : View.GONE);
            vehiclesView.setVisibility((pending || noVehicles) ? View.INVISIBLE : View.VISIBLE);
            updateViews();
        }
        catch(NullPointerException npe){
            npe.printStackTrace();
        }
    }

    /**
     * Recomputes every derived view from shiftEndTime, pickedVehicleId, the vehicles list and the
     * session's shift details, and chooses the start button's listener.
     */
    private void updateViews(){
        try{
            // Remaining milliseconds until the chosen end, e.g. an end 90 minutes away shows a
            // duration of 5400 seconds.
            long totalTime = shiftEndTime.getTimeInMillis() - System.currentTimeMillis();
            SessionManager.SessionState state = driverApp.getSessionManager().getSessionState();
            if(state != null && state.shiftDetails != null && state.shiftDetails.message != null && state.shiftDetails.message.length() > 0){
                nameView.setText(state.shiftDetails.message);
                nameView.setVisibility(View.VISIBLE);
            }
            else{
                nameView.setVisibility(View.GONE);
            }
            shiftEndsView.setText(twoDigits(shiftEndTime.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(shiftEndTime.get(Calendar.MINUTE)));
            totalTimeView.setText(TimeFormatter.formatDurationWords((int) (totalTime / 1000)));

            // Linear search over the rows; if several rows carried the same id, the last one would
            // win.
            Vehicle pickedVehicle = null;
            for(ListItem li : vehicles){
                if(li instanceof VehicleListItem){
                    VehicleListItem vli = (VehicleListItem) li;
                    if(vli.vehicle.id == pickedVehicleId){
                        pickedVehicle = vli.vehicle;
                    }
                }
            }
            if(pickedVehicle != null){
                this.selectionNameView.setVisibility(View.VISIBLE);
                this.selectionNameView.setText("#" + String.valueOf(pickedVehicle.number) + ", " + pickedVehicle.name);
                boolean vehicleTaken = pickedVehicle.driver != null;
                if(vehicleTaken){
                    this.selectionDriverView.setVisibility(View.VISIBLE);
                    this.selectionDriverView.setText(pickedVehicle.driver.firstName + " " + pickedVehicle.driver.lastName);
                    this.selectionIcon.setText(getString(R.string.fm_vehicle_taken));
                    this.selectionCard.setCardBackgroundColor(getResources().getColor(R.color.vehicle_taken_color));
                }
                else{
                    this.selectionDriverView.setVisibility(View.INVISIBLE);
                    this.selectionIcon.setText(getString(R.string.fm_vehicle_free));
                    this.selectionCard.setCardBackgroundColor(getResources().getColor(R.color.vehicle_free_color));
                }
            }
            else{
                // With no matching vehicle the card takes the neutral colour and hides both text
                // lines, keeping their space.
                this.selectionIcon.setText(getString(R.string.fm_vehicle_free));
                this.selectionNameView.setVisibility(View.INVISIBLE);
                this.selectionDriverView.setVisibility(View.INVISIBLE);
                this.selectionCard.setCardBackgroundColor(getResources().getColor(R.color.vehicle_none_color));
            }

            // Without shift details the start time is 0, which any server time passes, so ok is
            // true and no countdown is shown.
            final long start_time = (state != null && state.shiftDetails != null) ? state.shiftDetails.startTime : 0;
            final long currentServerTime = SessionManager.currentServerTime();
            final boolean ok = currentServerTime >= start_time;
            // Dropping the queued refresh first means repeated calls never stack; a new one is
            // queued only while still waiting for the start time.
            handler.removeCallbacks(refreshTask);
            if(ok){
                this.limitContainer.setVisibility(View.GONE);
                this.startShiftButton.setText(R.string.Start_shift);
            }
            else{
                handler.postDelayed(refreshTask, refreshDelayMillis);
                // Time left until the start, e.g. a start 5 minutes ahead gives 300000 ms and
                // shows 300 seconds in words.
                long timeTillUsing = start_time - currentServerTime;
                final int time = (int) timeTillUsing / 1000;
                this.limitView.setText(TimeFormatter.formatDurationWords(time));
                this.limitContainer.setVisibility(View.VISIBLE);
                this.startShiftButton.setText(null);
            }
            // Start is wired only when a vehicle is picked and the start time has passed; every
            // other case routes taps to pickErrorListener.
            if(pickedVehicle != null && ok){
                this.startShiftButton.setOnClickListener(startShiftListener);
            }
            else{
                this.startShiftButton.setOnClickListener(pickErrorListener);
            }
        }
        catch(NullPointerException npe){
            npe.printStackTrace();
        }
    }

    private final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener(){
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute){
            // Only hour and minute are replaced, keeping the old date; the result is then moved by
            // one day into the next 24 hours, e.g. picking 06:00 at 22:00 first lands this
            // morning, which is past, so it becomes tomorrow 06:00.
            shiftEndTime.set(Calendar.HOUR_OF_DAY, hour);
            shiftEndTime.set(Calendar.MINUTE, minute);
            long millis = shiftEndTime.getTimeInMillis();
            if(millis < System.currentTimeMillis()){
                shiftEndTime.setTimeInMillis(millis + 86400000);
            }
            else if(millis > System.currentTimeMillis() + 86400000){
                shiftEndTime.setTimeInMillis(millis - 86400000);
            }
            // The duration follows from the adjusted end, e.g. an end 8 hours away gives 28800
            // seconds.
            shiftDurationSeconds = (int) (shiftEndTime.getTimeInMillis() - System.currentTimeMillis()) / 1000;
            updateViews();
        }
    };

    /**
     * Casts the host to MainActivity and hands it the inspection screen under the tag
     * "InspectionListFragment".
     */
    void openInspectionList(){
        ((MainActivity)getActivity()).onFragmentAction(PreInspectionFragment.newInstance(), "InspectionListFragment");
    }

    /**
     * The end time is synced before the list is rebuilt, and updateViews reads both; when the
     * activity is resumed and the driver state is 1, all fragments are popped, leaving this
     * screen.
     */
    public void refreshAll(){
        syncShiftEndTime();
        refreshVehicles();
        updateViews();
        if(MainActivity.isActivityResumed() && driverApp.getDriverManager().getDriverState() == 1){
            ((MainActivity)getActivity()).popAllFragments();
        }
    }

    public void showMessage(int messageResId){
        showAlert(getResources().getString(messageResId));
    }

    public void showAlert(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        // The OK button only closes the dialog.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.show();
    }

    /**
     * Clears pendingShiftStart first, so a retry from onResume happens at most once per request;
     * the shift goes ahead only with a listed vehicle, granted permissions and a non-blocking
     * shift state.
     */
    void startShift(){
        pendingShiftStart = false;

        driverApp.getLocationTracker().refresh();

        Vehicle pickedVehicle = null;
        for(ListItem li : this.vehicles){
            if(li instanceof VehicleListItem){
                VehicleListItem vli = (VehicleListItem) li;
                if(vli.vehicle.id == this.pickedVehicleId){
                    pickedVehicle = vli.vehicle;
                }
            }
        }
        if(pickedVehicle != null){
            if(!PermissionChecker.checkPermission(getActivity().getApplicationContext(), true)){
                return;
            }
            SessionManager.ShiftBlockReason state = driverApp.getSessionManager().getShiftBlock();
            // A pending block shows the processing dialog and stops here; session event 13 later
            // calls handleShiftStatus, which clicks the button again to retry.
            if(state == SessionManager.ShiftBlockReason.SHIFT_BLOCK_PENDING){
                showProcessingDialog();
                return;
            }
            else if(state.isBlocking()){
                showAlert(getResources().getString(state.getMessageRes()));
                return;
            }
            // After startInspection, the pick and duration are stored under "shift", and onCreate
            // reads "vid" back to preselect this vehicle next time.
            driverApp.getDriverManager().startInspection(pickedVehicle.id, shiftEndTime.getTimeInMillis(), driverApp.getSessionManager().getCurrentInspection());
            final ChatSettings settings = driverApp.getSessionManager().getSession();
            if(settings != null){
                try{
                    JsonObject2 o = new JsonObject2();
                    o.put("vid", pickedVehicle.id);
                    o.put("time", shiftDurationSeconds);
                    driverApp.getDispatchStore().saveUserJson(settings.companyId, settings.driverId, "shift", o, System.currentTimeMillis());
                }
                catch(JsonException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Acts only while the processing dialog is up, which is only after startShift found the block
     * pending; a blocking reason becomes an alert, and otherwise performClick re-runs whichever
     * listener updateViews last attached.
     */
    private void handleShiftStatus(SessionManager.ShiftBlockReason state){
        if(this.processingDialog != null){
            if(state.isBlocking()){
                this.showAlert(this.getResources().getString(state.getMessageRes()));
            }
            else{
                this.startShiftButton.performClick();
            }
            this.dismissProcessingDialog();
        }
    }

    @Override
    public void onStateChanged(int event, Object object){
        // Event 5 rebuilds the vehicle list, 13 resolves a pending shift-block check, and 12 takes
        // the end time again from the session; all other events are ignored.
        switch(event){
        case 5: {
            refreshVehicles();
            break;
        }
        case 13: {
            handleShiftStatus(driverApp.getSessionManager().getShiftBlock());
            break;
        }
        case 12: {
            syncShiftEndTime();
            updateViews();
            break;
        }
        default:
            break;
        }
    }

    @Override
    public void onDestroy(){
        driverApp.getSessionManager().removeListener(this);
        driverApp.getDriverManager().removeListener(this);
        // Besides removing both listeners from onCreate, the queued refresh is dropped so the
        // handler does not call updateViews after destruction.
        handler.removeCallbacks(refreshTask);
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        this.refreshAll();
        // Retries a shift start that was put off while the inspection list was open, after
        // refreshAll has rebuilt the list it searches.
        if(this.pendingShiftStart){
            this.startShift();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outstate){
        // The pick is saved here and read back in onCreate, where it overrides the value from the
        // stored JSON.
        outstate.putBoolean("pending_shift_start", this.pendingShiftStart);
        outstate.putInt("picked_vehicle", this.pickedVehicleId);
        super.onSaveInstanceState(outstate);
    }

    @Override
    public void onUpdate(int event, Object object){
        // Events 1 and 2 close the starting dialog and refresh everything, 3 only closes it, 4
        // shows it, 5 shows a message, 6 opens the inspection list and 7 starts the shift.
        switch(event){
        case 1:
        case 2:
            this.dismissStartingDialog();
            this.refreshAll();
            break;
        case 3:
            this.dismissStartingDialog();
            break;
        case 4:
            this.showStartingDialog();
            break;
        case 5:
            // The payload must be an Integer holding a string resource id; any other payload is
            // ignored.
            if(object != null && object instanceof Integer){
                int messageResId = (Integer) object;
                this.showMessage(messageResId);
            }
            break;
        case 6:
            // Set before opening the inspection list, so onResume calls startShift again when this
            // screen comes back.
            this.pendingShiftStart = true;
            this.openInspectionList();
            break;
        case 7:
            this.startShift();
            break;
        default:
            break;
        }
    }
}
