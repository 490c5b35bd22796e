package server.api;

import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.common.data.obnedex.ObneDexRelay;
import com.cyridor.common.data.geo.Location;
import com.cyridor.common.data.job.JobFinish;
import com.cyridor.common.data.job.fare.FareReceipt;
import com.cyridor.common.data.payment.eticket.ETicketApi;
import com.cyridor.common.data.payment.voucher.api.VoucherConsumeRequest;
import com.cyridor.common.data.payment.voucher.api.VoucherVerifyRequest;
import com.cyridor.common.data.workshift.inspection.InspectionResult;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;

import chat.ChatMessage;

import codec.Base64Codec;

import model.Alarm;
import model.ChatSettings;
import model.Compression;
import model.Job;

import net.ApiContext;
import http.RequestClient;
import net.ResponseCallback;

import commands.ApiCommand;

import util.JsonMapper;

/**
 * Wraps the dispatch endpoints. Each method builds a JsonObject2 of parameters and hands it to get
 * or post from RequestClient. Where a method catches JsonException, a failure while building
 * parameters only prints a stack trace. No request is sent and the callback never fires, so
 * callers must not rely on a response in that case.
 */
public class DispatchApi extends RequestClient {

    /**
     * This field is shared by every instance and stays null until initBaseUrl runs. getBaseUrl
     * returns it as it is, so requests made before initialisation have no base.
     */
    static String baseUrl;

    public DispatchApi(ApiContext context) {
        super(context);
    }


    public static void initBaseUrl()
    {
        // The URL is read once from ServerRegistry at call time. If the current server changes,
        // this must be called again, or later requests keep going to the old address.
        baseUrl = ServerRegistry.getCurrentUrl() + "/DispatchApp/dispatch";
    }

