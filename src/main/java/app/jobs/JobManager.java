/*
 * Caches jobs received from the dispatch server by id, tracks holds placed on jobs by assignment
 * and finish tasks, and turns jobs flagged as offers into JobOffer objects for the offer manager.
 * Job arrays enter through updateJobs, called directly or from the GET_JOBS response, and
 * updateJob merges each job into the cache; a job that arrives incomplete is fetched again through
 * a bounded JobRetry. Task-queue updates flow from handleJobUpdates through handleJobUpdate and
 * handleJobMessage into updateHold. getJobById looks first at the pending job (id -1), then held
 * jobs, then stored jobs. Listeners get action 1 after changes and action 2 after a full fetch.
 */
package app.jobs;

import com.cyridor.common.data.job.offer.JobOfferExtra;
import com.cyridor.driver.app.DriverApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;
import dispatch.storage.DispatchStore;
import queue.TaskQueue;
import app.jobs2.AssignTask;
import app.jobs2.JobFinishTask;
import app.jobs2.JobTask;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import joboffer.JobOffer;
import model.Account;
import model.ChatSettings;
import model.Job;
import model.ResultCodes;
import commands.ApiCommand;
import util.ErrorLog;
import server.api.DispatchApi;
import net.ResponseCallback;
import holds.JobHold;

public class JobManager implements ResponseCallback {
    private static final Logger log = LoggerFactory.getLogger("JobManager");
    /**
     * Holds the cached Job objects; updateJob merges new data into an existing entry rather than
     * replacing it, so other holders of that Job object see the update.
     */
    HashMap<Long, Job> jobsById = new HashMap<>();
    /**
     * A hold wraps a stored job and its entry is dropped once hasHolds reports none.
     */
    HashMap<Long, JobHold> holdsByJobId = new HashMap<>();
    /**
     * The locally created pending job, returned by getJobById for id -1 until clearCurrentJob.
     */
    Job newJob = null;
    JobOfferManager offerManager;
    DispatchApi client;
    SessionManager driverStatus;
    /**
     * Maps job id to the fare.expiresAt of the last offer sent for it, so an unchanged offer is
     * not sent twice; entries are pruned in addJobOffer.
     */
    HashMap<Long, Long> offerAddedTimes = new HashMap<>();
    ArrayList<JobListener> listeners = new ArrayList<>();
    private DriverApp driverApp;

    public static class AccountInfo {
        public boolean requireSignature;
        public Account account;
    }

