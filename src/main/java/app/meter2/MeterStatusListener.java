/*
 * Holds state across messages: the previous meter status, the start time of each event's current
 * run, a pending-fare flag and the time of the last completion. The first accepted status message
 * only records the status. Later messages map the status to an event. A rise into HIRED acts at
 * once, while GO_AWAY or STREET_PICK without that rise must persist for more than 5 seconds.
 * VACANT may complete a job in status 3, and after a pending fare it may ask for status 2 on the
 * first queued entry.
 */
package app.meter2;

import app.jobs.JobController;

import com.cyridor.common.data.job.fare.FareQuote;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.taximeterconnection.quanetro.QuaneTro;

import java.util.Collections;
import java.util.HashMap;

import app.meter.MeterMessage;
import app.meter.MeterStatus;
import app.meter.MeterStatusMessage;

import json.JsonObject2;

import model.ActiveJob;
import model.Job;
import model.JobQueue;

import util.JsonMapper;

import rentenex.MeterSession;

/**
 * Turns quanetro status messages into job actions. Turning HIRED starts a fare or a street job,
 * and VACANT may complete the active job. Messages are ignored unless the driver state is 1.
 */
public class MeterStatusListener implements QuaneTro.QuaneTroListener {
    private final MeterSession.EventMapper eventMapper;
    final JobController quanetroService;
    final DriverApp app;
    private MeterStatus.MeterState lastStatus;
    /**
     * Time of the last completion by this listener. A repeated VACANT completes a job only once
     * more than 5 seconds have passed since then.
     */
    long lastStatusChange = 0;
    /**
     * Set when startMeter sends a job action, and cleared on the next VACANT message after the
     * queue check.
     */
    boolean pendingFare=false;
    /**
     * When each event's current run began. On every message it is cut down to the current event
     * only.
     */
    HashMap<MeterSession.MeterEvent,Long> lastSeen=new HashMap<>();

    public MeterStatusListener(MeterSession.EventMapper mapper, DriverApp app) {
        this.eventMapper = mapper;
        this.app = app;
        this.quanetroService = app.getDriverManager();
    }

    /**
     * Acts only with no active job and signal 0. It sends a job action with the current time and
     * 3600, then marks a fare as pending.
     */
    private void startMeter(){
        if(quanetroService.getActiveJob()==null&&quanetroService.getSignal()==0){
            quanetroService.sendJobAction(System.currentTimeMillis(), 3600, true);
            pendingFare=true;
        }
    }

    /**
     * With no job and signal 0, builds a job through JobCreator. The listener checks again because
     * the maps lookup may finish after the state has changed.
     */
    private void createStreetJob(){
        Job active=quanetroService.getActiveJob();
        if(active==null&&quanetroService.getSignal()==0){
            new JobCreator(app,new JobCreator.JobCreatedListener() {
                @Override
                public void onCreated(Job job) {
                    if(quanetroService.getActiveJob()==null&&quanetroService.getSignal()==0) {
                        // check again before starting the created job
                        quanetroService.startJob(job, null);
                        app.getJobSource().getQuanetro().startTrip(job.id);
                    }
                }
            }).createJob();
        }
        // An active job still below status 3 is moved to 3, tagged as coming from the external
        // quanetro.
        if(active!=null&&active.status.code<3) {
            quanetroService.changeJobStatus(active.id, 3, JobController.ChangeSource.EXTERNAL_QUANETRO);
            app.getJobSource().getQuanetro().startTrip(active.id);
        }
    }

