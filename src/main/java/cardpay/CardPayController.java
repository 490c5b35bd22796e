/*
 * Keeps per-job card payment data (request, receipt, state and token) built from DispatchApi
 * responses, and tells registered listeners about changes. loadState, refreshState, cancelPayment
 * and resetState send calls tagged with the job id as a Long. onResponse recovers that id and
 * passes the reply to handleResponse, which parses the "cps", "request", "receipt" and "token"
 * fields into the job's entry. State, request and receipt changes are posted through the Handler
 * as events 2, 1 and 3. Errors from requesting a payment are reported at once through
 * notifyCommand.
 */
package cardpay;

import android.os.Handler;

import com.cyridor.common.cardpay.CardPayReceipt;
import com.cyridor.common.cardpay.CardPayRequest;
import com.cyridor.common.cardpay.CardPayState;

import java.util.ArrayList;
import java.util.HashMap;

import json.JsonObject2;
import net.ApiContext;
import net.ResponseCallback;
import commands.ApiCommand;
import util.JsonMapper;
import server.api.DispatchApi;

public class CardPayController implements ResponseCallback {

    DispatchApi client;

    /**
     * Keyed by job id. Entries are created on first lookup and are never removed in this class.
     */
    final HashMap<Long, JobCardPayData> jobData = new HashMap<>();

    public class JobCardPayData {
        CardPayRequest request;
        CardPayReceipt receipt;
        CardPayState state;
        String token = "";
    }

    /**
     * addListener keeps out duplicates, so each listener is called at most once per event.
     */
    private ArrayList<Listener> listeners = new ArrayList<>();

    public interface Listener {
        void onEvent(int event, long job_id, Object data);
    }

    Handler handler;

    public CardPayController(ApiContext apiContext) {
        client = new DispatchApi(apiContext);
        // The no-argument Handler binds to the constructing thread's Looper, so the controller
        // must be built on a thread that has one; posted events run on that thread.
        handler = new Handler();
    }

    /**
     * Creates and stores an empty entry on first access, so the getters never see a null entry;
     * even querying an unknown job adds one.
     */
    private JobCardPayData jobDataFor(long job_id) {
        synchronized (this.jobData) {
            JobCardPayData jd = this.jobData.get(job_id);
            if (jd == null) {
                jd = new JobCardPayData();
                this.jobData.put(job_id, jd);
            }
            return jd;
        }
    }

    /**
     * Accepts a state only when none is held or its timestamp is strictly newer. For example, with
     * 1000 held, an incoming 1000 is dropped, while 1001 is stored and event 2 is posted.
     */
    private void updateState(CardPayState state) {
        JobCardPayData jd = jobDataFor(state.job_id);
        if (jd.state == null || jd.state.timestamp < state.timestamp) {
            jd.state = state;
            // state update event
            handler.post(new PostedEvent(2, state.job_id, null));
        }
    }

    private void handleResponse(long job_id, JsonObject2 response) {
        JobCardPayData jd = jobDataFor(job_id);
        JsonObject2 v_state = response.optJsonObject("cps");
        if (v_state != null) {
            CardPayState state = JsonMapper.fromJson(v_state, CardPayState.class);
            updateState(state);
        }
        JsonObject2 v_cpr = response.optJsonObject("request");
        if (v_cpr != null) {
            jd.request = JsonMapper.fromJson(v_cpr, CardPayRequest.class);
            // request update event
            handler.post(new PostedEvent(1, job_id, null));
        }
        JsonObject2 v_receipt = response.optJsonObject("receipt");
        if (v_receipt != null) {
            jd.receipt = JsonMapper.fromJson(v_receipt, CardPayReceipt.class);
            // receipt update event
            handler.post(new PostedEvent(3, job_id, null));
        }
        // A "cps" object is parsed a second time here; its timestamp equals the one just stored,
        // so the later updateState call drops it. Without "cps", a known receipt (from this or an
        // earlier response) yields a status 8 state stamped with the current time, which normally
        // outranks the stored one.
        CardPayState state = null;
        if (v_state != null) {
            state = JsonMapper.fromJson(v_state, CardPayState.class);
        } else if (jd.receipt != null) {
            state = new CardPayState();
            state.client_id = jd.receipt.client_id;
            // receipt.company_details must be non-null, or this line throws.
            state.company_id = jd.receipt.company_details.id;
            state.driver_id = jd.receipt.driver_id;
            state.job_id = jd.receipt.job_id;
            state.status = 8;
            state.timestamp = System.currentTimeMillis();
        }
        String token = response.optString("token", null);
        if (token != null) {
            jd.token = token;
        }
        // The receipt's token is used only while no token has been set from a response.
        if (jd.token == null || jd.token.isEmpty()) {
            if (jd.receipt != null) {
                jd.token = jd.receipt.token;
            }
        }
        if (state != null) {
            updateState(state);
        }
    }