    public JobManager(DriverApp driverApp, DispatchStore store) {
        this.client = new DispatchApi(driverApp.getNetworkManager());
        this.driverStatus = driverApp.getSessionManager();
        this.offerManager = driverApp.getGeoManager();
        this.driverApp = driverApp;
    }
    /**
     * Null when the job has no hold.
     */
    private Job getHeldJob(long id) {
        JobHold jh = holdsByJobId.get(id);
        return jh != null ? jh.getJob() : null;
    }
    /**
     * Sends an offer only while its expiry is still ahead in server time; with expiresAt equal to
     * now plus 30000, offerExpiresIn is 30000 and the offer goes out, while a later update with
     * the same expiresAt is skipped and a new expiresAt sends it again.
     */
    private void addJobOffer(Job job) {
        long offerExpiresIn = job.fare.expiresAt - SessionManager.currentServerTime();
        if(offerExpiresIn > 0) {
            // only add offer if it has not been added with the same expires timestamp
            Long added = offerAddedTimes.get(job.id);
            if(added == null || added != job.fare.expiresAt) {
                offerAddedTimes.put(job.id, job.fare.expiresAt);
                JobOfferExtra offerExtra;
                // Capacities are read from the active job's JSON with defaults of 1 passenger, 0
                // bags and 0 wc, and the millisecond times are stored as whole seconds.
                try {
                    offerExtra = new JobOfferExtra();
                    JsonObject2 acc = job.getActiveJob().getJson();
                    offerExtra.caps.ppl = acc.optInt("passengers", 1);
                    offerExtra.caps.bags = acc.optInt("bags", 0);
                    offerExtra.caps.wc = acc.optInt("wc", 0);
                    offerExtra.times.created = (int) (job.createdAt / 1000);
                    offerExtra.times.eta = (int) (job.fare.etaMillis / 1000);
                }
                catch(Exception e) {
                    // couldn't get additional info for the offer
                    ErrorLog.report("Failed to get JobOfferExtra.", e);
                    e.printStackTrace();
                    // On any failure the offer still goes out, with an empty JobOfferExtra.
                    offerExtra = new JobOfferExtra();
                }
                JobOffer offer = new JobOffer(
                        1,
                        1,
                        job.id,
                        job.scheduledAt,
                        job.extra,
                        job.details, offerExtra,
                        job.info.text,
                        job.fare.status,
                        job.fare.expiresAt);
                // The job's status flags are copied onto the offer before it reaches the offer
                // manager.
                offer.setStatusFlags(job.statusInfo.flags);
                offerManager.onOfferReceived(offer);
                // clear old offers
                for (Long oId : offerAddedTimes
                        .keySet()
                        .toArray(new Long[offerAddedTimes.keySet().size()])) {
                    if(offerAddedTimes.get(oId) < SessionManager.currentServerTime() - 5 * 60 * 1000)
                        offerAddedTimes.remove(oId);
                }
            }
            else {
                log.info("Not adding offer already in map: {}", job.id);
            }
        }
        else {
            log.info("Not adding offer for timed out job: {}, remaining time: {} ms", job.id, offerExpiresIn);
        }
    }
    /**
     * Walks the listeners by index and re-reads the size after each call; if a listener removed
     * itself, i is stepped back so the one that moved into its slot is not skipped, e.g. with
     * three listeners, removal at index 0 makes size 2, i goes to -1 and then 0.
     */
    private void notifyListeners(int action) {
        int c = listeners.size();
        for(int i=0; i < listeners.size(); i++) {
            synchronized (listeners) {
                if(listeners.get(i) != null) {
                    listeners.get(i).onJobsChanged(action);
                }
                // make sure no items were removed
                if(listeners.size() >= c) {
                    c = listeners.size();
                }
                else {
                    // an item was removed, so this index holds the next listener
                    c = listeners.size();
                    i--;
                }
            }
        }
    }
    /**
     * A hold is created lazily, and only for a job already in jobsById; for an unknown id nothing
     * is recorded, but listeners are still notified when broadcast is set.
     */
    private void updateHold(long id, int reason, boolean broadcast) {
        JobHold jh = holdsByJobId.get(id);
        if(jh == null) {
            Job job = getStoredJob(id);
            if(job != null) {
                jh = new JobHold(job);
                holdsByJobId.put(id, jh);
            }
        }
        if(jh != null) {
            jh.addHold(reason);
            if(!jh.hasHolds())
                holdsByJobId.remove(id);
        }
        if(broadcast) notifyListeners(1);
    }
    /**
     * A job not yet cached is stored only if it is valid and has a fare; otherwise, while a
     * session exists, it is requested from the server by id.
     */
    private void updateJob(Job newJob) {
        Job job = jobsById.get(newJob.id);
        if(job == null) {
            if (newJob.isValid() && newJob.fare != null) {
                job = newJob;
                jobsById.put(job.id, job);
            }
            else {
                // get the job
                if (driverStatus.hasSession()) {
                    ArrayList<Long> jobIds = new ArrayList<>();
                    jobIds.add(newJob.id);
                    (new JobRetry(jobIds, 5)).retry();
                    job = null;
                }
            }
        }
        else {
            // Merging keeps the same Job instance, so holds and offers that reference it stay
            // current.
            job.merge(newJob);
        }
        if (job != null) {
            JobHold jh = holdsByJobId.get(job.id);
            // The hold is pointed at the cached instance, and its entry is dropped if it no longer
            // has holds.
            if(jh != null) {
                jh.setJob(job);
                if (!jh.hasHolds())
                    holdsByJobId.remove(job.id);
            }
            // Jobs carrying flag 32 are turned into offers on every update; addJobOffer removes
            // the duplicates.
            if (job.hasFlag(32)) {
                addJobOffer(job);
            }
            // Log formatting is wrapped in a catch of Throwable, so a failure there never stops
            // the offer manager from hearing about the job.
            try {
                if (job.times != null) {
                    log.info(
                            String.format(
                                    "updated server job, id: %d, sched: %d, arr: %d, pob: %d, jobqts: %d",
                                    job.id,
                                    job.scheduledAt / 1000,
                                    (job.times.arrivedTime) / 1000,
                                    (job.times.pickedUpTime) / 1000,
                                    (driverApp.getDriverManager() != null) ? driverApp.getDriverManager().getLastRefreshTs() / 1000 : 0));
                }
            } catch (Throwable e) {

            }
            offerManager.onJobChanged(job);
        }
    }
    /**
     * Type 1 adds a hold with the assignment's code, type 6 adds hold reason 4, and other types
     * are ignored.
     */
    public void handleJobMessage(JobTask msg, boolean broadcast) {
        switch (msg.type) {
            case 1: {
                AssignTask assignment = (AssignTask) msg;
                updateHold(assignment.jobId, assignment.code, broadcast);
                break;
            }
            case 6: {
                // hold the job after it finished
                JobFinishTask finished = (JobFinishTask) msg;
                updateHold(finished.jobId, 4, broadcast);
                break;
            }
        }

    }
    /**
     * Only category 1 tasks are job messages; other categories are ignored.
     */
    public void handleJobUpdate(TaskQueue.Task msg, boolean broadcast) {
        switch (msg.category) {
            case 1: {
                handleJobMessage((JobTask) msg, broadcast);
                break;
            }
        }
    }
    /**
     * Each task is applied with broadcast off, so listeners get at most one notification for the
     * whole queue.
     */
    public void handleJobUpdates(TaskQueue tasks, boolean broadcast) {
        for (TaskQueue.Task task : tasks.tasks) {
            handleJobUpdate(task, false);
        }
        if(broadcast) notifyListeners(1);
    }
    public void clearCurrentJob() {
        newJob = null;
    }
    /**
     * Removes every hold, including one on the pending job.
     */
    public void clearHolds(boolean broadcast) {
        holdsByJobId.clear();
        if(broadcast) notifyListeners(1);
    }
    /**
     * For GET_JOBS the retry chain continues only when ResultCodes.isSuccess accepts the code, a
     * session exists, and the request param is the JobRetry; the code is always returned
     * unchanged.
     */
    @Override
    public int onError(String command, Object param, int error) {
        switch (ApiCommand.fromName(command)) {
            case GET_JOBS: {
                if (ResultCodes.isSuccess(error) && driverStatus.hasSession()) {
                    if (param instanceof JobRetry) {
                        ((JobRetry) param).retry();
                    }
                }
                break;
            }
        }
        return error;
    }
    /**
     * Sent as the request param, so onError can find the same ids and the remaining attempt count.
     */
    class JobRetry {
        final ArrayList<Long> jobIds;
        int retriesLeft;

