/*
 * Keeps the driver's live job offers. Each incoming JobOffer gets a running index and is stored in
 * an OfferRegistry, then either queued with OfferLauncher or alerted through OfferTracker, and is
 * later accepted, declined, closed or cancelled by that index. Accept, decline and fetch requests
 * go to the dispatch server with the index as request param, and onResponse and onError route each
 * result by its ApiCommand. Listener events are posted to a Handler and delivered to a snapshot of
 * the listeners. Job ids fetched before their jobs exist are kept in pendingJobIds, so a new-job
 * notice can be sent once the job arrives.
 */
package app.jobs;

import android.os.Handler;
import android.widget.Toast;

import com.cyridor.common.data.config.DriverAppConfig;
import com.cyridor.common.data.vehicle.state.AvailabilityStatus;
import com.cyridor.dispatch.activity.JobViewTabActivity;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.dispatch.ui.MessageSource;
import app.offers.Offer;
import app.offers.OfferLauncher;
import app.offers.OfferRegistry;
import app.util2.TimeFormatter;
import json.JsonException;
import json.JsonObject2;
import joboffer.JobOffer;
import model.User;
import model.Job;
import model.ResultCodes;
import net.ResponseCallback;
import commands.ApiCommand;
import server.api.DispatchApi;

public class JobOfferManager implements ResponseCallback {
    /**
     * Static, so it is shared by every instance; it grows by one per received offer and reset
     * never rewinds it, so fillRequestParams reports the next index to be assigned.
     */
    private static int offerIndex = 1;
    private static final Logger log = LoggerFactory.getLogger(JobOfferManager.class);
    DriverApp driverApp;
    // eventType: 1 accepted, 2 declined, 3 accept failed, 4 removed from queue, 5 received or updated
    public interface OfferListener {
        void onOfferEvent(int eventType, int index);
    }
    /**
     * Created with the no-argument constructor, so listener events run on the thread that built
     * this manager.
     */
    Handler handler = new Handler();
    OfferRegistry offerStore = new OfferRegistry();
    DispatchApi client;
    /**
     * Ids from onJobsFetched whose job was not yet available; onJobUpdated clears the whole set,
     * not just one id.
     */
    HashSet<Long> pendingJobIds = new HashSet<>();
    final ArrayList<OfferListener> listeners = new ArrayList<>();
    OfferTracker alerts;
    OfferLauncher offerActions;
    public JobOfferManager(DriverApp driverStatus) {
        this.driverApp = driverStatus;
        this.client = new DispatchApi(driverStatus.getNetworkManager());
        this.alerts = new OfferTracker(driverStatus);
        offerActions = new OfferLauncher(offerStore, driverStatus, alerts);
    }
    /**
     * The notice is sent only when driver info exists and its label is longer than two characters.
     */
    private void notifyNewJob(Job job) {
        User account = driverApp.getSessionManager().getDriverInfo();
        if(account != null && account.label.length() > 2) {
            String msg = driverApp.getString(R.string.New_Job) + ", " + driverApp.getString(R.string.when)
                    + ": "
                    + TimeFormatter.formatDateTime(job.scheduledAt);
            MessageSource.instance.send(account.label, msg);
        }
    }
    /**
     * The queue entry is always removed, but listener event 4 and alert dismissal happen only if
     * the registry still had the offer; expired offers are swept afterwards.
     */
    private synchronized void removeOffer(int index) {
        Offer offer = offerStore.getOffer(index);
        offerActions.removeFromQueue(index);
        if(offer != null) {
            notifyListeners(4, index);
            alerts.dismissAlert(offer.job);
        }
        offerStore.removeExpired();
    }
    /**
     * An offer matches only if both its id and its offer type agree.
     */
    private Offer findOffer(int type, long id) {
        Offer offer = offerStore.findById(id);
        return offer != null && offer.job.offerType == type ? offer : null;
    }
    private JobOffer getOffer(int code) {
        Offer offer = getOfferById(code);
        return offer != null ? offer.job : null;
    }
    /**
     * The listeners are copied under the lock and called outside it, so a listener may add or
     * remove listeners during its callback; delivery happens later on the handler's thread.
     */
    private void notifyListeners(final int event, final int index) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<OfferListener> listenersCopy;
                synchronized (listeners) {
                    listenersCopy = new ArrayList<>(listeners);
                }
                for (OfferListener listener : listenersCopy) {
                    listener.onOfferEvent(event, index);
                }
            }
        });
    }
    /**
     * With nonzero session flags, the notice goes out if bit 2 is set, or if bit 1 is set and the
     * vehicle is AWAY, or if the driver is paused; e.g. flags 1 with an available, unpaused
     * vehicle sends nothing.
     */
    private void onJobUpdated(Job job) {
        int flags = driverApp.getSessionManager().getSessionState().flags;
        if(flags != 0) {
            int availability = driverApp.getDriverManager().getVehicleState();
            boolean notify = ((flags & 2) != 0 ||
                    ((flags & 1) != 0 &&
                    availability == AvailabilityStatus.AWAY.getCode()) ||
                    driverApp.getDriverManager().isPaused());
            if(notify) {
                notifyNewJob(job);
            }
        }
        // The notification is cleared unless the job is still an offer (flag 32) or its fare
        // status is 2.
        if(!job.hasFlag(32) && job.fare.status != 2) {
            alerts.clearNotification();
        }
        pendingJobIds.clear();
    }
    public void addListener(JobOfferManager.OfferListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public void removeListener(JobOfferManager.OfferListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * State 2 is set before the request goes out, and the index is boxed as the param so the
     * response can find the offer again.
     */
    public synchronized void acceptOffer(int code) {
        if(driverApp.getSessionManager().hasSession()) {
            Offer offer = getOfferById(code);
            if(offer != null) {
                offer.setState(2);
                client.acceptOffer(
                        offer.job.offerType,
                        offer.job.offerId,
                        driverApp.getDriverManager().getLastRefreshTs(),
                        this,
                        new Integer(code));
                alerts.dismissAlert(offer.job);
            }
        }
    }

    /**
     * Adds the running offer index, then the launcher's and tracker's own fields, to the outgoing
     * request params.
     */
    public synchronized void fillRequestParams(HashMap<String, String> params) {
        params.put("jobOfferIndex", Integer.toString(offerIndex));
        offerActions.writeStatus(params);
        alerts.addAlertParams(params);
    }
    /**
     * Every arrival takes a fresh index; an offer with the same type and id is removed first, so a
     * re-sent offer replaces the old one under a new index.
     */
    public synchronized void onOfferReceived(JobOffer offer) {
        int currentIndex = JobOfferManager.offerIndex++;
        log.info("Received job offer, index: {}, type: {}, id: {}",
                currentIndex,
                offer.offerType,
                offer.offerId);
        Offer existing = findOffer(offer.offerType, offer.offerId);
        if(existing != null) {
            removeOffer(existing.index);
        }
        // Defaults to a 60 s linger and no close-after-response if reading the auctions config
        // throws; the configured linger is in seconds and is converted to milliseconds.
        long lingerTime = 60 * 1000;
        boolean closeAfterResponse = false;
        try {
            DriverAppConfig.AuctionsFeature feature =
                    driverApp.getSessionManager().getDriverAppConfig().features.auctions;
            lingerTime = feature.post_close_linger_time * 1000L;
            closeAfterResponse = feature.close_responded;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        Offer o = new Offer(currentIndex, offer, lingerTime, closeAfterResponse);
        offerStore.addOffer(o);
        // A recallable offer is queued in the launcher; any other offer sounds the alert at once.
        if(o.isRecallable()) {
            offerActions.enqueue(o.index);
        }
        else {
            alerts.playAlert();
        }
        offerStore.removeExpired();
        notifyListeners(5, currentIndex);
    }
    public synchronized void discardOffer(int code) {
        if(driverApp.getSessionManager().hasSession()) {
            removeOffer(code);
        }
    }
    /**
     * When ResultCodes.isSuccess accepts the code, the same request is repeated; otherwise an
     * accept failure sends event 3, shows a toast and drops the offer, a decline failure drops the
     * offer, and a fetch failure is only logged.
     */
    @Override
    public synchronized int onError(String command, Object param, int error) {
        switch (ApiCommand.fromName(command)) {
            case POST_ACCEPTOFFER: {
                int code = (Integer) param;
                if (ResultCodes.isSuccess(error)) {
                    acceptOffer(code);
                } else {
                    notifyListeners(3, code);
                    Toast.makeText(driverApp, R.string.Sorry_offer_has_expired, Toast.LENGTH_LONG).show();
                    removeOffer(code);
                }
                break;
            }
            case POST_DECLINEOFFER: {
                int code = (Integer) param;
                if (ResultCodes.isSuccess(error)) {
                    declineOffer(code);
                } else {
                    removeOffer(code);
                }
                break;
            }
            case GET_JOBOFFER: {
                int code = (Integer) param;
                if (ResultCodes.isSuccess(error)) {
                    requestOffer(code);
                } else {
                    log.warn("couldn't get offer with id: {}", code);
                }
                break;
            }
        }
        return error;
    }

    /**
     * Runs later on the handler thread and declines from a collected list, so removals made by
     * declineOffer do not disturb the loop.
     */
    public void declineAll() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Offer> offers = new ArrayList<>();
                    offerStore.collectOffers(offers);
                    for(Offer offer : offers) {
                        declineOffer(offer.index);
                    }
                }
                catch(Exception ex) {

                }
            }
        });
    }

    /**
     * Only offers in state 0 or 2 are declined, so a repeated call after state 1 has been set
     * sends nothing; the steps are mark, acknowledge, send, event 2, then remove.
     */
    public synchronized void declineOffer(int code) {
        if(driverApp.getSessionManager().hasSession()) {
            Offer offer = getOfferById(code);
            if (offer != null && (offer.getState() == 0 || offer.getState() == 2)) {
                offer.setState(1);
                offer.acknowledge();
                client.declineOffer(offer.job.offerType, offer.job.offerId, this, new Integer(code));
                notifyListeners(2, code);
                removeOffer(code);
            }
        }
    }
    /**
     * Closes locally without any server call: acknowledge, event 5, then removal.
     */
    public synchronized void closeOffer(int code) {
        Offer offer = getOfferById(code);
        if (offer != null) {
            offer.acknowledge();
            notifyListeners(5, code);
            removeOffer(code);
        }
    }
    /**
     * Does the same as removeOffer except the sweep of expired offers.
     */
    public synchronized void cancelOffer(int index) {
        Offer offer = offerStore.getOffer(index);
        offerActions.removeFromQueue(index);
        if(offer != null) {
            notifyListeners(4, index);
            alerts.dismissAlert(offer.job);
        }
    }
    public synchronized Offer getOfferById(int offerId) {
        return offerStore.getOffer(offerId);
    }
    public void loadOffers(Collection<Offer> offers) {
        offerStore.collectOffers(offers);
    }
    public OfferLauncher getOfferActions() {
        return offerActions;
    }
    public OfferTracker getAlerts() {
        return alerts;
    }
    /**
     * Pending means state 0 with an expiry still ahead in server time.
     */
    public boolean hasPendingOffer() {
        final ArrayList<Offer> offers = new ArrayList<>();
        offerStore.collectOffers(offers);
        long now = SessionManager.currentServerTime();
        for(Offer offer : offers) {
            if(offer.getState() == 0 && now < offer.job.expiresAt)
                return true;
        }
        return false;
    }
    @Override
    public synchronized void onResponse(String command, Object param, JsonObject2 response) {
        switch (ApiCommand.fromName(command)) {
            // The driver refresh from the response is applied before event 1; offers of type 2
            // stay stored, and if the offer is still present and active the current-job tab is
            // shown.
            case POST_ACCEPTOFFER: {
                int offerId = (Integer) param;
                driverApp.getDriverManager().applyRefresh(response);
                notifyListeners(1, offerId);
                JobOffer accepted =  getOffer(offerId);
                if(accepted != null && accepted.offerType != 2) {
                    removeOffer(offerId);
                }
                Offer offer = getOfferById(offerId);
                if(offer != null && offer.isActive()) {
                    driverApp.onJobTabSelected(JobViewTabActivity.JobTab.CURRENT_JOB);
                }
                break;
            }
            case GET_JOBOFFER: {
                int offerId = (Integer) param;
                try {
                    // A fetched offer goes through onOfferReceived and so gets a new index, not
                    // the one that was requested.
                    onOfferReceived(new JobOffer(response.getJSONObject("job_offer")));
                }
                catch (JsonException ex) {
                    ex.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Only ids waiting in pendingJobIds trigger an update.
     */
    public synchronized void onJobChanged(Job job) {
        if(pendingJobIds.contains(job.id))
            onJobUpdated(job);
    }
    /**
     * Jobs already known are handled at once; the others wait in pendingJobIds for onJobChanged.
     */
    public synchronized void onJobsFetched(ArrayList<Long> jobIds) {
        for(Long id : jobIds) {
            Job job = driverApp.getDispatchManager().getJobById(id);
            if(job != null)
                onJobUpdated(job);
            else
                pendingJobIds.add(id);
        }
    }
    public synchronized void onJobsRemoved(ArrayList<Long> jobIds) {
        if(!pendingJobIds.isEmpty()) {
            for (Long id : jobIds)
                pendingJobIds.remove(id);
        }
    }
    /**
     * The state is compared before and after respond: leaving the accepting state 2 for 4 or 5
     * stops the alert, and reaching 3 shows the current-job tab; the offer is always removed after
     * event 5.
     */
    public synchronized void updateOfferStatus(int offerType, long id, int status) {
        Offer offer = findOffer(offerType, id);
        if(offer != null) {
            int statusCode = driverApp.getDriverManager().getDriverState();
            boolean currentAccept = offer.getState() == 2;
            offer.respond(status, statusCode);
            notifyListeners(5, offer.index);
            int state = offer.getState();
            if(currentAccept && (state == 4 || state == 5)) {
               alerts.stopAlert();
            }
            else if(state == 3) {
                driverApp.onJobTabSelected(JobViewTabActivity.JobTab.CURRENT_JOB);
            }
            removeOffer(offer.index);
        }
    }

    /**
     * The index is boxed as the param so onError can repeat the request or log it.
     */
    public void requestOffer(int offerId) {
        client.getJobOffer(offerId,
                JobOfferManager.this,
                new Integer(offerId));
    }

    /**
     * Clears the queue, pending ids and alerts, but leaves stored offers and the running index
     * untouched.
     */
    public synchronized void reset() {
        offerActions.reset();
        pendingJobIds.clear();
        alerts.reset();
        log.info("reset job offer manager");
    }
}