    @Override
    public void onMessage(MeterMessage message) {
        // Any driver state other than 1 drops the message without updating lastStatus.
        if(quanetroService.getDriverState() != 1)return;
        if(message.getType().equals(MeterMessage.MessageType.METER_STATUS)){
            MeterStatus.MeterState status = ((MeterStatusMessage) message).getStatus().getStatus();
            // The first status message only sets lastStatus, since a rise cannot be judged without
            // a previous state.
            if(lastStatus!=null) {
                MeterSession.MeterEvent event = eventMapper.toEvent(status);
                // Only the current event keeps its hold timer, so an interrupted run starts again.
                lastSeen.keySet().retainAll(Collections.singleton(event));

                // Only start pick-up process (job or no job) on clear occupancy rise.
                if(status== MeterStatus.MeterState.HIRED&&lastStatus!= MeterStatus.MeterState.HIRED){
                    switch (event){
                        case GO_AWAY:
                            startMeter();
                            break;
                        case STREET_PICK:
                            createStreetJob();
                            break;
                    }
                    // Acting on the rise resets the event's hold timer, so a later run starts
                    // counting from zero.
                    forgetEvent(event);
                }else{
                    switch (event){
                        case GO_AWAY:
                            // GO_AWAY also requires a vehicle state other than 3.
                            if(3!=quanetroService.getVehicleState()&&timeSinceEvent(event)>5000) {
                                // only act once the event has lasted more than 5 seconds
                                startMeter();
                                forgetEvent(event);
                            }
                            break;
                        case STREET_PICK:
                            if(quanetroService.getActiveJob()==null) {
                                if(timeSinceEvent(event)>5000) {
                                    // only act once the event has lasted more than 5 seconds
                                    createStreetJob();
                                    forgetEvent(event);
                                }
                            }
                            break;
                    }
                }
            }
            if(lastStatus !=null&&status== MeterStatus.MeterState.VACANT){
                Job current=quanetroService.getActiveJob();
                if(current!=null&&current.status.code==3){
                    // A change into VACANT completes the job at once. A repeated VACANT also needs
                    // no cashier activity, more than 5 seconds since the last completion, and a
                    // fare that is not of type 1.
                    boolean modeChange=lastStatus != MeterStatus.MeterState.VACANT;
                    boolean hireCompleted=modeChange;
                    if(!hireCompleted&&!app.getCashierPaymentManager().hasActivity()&&(System.currentTimeMillis()-lastStatusChange)>5000){
                        // repeated VACANT completes the job unless the fare is of type 1
                        JsonObject2 fare=current.getBooking().getFare();
                        hireCompleted=!(fare!=null&&JsonMapper.fromJson(fare,FareQuote.class).type==1);
                    }
                    if(hireCompleted){
                        try{
                            // Stamped before completeJob, so even a completion that throws
                            // restarts the 5 second wait.
                            lastStatusChange=System.currentTimeMillis();
                            app.getDriverManager().completeJob(null,current.id, true);
                        } catch (JobController.JobException e) {
                            e.printStackTrace();
                        }
                    }
                }
                JobQueue jobQueue = quanetroService.getShiftState();
                // Any VACANT clears pendingFare, but only after a pending fare is a first queue
                // entry of type 2 asked to move to status 2.
                if(pendingFare&&!jobQueue.entries.isEmpty() && jobQueue.entries.get(0).type == 2){
                    JobQueue.QueueEntry entry=jobQueue.entries.get(0);
                    quanetroService.requestStatusChange(entry.id, 2);
                }
                pendingFare=false;
            }
             // Updated for every status message that passes the driver-state check, including the
             // first one.
             lastStatus = status;
        }
    }

    void forgetEvent(MeterSession.MeterEvent event){
        lastSeen.remove(event);
    }

    /**
     * Starts a run and returns 0 on first sight, or when the stored time is more than 60 seconds
     * old; otherwise returns the milliseconds elapsed. For example, seen at t=0 and called at
     * t=6000, it returns 6000, which exceeds 5000 and so acts. Called at t=61000, it restarts the
     * run and returns 0.
     */
    long timeSinceEvent(MeterSession.MeterEvent event){
        Long seen= lastSeen.get(event);
        if(seen==null||System.currentTimeMillis()-seen>60000){
            lastSeen.put(event,System.currentTimeMillis());
            return 0;
        }else{
            return System.currentTimeMillis()-seen;
        }
    }
}