    /**
     * Queries unconditionally. The Long tag is what lets onResponse recover the job id.
     */
    public void loadState(long job_id) {
        client.getCardPayState(job_id, this, new Long(job_id));
    }

    public void cancelPayment(long job_id) {
        client.cancelCardPayment(job_id, this, new Long(job_id));
    }

    public CardPayReceipt getReceipt(long job_id) {
        JobCardPayData jd = jobDataFor(job_id);
        return jd.receipt;
    }

    public CardPayState getState(long job_id) {
        JobCardPayData jd = jobDataFor(job_id);
        return jd.state;
    }

    public String getToken(long job_id) {
        JobCardPayData jd = jobDataFor(job_id);
        return jd.token;
    }

    @Override
    public int onError(String operation, Object tag, int error) {
        // Only POST_REQUESTCARDPAYMENT errors reach listeners; every error is returned unchanged.
        switch (ApiCommand.fromName(operation)) {
            case POST_REQUESTCARDPAYMENT: {
                error = this.notifyCommand(tag, error);
            }
            break;
        }
        return error;
    }

    public int notifyCommand(Object tag, int error) {
        // the low 16 bits carry the command error code
        int command_error = 0xffff & error;
        switch (command_error) {
            case 1: {
                this.notifyListeners(1012, (Long) tag, tag);
            }
            break;
            case 32: {
                this.notifyListeners(1011, (Long) tag, tag);
            }
            break;
            default: {
                this.notifyListeners(101, error, tag);
            }
        }
        return error;
    }

    /**
     * Runs listeners synchronously on the caller's thread. A listener must not add or remove
     * listeners inside onEvent, since the list is iterated directly.
     */
    public void notifyListeners(int event, long param, Object tag) {
        for (Listener l : this.listeners) {
            l.onEvent(event, param, tag);
        }
    }

    /**
     * For example, a local timestamp of 5000 and a last_timestamp of 4000 skips the query; a
     * last_timestamp of 0 or no local state always queries.
     */
    public void refreshState(long job_id, long last_timestamp) {
        JobCardPayData jd = jobDataFor(job_id);
        if (jd.state != null && last_timestamp != 0) {
            // if the state we have locally has a more recent timestamp than the timestamp requested, then don't query server
            if (jd.state.timestamp > last_timestamp) {
                return;
            }
        }
        client.getCardPayState(job_id, this, new Long(job_id));
    }

    /**
     * Sends the payment request, then replaces the local state with a status 0 state. This
     * bypasses updateState's timestamp check and posts event 2.
     */
    public void resetState(long job_id, long last_timestamp) {
        client.requestCardPayment(job_id, last_timestamp, this, new Long(job_id));
        JobCardPayData jd = jobDataFor(job_id);
        CardPayState state = new CardPayState();
        state.job_id = job_id;
        state.status = 0;
        jd.state = state;
        // state update event
        handler.post(new PostedEvent(2, job_id, null));
    }

    public void addListener(Listener l) {
        if (this.listeners.contains(l) == false) {
            this.listeners.add(l);
        }
    }

    public void removeListener(Listener l) {
        this.listeners.remove(l);
    }

    @Override
    public void onResponse(String operation, Object tag, JsonObject2 response) {
        // Defaults to 0 when the tag is not a Long.
        long job_id = 0;
        if (tag instanceof Long) {
            job_id = ((Long) tag).longValue();
        }
        // Replies to any other operation are ignored.
        switch (ApiCommand.fromName(operation)) {
            case GET_CARDPAYSTATE:
            case POST_REQUESTCARDPAYMENT:
            case POST_CANCELCARDPAYMENT: {
                this.handleResponse(job_id, response);
            }
            break;
        }
    }

    /**
     * Defers notifyListeners to the handler's thread. Every post in this class passes null data.
     */
    public class PostedEvent implements Runnable {
        final int event;
        final long job_id;
        final Object data;

        PostedEvent(int event, long job_id, Object data) {
            this.event = event;
            this.job_id = job_id;
            this.data = data;
        }

        @Override
        public void run() {
            notifyListeners(event, job_id, data);
        }
    }
}