        public JobRetry(ArrayList<Long> jobIds, int retriesLeft) {
            this.jobIds = jobIds;
            this.retriesLeft = retriesLeft;
        }

        /**
         * Pre-decrement: a count of 1 sends nothing and a count of 5 sends at most four requests.
         */
        public void retry() {
            if (--retriesLeft > 0) {
                client.getJobs(jobIds, JobManager.this, this);
            }
        }
    }
    /**
     * Mutates and returns baseJob itself; a null call returns null and leaves newJob untouched.
     */
    public Job createPendingJob(Job baseJob, ChatSettings call) {
        if(call != null) {
            baseJob.note = call.note;
            // -1 is the id getJobById answers with the pending job
            baseJob.id = -1L;
            baseJob.fare.status = 2;
            newJob = baseJob;
            return baseJob;
        }
        return null;
    }

    /**
     * The account request is sent on each subscription, not when the Single is created, and
     * fare.accountId is cast to int for it.
     */
    public Single<AccountInfo> fetchAccount(final Job job) {
        return Single.create(new SingleOnSubscribe<AccountInfo>() {
            @Override
            public void subscribe(final SingleEmitter<AccountInfo> emitter) {
                client.getAccount((int) job.fare.accountId, new ResponseCallback() {
                    @Override
                    public int onError(String command, Object param, int error) {
                        emitter.onError(new Exception("Failed to get account, error: " + error));
                        return 0;
                    }
                    @Override
                    public void onResponse(String command, Object param, JsonObject2 response) {
                        // Success is emitted only for a GET_ACCOUNT response whose "account"
                        // object parses; requireSignature stays false when "meta" or its key is
                        // missing.
                        if(command.equals(ApiCommand.GET_ACCOUNT.path)) {
                            try {
                                JsonObject2 accountObj = response.getJSONObject("account");
                                Account account = new Account();
                                account.readJson(accountObj);
                                AccountInfo accountInfo = new AccountInfo();
                                accountInfo.account = account;
                                if(response.has("meta")) {
                                    JsonObject2 meta = response.getJSONObject("meta");
                                    if(meta.has("require_signature")) {
                                        accountInfo.requireSignature = meta.getBoolean("require_signature");
                                    }
                                }
                                emitter.onSuccess(accountInfo);
                                return;
                            } catch (JsonException ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Reached for any other command path or after a JSON error.
                        emitter.onError(new Exception("No such account."));
                    }
                });
            }
        });
    }
    /**
     * The pending job wins for id -1, then a held job, then the cache.
     */
    public Job getJobById(long id) {
        if(id == -1L)
            return newJob;
        Job job = getHeldJob(id);
        if(job != null)
            return job;
        return getStoredJob(id);
    }
    public Job getStoredJob(long id) {
        return jobsById.get(id);
    }
    /**
     * Removes stored jobs and holds without notifying listeners, and leaves newJob untouched.
     */
    public void removeJobs(Collection<Long> jobIds) {
        for(Long id : jobIds) {
            jobsById.remove(id);
            holdsByJobId.remove(id);
        }
    }
    // action is 1 after job changes and 2 after a full job fetch
    public interface JobListener {
        void onJobsChanged(int action);
    }

    /**
     * Adding a listener that is already present is ignored.
     */
    public void addListener(JobListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public void removeListener(JobListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Each element is parsed on its own, so a malformed job is logged and skipped while the rest
     * are still applied.
     */
    public void updateJobs(JsonArray2 jobs, boolean updateListeners) {
        for (int i = 0; i < jobs.length(); ++i) {
            try {
                Job job = new Job(jobs.getJSONObject(i));
                if (job.isPending()) {
                    // For a pending job, card-pay state is loaded only when the session state
                    // carries flag 2048, and before the job is merged.
                    if (driverApp.getSessionManager().getSessionState().hasFlag(2048)) {
                        driverApp.getCardPayController().loadState(job.id);
                    }
                }
                updateJob(job);
            } catch (JsonException ex) {
                ex.printStackTrace();
            }
        }

        if (updateListeners) {
            notifyListeners(1);
        }
    }

    @Override
    public void onResponse(String command, Object param, JsonObject2 response) {
        try {
            switch (ApiCommand.fromName(command)) {
                // Listeners get action 1 and then action 2; if "jobs" is missing, the
                // JsonException skips both.
                case GET_JOBS: {
                    updateJobs(response.getJSONArray("jobs"), true);
                    notifyListeners(2);
                    break;
                }
            }
        } catch (JsonException ex) {
            ex.printStackTrace();
        }
    }
}
