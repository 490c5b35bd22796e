/*
 * Warns the driver ahead of a shift's end time and acts at the end itself, using delayed posts on
 * an Android Handler. The end time comes from onShiftInfo or onHoursOfServiceNotice, and both call
 * reschedule. reschedule cancels everything posted earlier. When rules are set and the end time is
 * positive, it posts up to three advance alerts from ShiftRules plus a final task. Despite its
 * name, remainingMinutes holds seconds (time to end plus 45); alert offsets are minutes converted
 * to seconds. Posts are cancelled when the session ends or the driver state changes to anything
 * but 1.
 */
package app.jobs;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.cyridor.common.data.workshift.hoursofservice.HoursOfServiceNotice;
import com.cyridor.dispatch.activity.BasicMessagePopupActivity;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.shift.data.ShiftRules;

import java.util.ArrayList;
import java.util.List;

import app.util2.TimeFormatter;
import model.ShiftDetails;

public class ShiftLimitNotifier implements JobController.StateListener, SessionManager.StateListener {
    private DriverApp app;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object.
     */
    private Handler handler;
    /**
     * Server time in milliseconds. 0 means no end time, and reschedule then posts nothing.
     */
    public long endTime = 0;
    private long endTimeSec;
    private long startTimeSec;
    private int lastMode;
    private ShiftRules shiftRules;

    private int remainingMinutes;

    public ShiftLimitNotifier(DriverApp app) {
        this.app = app;
        handler = new Handler();
    }

    /**
     * Holds the exact Runnable instances posted, because removeCallbacks needs the same objects to
     * cancel them.
     */
    private List<Runnable> scheduledTasks = new ArrayList<Runnable>();