    /**
     * Refresh Job Queue
     * @param qts job queue timestamp
     * @param callback action result
     * @param tag custom callback tag
     */
    public void refreshJobQueue(long qts,
                                ResponseCallback callback,
                                Object tag){
        try {
            JsonObject2 params = new JsonObject2();
            // GET endpoints in this class send the queue timestamp under the key ts, while POST
            // endpoints send it as qts. Keep the key that the endpoint already uses.
            params.put("ts", qts);
            get(ApiCommand.GET_REFRESHJOBQUEUE.path, params, callback, tag);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get Vehicle Shift Jobs
     * @param shiftId shift id
     * @param callback action result
     */
    public void getVehicleShiftJobs(int shiftId,
                                    ResponseCallback callback){
        try {
            JsonObject2 params = new JsonObject2();
            params.put("shift_id", shiftId);
            get(ApiCommand.GET_VEHICLESHIFTSJOBS.path, params, callback, null);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set Alarm
     * @param alarm alarm data
     * @param callback action result
     * @param tag custom callback tag
     */
    public void setAlarm(Alarm alarm,
                         ResponseCallback callback,
                         Object tag){
        try {
            JsonObject2 params = new JsonObject2();
            // The alarm is converted by its own toJsonObject and nested under alarm.
            params.put("alarm", alarm.toJsonObject());
            post(ApiCommand.POST_SETALARM.path, params, callback, tag);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Post Away State
     * @param id id
     * @param state away state
     * @param qts job queue timestamp
     * @param callback action result
     * @param tag custom callback tag
     */
    public void postAwayState(int id,
                              int state,
                              long qts,
                              ResponseCallback callback,
                              Object tag){
        try {
            JsonObject2 params = new JsonObject2();
            params.put("state", state);
            // The away state is posted with the id and the current queue timestamp.
            params.put("id", id);
            // POST endpoints carry the queue timestamp under qts.
            params.put("qts", qts);
            post(ApiCommand.POST_AWAYSTATE.path, params, callback, tag);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirm Presence
     * @param challengeId challenge id
     * @param present presence, sent as 1 / 0
     * @param callback action result
     * @param tag custom callback tag
     */
    public void confirmPresence(long challengeId,
                                boolean present,
                                ResponseCallback callback,
                                Object tag){
        try {
            JsonObject2 params = new JsonObject2();
            params.put("challenge_id", challengeId);
            params.put("present", (present) ? 1 : 0);
            post(ApiCommand.POST_CONFIRMPRESENCE.path, params, callback, tag);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Consume E Ticket
     * @param consumeRequest e ticket consume request
     * @param callback action result
     * @param changeFareCallback e ticket callback
     */
    public void consumeEticket(ETicketApi.ETicketConsumeRequest consumeRequest,
                               ResponseCallback callback, ApiCallbacks.ETicketCallback changeFareCallback){
        try {
            JsonObject2 params = new JsonObject2();

            // The request is first serialised with CommonJSONMapper and then parsed back into a
            // JsonObject2. This nests it under consume_request as an object rather than as a
            // quoted string.
            params.put("consume_request", new JsonObject2(CommonJSONMapper.get().writeValueAsString(consumeRequest)));

            // The typed e-ticket callback is passed in the tag slot, so the response handling
            // receives it as the tag.
            post(ApiCommand.POST_CONSUME_ETICKET.path, params, callback, changeFareCallback);
        } catch (Exception e) {
            // Any exception here, including serialisation failures, is reported only through
            // changeFareCallback.onError(0). The plain callback gets nothing, and no request is
            // sent.
            changeFareCallback.onError(0);
        }
    }

    /**
     * Consume Voucher
     * @param consumeRequest voucher consume request
     * @param callback action result
     * @param voucherCallback voucher callback
     */
    public void consumeVoucher(VoucherConsumeRequest consumeRequest,
                               ResponseCallback callback,
                               ApiCallbacks.VoucherCallback voucherCallback){
        try {
            JsonObject2 params = new JsonObject2();
            params.put("consume_request", JsonMapper.toJsonObject(consumeRequest));
            // The voucher callback is passed in the tag slot rather than as the response callback.
            post(ApiCommand.POST_CONSUMEVOUCHER.path, params, callback, voucherCallback);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * End shift
     * @param callback action result
     */
    public void endShift(ResponseCallback callback) {
        JsonObject2 params = new JsonObject2();
        // No parameters are needed. An empty object is still passed to post.
        post(ApiCommand.POST_ENDSHIFT.path, params, callback, null);
    }

    /**
     * Post Obnedex Relay Data
     * @param obneDexRelay obnedexRelayData
     * @param callback action result
     */
    public void postObneDexRelay(ObneDexRelay obneDexRelay, ResponseCallback  callback){
        try {
            JsonObject2 params = new JsonObject2();
            // The relay is serialised with CommonJSONMapper and parsed back so it nests as an
            // object under relay.
            params.put("relay", new JsonObject2(CommonJSONMapper.get().writeValueAsString(obneDexRelay)));
            post(ApiCommand.POST_OBNEDEX_RELAY.path, params, callback, null);

        } catch (JsonException | com.fasterxml.jackson.core.JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Send Fare Receipt
     * @param fareReceipt fare receipt
     * @param callback action result
     * @param changeFareCallback fare receipt callback
     */
    public void sendFareReceipt(FareReceipt fareReceipt,
                                ResponseCallback callback, ApiCallbacks.FareReceiptCallback changeFareCallback){
        try {
            JsonObject2 params = new JsonObject2();
            params.put("fare_receipt", JsonMapper.toJsonObject(fareReceipt));

            // The fare receipt callback travels as the tag, beside the plain callback.
            post(ApiCommand.POST_FARERECEIPT.path, params, callback, changeFareCallback);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Create Hailed Job
     * @param job job
     * @param qts queue timestamp
     * @param callback action result
     */
    public void postHailedJob(Job job,
                              long qts,
                              ResponseCallback callback){
        try {
            JsonObject2 params = new JsonObject2();
            // The hailed job is sent together with qts, unlike postJob, which sends the job alone.
            params.put("job", job.toJsonObject());
            params.put("qts", qts);

            post(ApiCommand.POST_HAILEDJOB.path, params, callback, null);
        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Send chat message
     * @param message chat message
     * @param recipients user ids
     * @param categoryId category id
     * @param callback action result
     * @param tag custom callback tag
     */
    public void sendMessage(ChatMessage message,
                            List<Integer> recipients,
                            int categoryId,
                            ResponseCallback callback,
                            Object tag){
        try {
            JsonObject2 params = new JsonObject2();
            params.put("im", message.toJsonObject());
            // rcs is left out entirely when recipients is null or empty, rather than sent as an
            // empty array. bc is always sent.
            if (recipients != null && !recipients.isEmpty()) {
                JsonArray2 recs = new JsonArray2();
                // Recipients are copied one by one in list order into the JSON array.
                for (Integer rec : recipients) {
                    recs.add(rec);
                }
                params.put("rcs", recs);
            }
            params.put("bc", categoryId);
            post(ApiCommand.POST_SENDMESSAGE.path, params, callback, tag);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Create Job
     * @param job job
     * @param callback action result
     */
    public void postJob(Job job,
                        ResponseCallback callback){
        try {
            JsonObject2 params = new JsonObject2();
            params.put("job", job.toJsonObject());
            post(ApiCommand.POST_JOB.path, params, callback, null);
        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set Job Clearing
     * @param jobId job id
     * @param clr clearing state 1 / 0
     * @param qts job queue timestamp
     * @param callback action result
     * @param tag custom callback tag
     */
    public void setJobClearing(long jobId,
                               boolean clr,
                               long qts,
                               ResponseCallback callback,
                               Object tag){
        try {
            JsonObject2 params = new JsonObject2();
            // This endpoint expects the key jobid without an underscore. Others, such as the card
            // payment calls and add-job-node, use job_id. Keys are not interchangeable between
            // endpoints.
            params.put("jobid", jobId);
            params.put("clr", (clr) ? 1 : 0);
            params.put("qts", qts);
            post(ApiCommand.POST_SETJOBCLEARING.path, params, callback, tag);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finish Job
     * @param jobFinish job finish data
     * @param qts job queue timestamp
     * @param callback action result
     * @param tag custom callback tag
     */
    public void finishJob(JobFinish jobFinish,
                          long qts,
                          ResponseCallback callback,
                          Object tag){
        try {
            JsonObject2 params = new JsonObject2();
            // JobFinish is turned into a JSON string and reparsed so job_finish is sent as an
            // object, not as a string.
            String s_job_finish = JsonMapper.toJsonString(jobFinish);
            params.put("job_finish", new JsonObject2(s_job_finish));
            params.put("qts", qts);
            post(ApiCommand.POST_JOBFINISHED.path, params, callback, tag);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set Job State
     * @param jobId job id
     * @param state job state
     * @param qts job queue timestamp
     * @param callback action result
     * @param tag custom callback tag
     */
    public void setJobState(long jobId,
                            int state,
                            long qts,
                            ResponseCallback callback,
                            Object tag){
        try {
            JsonObject2 params = new JsonObject2();
            params.put("state", state);
            params.put("jobid", jobId);
            params.put("qts", qts);
            post(ApiCommand.POST_JOBSTATE.path, params, callback, tag);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedule Away
     * @param when target date to set away
     * @param duration duration of away request
     * @param forced force setting away state 1 / 0
     * @param qts job queue timestamp
     * @param callback action result
     */
    public void scheduleAway(long when,
                             int duration,
                             boolean forced,
                             long qts,
                             ResponseCallback callback){
        try {
            JsonObject2 params = new JsonObject2();
            // The away settings travel as a nested object, with qts beside it at the top level.
            JsonObject2 away = new JsonObject2();
            away.put("when", when);
            away.put("duration", duration);
            // forced is sent as 1 / 0 inside the away object, not as a JSON boolean.
            away.put("forced", (forced) ? 1 : 0);
            params.put("away", away);
            params.put("qts", qts);

            post(ApiCommand.POST_SCHEDULEDAWAY.path, params, callback, null);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passenger Rate Passenger Job
     * @param job_id job id
     * @param rating rating
     * @param comment comment
     * @param callback action result
     */
    public void ratePassengerJob(long job_id, int rating, String comment, ResponseCallback callback) {
        try {
            JsonObject2 params = new JsonObject2();
            JsonObject2 jobPRating = new JsonObject2();
            // The rating fields are nested inside passenger_job_rating.
            jobPRating.put("job_id", job_id);
            jobPRating.put("rating", rating);
            jobPRating.put("comment", comment);
            params.put("passenger_job_rating", jobPRating);

            post(ApiCommand.POST_RATING.path, params, callback, null);
        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Start Shift
     * @param vid vehicle id in company
     * @param shiftFinish finish time of shift
     * @param qts queue timestamp
     * @param inspectionResult vehicle inspection result
     * @param callback action result
     */
    public void startShift(int vid,
                           long shiftFinish,
                           long qts,
                           InspectionResult inspectionResult,
                           ResponseCallback callback){
        try {
            JsonObject2 params = new JsonObject2();
            params.put("vid", vid);
            params.put("shiftfinish", shiftFinish);
            params.put("qts", qts);
            // The inspection key is sent only when a result exists. A null result starts the shift
            // without it.
            if (inspectionResult != null) {
                params.put("inspection", JsonMapper.toJsonObject(inspectionResult));
            }
            post(ApiCommand.POST_STARTSHIFT.path, params, callback, null);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Update Job
     * @param job job json object
     * @param callback action callback
     * @param tag custom callback tag
     */
    public void updateJob(JsonObject2 job,
                          ResponseCallback callback,
                          Object tag){
        try {
            JsonObject2 params = new JsonObject2();
            // The job object is nested as given, without any conversion or copy here.
            params.put("job", job);
            post(ApiCommand.POST_UPDATEJOB.path, params, callback, tag);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reject Job
     * @param jobId job id
     * @param qts job queue timestamp
     * @param callback action result
     * @param tag custom callback tag
     */
    public void rejectJob(long jobId,
                          long qts,
                          ResponseCallback callback,
                          Object tag){
        try {
            JsonObject2 params = new JsonObject2();
            params.put("jobid", jobId);
            params.put("qts", qts);
            post(ApiCommand.POST_REJECTJOB.path, params, callback, tag);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get Card Pay State
     * @param jobid job id
     * @param callback action result
     * @param tag custom callback tag
     */
    public void getCardPayState(long jobid,
                                ResponseCallback callback,
                                Object tag){
        try {
            JsonObject2 params = new JsonObject2();
            params.put("job_id", jobid);
            get(ApiCommand.GET_CARDPAYSTATE.path, params, callback, tag);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }


    /**
     * Get Company Extras
     * @param qts job queue timestamp
     * @param callback action result
     */
    public void getCompanyExtras(ChatSettings settings, long qts, ResponseCallback callback){
        try {
            JsonObject2 params = new JsonObject2();
            params.put("ts", qts);
            get(ApiCommand.GET_COMPANYEXTRAS.path, params, callback, null);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get Joboffer
     * @param offerid offer id
     * @param callback action result
     * @param tag custom callback tag
     */
    public void getJobOffer(int offerid,
                            ResponseCallback callback,
                            Object tag){
        try {
            JsonObject2 params = new JsonObject2();
            params.put("offer_id", offerid);
            get(ApiCommand.GET_JOBOFFER.path, params, callback, tag);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get User Infos
     * @param userIds user ids
     * @param callback action result
     * @param tag custom callback tag
     */
    public void getUserInfos(ArrayList<Integer> userIds,
                             ResponseCallback callback,
                             Object tag){
        try {
            JsonObject2 params = new JsonObject2();
            // The ids are wrapped in a JSON array under uids, in list order.
            params.put("uids", new JsonArray2(userIds));
            get(ApiCommand.GET_USERINFOS.path, params, callback, tag);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Verify Voucher
     * @param verifyRequest voucher verify request object
     * @param callback action result
     * @param verifyCallback voucher verify callback
     */
    public void verifyVoucher(VoucherVerifyRequest verifyRequest,
                              ResponseCallback callback, ApiCallbacks.VoucherVerifyCallback verifyCallback) {
        try {
            JsonObject2 params = new JsonObject2();
            params.put("verify_request", JsonMapper.toJsonObject(verifyRequest));
            get(ApiCommand.GET_VERIFYVOUCHER.path, params, callback, verifyCallback);
        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get Zone Queue Delta
     * @param zoneId zone id
     * @param qts job queue timestamp
     * @param callback action result
     * @param tag tag
     */
    public void getZoneQueueDelta(int zoneId,
                                  long qts,
                                  ResponseCallback callback,
                                  Object tag){
        try {
            JsonObject2 params = new JsonObject2();
            // The zone id and the timestamp both go into the query for the delta.
            params.put("zid", zoneId);
            params.put("ts", qts);
            get(ApiCommand.GET_ZONEQUEUEDELTA.path, params, callback, tag);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get Zone Queue Summary
     * @param qts job queue timestamp
     * @param callback action result
     * @param tag tag
     */
    public void getZoneQueueSummary(long qts,
                                    ResponseCallback callback,
                                    Object tag){
        try {
            JsonObject2 params = new JsonObject2();
            params.put("ts", qts);
            get(ApiCommand.GET_ZONEQUEUESUMMARY.path, params, callback, tag);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Request Card Payment
     * @param job_id job id
     * @param amount amount
     * @param callback action result
     * @param tag custom callback tag
     */
    public void requestCardPayment(long job_id,
                                   long amount,
                                   ResponseCallback callback,
                                   Object tag) {
        try {
            JsonObject2 params = new JsonObject2();
            // The card payment endpoints use job_id with an underscore, unlike the job state
            // endpoints, which use jobid.
            params.put("job_id", job_id);
            params.put("amount", amount);

            post(ApiCommand.POST_REQUESTCARDPAYMENT.path, params, callback, tag);
        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * This returns the static field, so all DispatchApi instances send to the same base URL.
     */
    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Add Job Node
     * @param job_id job id
     * @param location location
     * @param index index
     * @param callback action result
     */
    public void addJobNode(long job_id,
                           Location location,
                           int index,
                           ResponseCallback callback) {
        try {
            JsonObject2 params = new JsonObject2();
            params.put("job_id", job_id);
            params.put("location", JsonMapper.toJsonObject(location));
            params.put("index", index);

            // This uses a literal path instead of an ApiCommand entry, so renaming the endpoint
            // means changing this string too.
            post("add-job-node", params, callback, null);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancel Card Payment
     * @param job_id job id
     * @param callback action result
     * @param tag custom tag
     */
    public void cancelCardPayment(long job_id,
                                  ResponseCallback callback,
                                  Object tag) {
        try {
            JsonObject2 params = new JsonObject2();
            params.put("job_id", job_id);

            post(ApiCommand.POST_CANCELCARDPAYMENT.path, params, callback, tag);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accept Offer
     * @param offertype offer type
     * @param offerid offer id
     * @param qts job queue timestamp
     * @param callback action result
     * @param tag custom tag
     */
    public void acceptOffer(int offertype,
                            long offerid,
                            long qts,
                            ResponseCallback callback,
                            Object tag) {
        try {
            JsonObject2 params = new JsonObject2();
            params.put("offertype", offertype);
            params.put("offerid", offerid);
            params.put("qts", qts);

            post(ApiCommand.POST_ACCEPTOFFER.path, params, callback, tag);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Assign Job
     * @param jobId job id
     * @param vehicleId vehicle Id
     * @param forcenow force now, sent as 1 / 0
     * @param callback action result
     * @param tag custom callback tag
     */
    public void assignJob(long jobId,
                          int vehicleId,
                          boolean forcenow,
                          ResponseCallback callback,
                          Object tag){
        try {
            JsonObject2 params = new JsonObject2();
            params.put("jobid", jobId);
            params.put("vehicleid", vehicleId);
            // forcenow is sent as an integer flag rather than a JSON boolean.
            params.put("forcenow", (forcenow) ? 1 : 0);

            post(ApiCommand.POST_ASSIGNJOB.path, params, callback, tag);
        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancel Job
     * @param jobId job id
     * @param qts job queue timestamp
     * @param callback action result
     * @param tag custom callback tag
     */
    public void cancelJob(long jobId,
                          int reason,
                          boolean force,
                          long qts,
                          ResponseCallback callback,
                          Object tag){
        try {
            JsonObject2 params = new JsonObject2();
            params.put("jobid", jobId);
            params.put("reason", reason);
            // force is sent as 1 / 0, like the other flags in this class.
            params.put("force", (force) ? 1 : 0);
            params.put("qts", qts);

            post(ApiCommand.POST_CANCELJOB.path, params, callback, tag);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Check Fare Quote
     * @param job job info
     * @param callback action result
     */
    public void checkFareQuote (Job job, ResponseCallback callback) {
        try {
            JsonObject2 params = new JsonObject2();
            params.put("job", job.toJsonObject());

            // This is a literal path, not an ApiCommand entry.
            post("check-fare-quote", params, callback, null);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decline Offer
     * @param offertype offer type
     * @param offerid offer id
     * @param callback action result
     * @param tag custom callback tag
     */
    public void declineOffer(int offertype,
                             long offerid,
                             ResponseCallback callback,
                             Object tag){
        try {
            JsonObject2 params = new JsonObject2();
            params.put("offertype", offertype);
            params.put("offerid", offerid);

            post(ApiCommand.POST_DECLINEOFFER.path, params, callback, tag);
        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get Account
     * @param id id
     * @param callback action result
     */
    public void getAccount(int id,
                           ResponseCallback callback){
        try {
            JsonObject2 params = new JsonObject2();
            params.put("id", id);

            get(ApiCommand.GET_ACCOUNT.path, params, callback, null);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get Available Vehicle Infos
     * @param cid cid
     * @param callback action result
     */
    public void getAvailableVehicleInfos(long cid,
                                         ResponseCallback callback){
        try {
            JsonObject2 params = new JsonObject2();
            params.put("cid", cid);

            get(ApiCommand.GET_AVAILABLEVEHICLEINFOS.path, params, callback, null);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get Bus Bookings
     * @param runid run id
     * @param qts job queue timestamp
     * @param callback action result
     * @param tag tag
     */
    public void getBusBookings(int runid,
                               long qts,
                               ResponseCallback callback,
                               Object tag){
        try {
            JsonObject2 params = new JsonObject2();
            params.put("runid", runid);
            params.put("ts", qts);
            get(ApiCommand.GET_BUSBOOKINGS.path, params, callback, tag);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get Bus Line
     * @param id line id
     * @param callback action result
     * @param tag custom callback tag
     */
    public void getBusLine(Integer id,
                           ResponseCallback callback,
                           Object tag){
        try {
            JsonObject2 params = new JsonObject2();
            params.put("id", id);
            get(ApiCommand.GET_BUSLINE.path, params, callback, tag);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get Bus Lines
     * @param callback action result
     * @param tag custom callback tag
     */
    public void getBusLines(ResponseCallback callback,
                            Object tag){
        // An empty parameter object is sent, since the endpoint takes no arguments here.
        JsonObject2 params = new JsonObject2();
        get(ApiCommand.GET_BUSLINES.path, params, callback, tag);
    }

    /**
     * Get Bus Runs
     * @param callback action result
     * @param tag custom callback tag
     */
    public void getBusRuns(ResponseCallback callback,
                           Object tag){
        try {
            JsonObject2 params = new JsonObject2();
            // The span is fixed to day. Callers cannot choose another range through this method.
            params.put("span", "day");
            get(ApiCommand.GET_BUSRUNS.path, params, callback, tag);
        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get Bus Timetable
     * @param id timetable id
     * @param callback action result
     * @param tag custon callback tag
     */
    public void getBusTimetable(int id,
                                ResponseCallback callback,
                                Object tag){
        try {
            JsonObject2 params = new JsonObject2();
            params.put("id", id);
            get(ApiCommand.GET_BUSTIMETABLE.path, params, callback, tag);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get Client Notify
     * @param notify_id notify id
     * @param qts job queue timestamp
     * @param callback action result
     */
    public void getClientNotify(long notify_id,
                                long qts,
                                ResponseCallback callback){
        try {
            JsonObject2 params = new JsonObject2();
            params.put("notify_id", notify_id);
            params.put("ts", qts);

            get(ApiCommand.GET_CLIENTNOTIFY.path, params, callback, null);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get Company Jobs
     * @param mask mask
     * @param flags flags
     * @param sts sts timestamp
     * @param uts uts timestamp
     * @param callback action result
     */
    public void getCompanyJobs(int mask,
                               int flags,
                               long sts,
                               long uts,
                               ResponseCallback callback){
        try {
            JsonObject2 params = new JsonObject2();
            params.put("mask", mask);
            params.put("flags", flags);
            params.put("sts", sts);
            params.put("uts", uts);

            get(ApiCommand.GET_COMPANYJOBS.path, params, callback, null);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get Company State
     * @param qts job queue timestamp
     * @param callback action result
     * @param tag custom callback tag
     */
    public void getCompanyState(long qts,
                                ResponseCallback callback,
                                Object tag){
        try {
            JsonObject2 params = new JsonObject2();
            params.put("ts", qts);
            get(ApiCommand.GET_COMPANYSTATE.path, params, callback, tag);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get Jobs
     * @param jobIds job id
     * @param callback action callback
     * @param tag custom callback tag
     */
    public void getJobs(ArrayList<Long> jobIds, ResponseCallback callback, Object tag) {
        try {
            JsonObject2 params = new JsonObject2();
            JsonArray2 jobs = new JsonArray2();
            // jobIds must not be null, because iterating a null list throws NullPointerException,
            // which is not caught here. An empty list sends an empty jobids array.
            for (Long jid : jobIds) {
                jobs.add(jid);
            }
            params.put("jobids", jobs);

            get(ApiCommand.GET_JOBS.path, params, callback, tag);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get Message
     * @param session chat settings
     * @param msgId message id
     * @param callback action result
     */
    public void getMessage(ChatSettings session,
                           int msgId,
                           ResponseCallback callback){
        try {
            // The digest covers the message id as four big-endian bytes from writeInt, followed by
            // the raw bytes of session.data, in that order. For msgId 5, the buffer starts 00 00
            // 00 05 and the session bytes follow. Changing the order or the width of the id
            // changes the digest.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos;
            dos = new DataOutputStream(baos);
            dos.writeInt(msgId);
            // session.data must not be null. Writing a null array throws NullPointerException, and
            // this method does not catch it.
            dos.write(session.data);

            // The stream is closed before toByteArray so every written byte is in baos when it is
            // compressed.
            dos.close();
            // The compressed bytes are Base64-encoded below so the digest can travel as a JSON
            // string next to msgid and sid.
            byte[] digest = Compression.codec.compress(baos.toByteArray());
            baos.close();

            JsonObject2 params = new JsonObject2();
            // msgid is sent in plain form as well as inside the digest.
            params.put("msgid", msgId);
            // The session id is sent next to the digest so both can be matched to the same session
            // data.
            params.put("sid", session.sid);
            params.put("digest", Base64Codec.encode(digest));

            get(ApiCommand.GET_MESSAGE.path, params, callback, null);

        } catch (JsonException e) {
            // Both catch blocks only print the trace. A failure while building the digest means no
            // request is sent and the callback is never called.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get Nodes
     * @param nodes nodes id
     * @param cats cats id
     * @param callback action result
     * @param tag custon callback tag
     */
    public void getNodes(ArrayList<Long> nodes,
                         ArrayList<Integer> cats,
                         ResponseCallback callback,
                         Object tag){
        try {
            JsonObject2 params = new JsonObject2();
            params.put("nodes", new JsonArray2(nodes));
            // cats is sent only when the list holds at least one entry. A null or empty list omits
            // the key, while nodes is always sent.
            if (cats != null && cats.size() > 0) {
                params.put("cats", new JsonArray2(cats));
            }
            get(ApiCommand.GET_NODES.path, params, callback, tag);

        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get Recent Vehicle Shifts
     * @param callback action result
     */
    public void getRecentVehicleShifts(ResponseCallback callback) {
        // No filter is sent, so the request carries an empty parameter object.
        JsonObject2 params = new JsonObject2();
        get(ApiCommand.GET_RECENTVEHICLESHIFTS.path, params, callback, null);
    }

}
