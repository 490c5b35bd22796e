package app.jobs;

import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.data.permit.PermitsResponse;

import java.util.concurrent.CopyOnWriteArrayList;

import commands.UserRequests;
import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;
import net.ResponseCallback;
import server.api.UserApi;

/**
 * The driver's permits: loads them from the dispatch server ("permits"), tells whether any is
 * critical (expired) or a warning (expiring), and submits an uploaded document as a permit
 * ("permit").
 */
public class PermitUploader {
    public enum Event { UPDATED_STATE }

    public enum State { UNAVAILABLE, AVAILABLE }

    public interface Listener {
        void onEvent(Event event, Object args);
    }

    public interface SubmitListener {
        void onSubmitted();

        void onFailed();
    }

    public class Status {
        State state = State.UNAVAILABLE;
        int critical = 0;
        int warning = 0;

        public State getState() {
            return state;
        }
    }

    private final UserApi api;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private Status status = new Status();

    public PermitUploader(DriverApp app) {
        api = new UserApi(app.getNetworkManager());
    }

    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public Status getStatus() {
        return status;
    }

    public boolean hasCritical() {
        return status.critical > 0;
    }

    public boolean hasWarning() {
        return status.warning > 0;
    }

    /** The login reply named the driver's permits: their states are loaded. */
    public void setPermits(PermitsResponse permits) {
        refresh();
    }

    /** Loads the permits; each with "status" 2 counts as critical, 1 as a warning. */
    public void refresh() {
        api.getPermits(new ResponseCallback() {
            @Override
            public int onError(String requestName, Object tag, int statusCode) {
                return statusCode;
            }

            @Override
            public void onResponse(String requestName, Object tag, JsonObject2 response) {
                Status next = new Status();
                JsonArray2 permits = response != null ? response.optArray("permits") : null;
                if (permits != null) {
                    next.state = State.AVAILABLE;
                    for (int i = 0; i < permits.length(); i++) {
                        JsonObject2 permit = permits.optJsonObject(i);
                        int permitStatus = permit != null ? permit.optInt("status", 0) : 0;
                        if (permitStatus == 2) next.critical++;
                        else if (permitStatus == 1) next.warning++;
                    }
                }
                status = next;
                for (Listener listener : listeners) {
                    listener.onEvent(Event.UPDATED_STATE, null);
                }
            }
        }, null);
    }

    public void submitPermit(String documentId, int usageId, Long expiryMillis, final SubmitListener listener) {
        JsonObject2 params = new JsonObject2();
        try {
            params.put("document_id", documentId);
            params.put("usage_id", usageId);
            if (expiryMillis != null) {
                params.put("expires", expiryMillis);
            }
        } catch (JsonException e) {
            listener.onFailed();
            return;
        }
        api.post(UserRequests.POST_PERMIT.path, params, new ResponseCallback() {
            @Override
            public void onResponse(String requestName, Object tag, JsonObject2 response) {
                listener.onSubmitted();
                refresh();
            }

            @Override
            public int onError(String requestName, Object tag, int statusCode) {
                listener.onFailed();
                return statusCode;
            }
        }, null);
    }
}
