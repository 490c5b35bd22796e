package app.jobs;

import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import joboffer.JobOffer;

/**
 * The alert of job offers and of jobs newly put in the vehicle's queue: plays the offer sound
 * (looping while an offer waits), knows which offer is shown and which new jobs are alerted, and
 * removes the offer notification.
 */
public class OfferTracker {
    static final int NOTIFICATION_ID = 99;

    private final Context context;
    private MediaPlayer player;
    private JobOffer tracked;
    private final HashSet<Long> newJobs = new HashSet<>();

    public OfferTracker(DriverApp app) {
        this.context = app;
    }

    public synchronized void trackOffer(JobOffer offer) {
        tracked = offer;
    }

    public synchronized void playAlert() {
        playAlert(true);
    }

    private void playAlert(boolean loop) {
        if (player == null) {
            player = MediaPlayer.create(context, R.raw.alarm);
        }
        if (player != null && !player.isPlaying()) {
            player.setLooping(loop);
            player.start();
        }
    }

    public synchronized void stopAlert() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** The offer was answered or withdrawn: its alert stops when it is the one shown. */
    public synchronized void dismissAlert(JobOffer offer) {
        if (tracked == null || tracked == offer) {
            tracked = null;
            stopAlert();
        }
    }

    public void clearNotification() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    public synchronized void addAlertParams(HashMap<String, String> params) {
        params.put("offerAlert", player != null ? "1" : "0");
    }

    /** Jobs that came into the queue: the driver hears the alert. */
    public synchronized void addJobs(Collection<Long> jobIds) {
        if (newJobs.addAll(jobIds)) {
            playAlert(false);
        }
    }

    public synchronized void removeJobs(Collection<Long> jobIds) {
        newJobs.removeAll(jobIds);
        if (newJobs.isEmpty() && tracked == null) {
            stopAlert();
        }
    }

    public synchronized void clear() {
        newJobs.clear();
        clearNotification();
    }

    public synchronized void reset() {
        tracked = null;
        newJobs.clear();
        stopAlert();
    }
}