    private void showMessage(String msgText) {
        Intent intent = new Intent(app.getApplicationContext(), DriverApp.resolveClass(BasicMessagePopupActivity.class));
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_FROM_BACKGROUND);
        intent.putExtra("msgtext", msgText);
        app.startActivity(intent);
    }

    private void scheduleAlert(final int minutesBefore) {
        // An alert whose offset exceeds remainingMinutes (seconds) is skipped.
        if (remainingMinutes - minutesBefore * 60 >= 0) {

            Runnable displayAlert = new Runnable() {
                @Override
                public void run() {
                    // Offsets under 60 minutes use the compact format and longer ones the short
                    // format; both are given seconds.
                    showMessage(app.getString(R.string.Your_shift_will_end_in) + " " + (minutesBefore < 60 ? TimeFormatter.formatDurationCompact(minutesBefore * 60) : TimeFormatter.formatDurationShort(minutesBefore * 60)));
                }
            };

            int delay = remainingMinutes - minutesBefore * 60;
            // The alert is only posted when delay is over 30 s. Example: remainingMinutes 3645 and
            // minutesBefore 10 give a delay of 3045, posted as 3,045,000 ms.
            if (delay > 30) {
                // The long literal makes the millisecond delay a long multiplication.
                handler.postDelayed(displayAlert, delay * 1000L);
                scheduledTasks.add(displayAlert);
            }
        }
    }

    @Override
    public void onStateChanged(int event, Object data) {
        // Any session event while no session exists cancels all posted alerts.
        if(!app.getSessionManager().hasSession()) {
            this.cancelScheduled();
        }
    }

    public void cancelScheduled() {
        for(Runnable task : this.scheduledTasks) {
            handler.removeCallbacks(task);
        }
        // endShiftTask may have re-posted itself, so it is removed directly; removeCallbacks drops
        // every pending post of it.
        handler.removeCallbacks(endShiftTask);
        this.scheduledTasks.clear();
    }

    public void onHoursOfServiceNotice(HoursOfServiceNotice notice) {
        // Long.MAX_VALUE means no latest end and maps to 0, which disables scheduling.
        long newEndTime = (notice.latest_end == Long.MAX_VALUE) ? 0 : notice.latest_end;
        // Integer division truncates, so changes under 50 s are ignored. With endTime 1,000,000, a
        // new value of 1,049,999 gives 4 and returns; 1,050,000 gives 5 and reschedules.
        if (Math.abs((endTime - newEndTime) / 10000) < 5) return;

        this.endTime = newEndTime;
        reschedule();
    }

    public void onShiftInfo(ShiftDetails info) {
        // A null info clears the end time, so reschedule only cancels.
        if(info != null) {
            this.endTime = info.endTime;
        } else {
            this.endTime = 0;
        }

        reschedule();
    }

    /**
     * Does not reschedule; new rules take effect at the next reschedule.
     */
    public void setRules(ShiftRules rules) {
        this.shiftRules = rules;
    }

    /**
     * If the vehicle state is not 2, shows the message and resets. If it is 2 and jobs are
     * assigned, retries every 15 s. If it is 2 with no jobs, it stops. Retry posts are not tracked
     * in scheduledTasks; cancelScheduled removes them directly.
     */
    final Runnable endShiftTask = new Runnable() {
        @Override
        public void run() {
            try {
                JobController shift = app.getDriverManager();
                if (shift.getVehicleState() != 2) {
                    showMessage(app.getString(R.string.Your_shift_has_ended_because_it_reached_its_maximum_duration_of) + " " + (remainingMinutes < 60 ? TimeFormatter.formatDurationCompact(remainingMinutes) : TimeFormatter.formatDurationShort(remainingMinutes)));
                    // Resets the driver manager only after the message has been shown.
                    app.getDriverManager().reset();
                } else {
                    if(shift.getAssignedJobs() != 0) {
                        // jobs are still assigned: try again in 15 seconds
                        handler.postDelayed(endShiftTask, 15000);
                    }
                }
            } catch(Exception e) {}
        }
    };

    public void reschedule() {
        // Cancelling first means repeated reschedules never leave duplicate alerts queued.
        cancelScheduled();

        if (shiftRules != null && endTime > 0) {
            Log.i("ShiftMgr", "remainingTime: " + (endTime - SessionManager.currentServerTime()) / 1000 + " s");
            startTimeSec = SessionManager.currentServerTime() / 1000;
            endTimeSec = endTime / 1000;
            // Example: endTime 10,000,000 ms and server now 6,400,000 ms give 10000 − 6400 + 45 =
            // 3645. A 60-minute alert then has delay 45, which is above 30, so it is posted.
            remainingMinutes = (int)((endTimeSec + 45) - startTimeSec);


            if(shiftRules.max_dur_alert1 > 0) {
                scheduleAlert(shiftRules.max_dur_alert1);
            }
            if(shiftRules.max_dur_alert2 > 0) {
                scheduleAlert(shiftRules.max_dur_alert2);
            }
            if(shiftRules.max_dur_alert3 > 0) {
                scheduleAlert(shiftRules.max_dur_alert3);
            }

            Runnable alertNoMaxDur = new Runnable() {
                @Override
                public void run() {
                    // The rule is read when the task runs, so rules set after scheduling apply.
                    if(shiftRules.end_shift_after_max_dur) {
                        handler.post(endShiftTask);
                    } else {
                        // show message: "Your shift has reached its maximum duration of"
                        showMessage(app.getString(R.string.Your_shift_has_reached_its_maximum_duration_of) + " " + (remainingMinutes < 60 ? TimeFormatter.formatDurationCompact(remainingMinutes) : TimeFormatter.formatDurationShort(remainingMinutes)));
                    }
                }
            };

            // Fires at remainingMinutes seconds, which is 45 s after the computed end time.
            handler.postDelayed(alertNoMaxDur, remainingMinutes * 1000);
            scheduledTasks.add(alertNoMaxDur);

        }
    }

    @Override
    public void onUpdate(int event, Object state) {
        // lastMode starts at 0. It is updated only when the new mode is not 1, so it is never set
        // to 1 here.
        int mode = this.app.getDriverManager().getDriverState();
        if (lastMode != mode) {
            if (mode != 1) {
                cancelScheduled();
                lastMode = mode;
            }
        }
    }
}
