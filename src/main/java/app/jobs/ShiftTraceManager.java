/*
 * Loads recent vehicle shifts ("traces") and, for each shift, its jobs, through DispatchApi.
 * refreshTraces empties the list and reports LOADING to listeners. It reports READY once a
 * response for the recent-shifts path has been parsed; on an error the state stays LOADING.
 * loadJobs caches each shift's jobs by shift id after the first response. Both caches are dropped
 * when event 2 or 3 finds the driver state changed to 2.
 */
package app.jobs;

import com.cyridor.common.data.workshift.VehicleShiftTrace;
import com.cyridor.driver.app.DriverApp;

import java.util.ArrayList;
import java.util.HashMap;

import util.JsonMapper;
import model.Job;
import net.ResponseCallback;
import commands.ApiCommand;
import server.api.DispatchApi;

public class ShiftTraceManager implements JobController.StateListener {

    public enum LoadState {
        LOADING, READY
    }

    public interface TraceLoadCallback {
        public void onLoaded(boolean success, ArrayList<Job> jobs);
    }

    public interface StateListener {
        public void onStateChanged(LoadState state);
    }

    private DriverApp app;
    private DispatchApi traceService;

    private ArrayList<StateListener> listeners = new ArrayList<StateListener>();
    /**
     * Starts as LOADING, so before the first successful refresh getState reports loading.
     */
    private LoadState state = LoadState.LOADING;
    private ArrayList<VehicleShiftTrace> traces = new ArrayList<VehicleShiftTrace>();
    /**
     * Failed requests store nothing, so loadJobs retries them.
     */
    private HashMap<Integer, ArrayList<Job>> tracesByShift= new HashMap<Integer, ArrayList<Job>>();

    /**
     * Starts at 2, so the first event that finds state 2 does not clear the caches.
     */
    private int sessionMode = 2;

    public ShiftTraceManager(DriverApp app) {
        this.app = app;
        this.traceService = new DispatchApi(app.getNetworkManager());

        app.getDriverManager().addListener(this);
    }

    /**
     * Listeners are notified synchronously on the calling thread, in the order they were added.
     */
    private void setState(LoadState state) {
        this.state = state;
        for (StateListener listener : listeners) {
            listener.onStateChanged(state);
        }
    }

    public void addListener(StateListener listener) {
        if(!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    /* Loads the jobs of a shift once and then serves them from the cache. */
    public boolean loadJobs(final VehicleShiftTrace trace, final TraceLoadCallback callback) {
        // Returns true when a request was issued and false when the cached list was handed back
        // synchronously.
        ArrayList<Job> jobs = tracesByShift.get(trace.shift_info.id);
        if(jobs == null) {
            this.traceService.getVehicleShiftJobs(trace.shift_info.id, new ResponseCallback() {
                @Override
                public int onError(String url, Object response, int error) {
                    callback.onLoaded(false, null);
                    return error;
                }

                @Override
                public void onResponse(String url, Object response, json.JsonObject2 json) {
                    // Entries that fail to parse are skipped. A missing "jobs" array still yields
                    // an empty list that is reported as success.
                    ArrayList<Job> jobs = new ArrayList<Job>();
                    try {
                        json.JsonArray2 jobArray = json.getJSONArray("jobs");
                        for (int i = 0; i < jobArray.length(); i++) {
                            try {
                                json.JsonObject2 job_jsonobj = jobArray.getJSONObject(i);
                                Job job = Job.create();
                                job.load(job_jsonobj);
                                jobs.add(job);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (json.JsonException e) {
                        e.printStackTrace();
                    }

                    // Cached even when empty, so that shift is not requested again until the
                    // caches are cleared.
                    tracesByShift.put(trace.shift_info.id, jobs);

                    callback.onLoaded(true, jobs);
                }
            });
            return true;
        } else {
            callback.onLoaded(true, jobs);
            return false;
        }
    }

    public LoadState getState() {
        return this.state;
    }

    public VehicleShiftTrace findTrace(int shift_id) {
        for(VehicleShiftTrace trace : this.traces) {
            if(trace.shift_info.id == shift_id) {
                return trace;
            }
        }
        return null;
    }

    /**
     * Returns the live list, which refreshTraces empties and refills.
     */
    public ArrayList<VehicleShiftTrace> getTraces() {
        return this.traces;
    }

    public void refreshTraces() {
        // Cleared before the request, so readers see an empty list while loading.
        this.traces.clear();
        this.setState(LoadState.LOADING);
        this.traceService.getRecentVehicleShifts(new ResponseCallback() {
            @Override
            public int onError(String url, Object response, int error) {
                // Listeners are not notified, so the state stays LOADING.
                return error;
            }

            @Override
            public void onResponse(String url, Object response, json.JsonObject2 json) {
                // Only responses for the recent-shifts path are handled, compared
                // case-insensitively.
                if(url.equalsIgnoreCase(ApiCommand.GET_RECENTVEHICLESHIFTS.path)) {
                    synchronized (traces) {
                        traces.clear();
                        try {
                            json.JsonArray2 workshifts = json.getJSONArray("work_shifts");
                            for (int i = 0; i < workshifts.length(); i++) {
                                try {
                                    json.JsonObject2 o = workshifts.getJSONObject(i);
                                    // Each element is copied via its string form before mapping.
                                    // Elements that fail are skipped.
                                    VehicleShiftTrace trace = JsonMapper.fromJson(new json.JsonObject2(o.toString()), VehicleShiftTrace.class);
                                    traces.add(trace);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (json.JsonException e) {
                            e.printStackTrace();
                        }

                    }
                    setState(LoadState.READY);
                }
            }
        });
    }

    public void removeListener(StateListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public void onUpdate(int event, Object state) {
        // Only events 2 and 3 can clear the caches, and only when the driver state changed to 2.
        switch(event) {
            case 2:
            case 3:
                int mode = this.app.getDriverManager().getDriverState();
                if(this.sessionMode != mode) {
                    this.sessionMode = mode;
                    if(mode == 2) {
                        this.traces.clear();
                        this.tracesByShift.clear();
                    }
                }
                break;
        }
    }
}
