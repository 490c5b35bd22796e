package com.fenvevo.merchant.Network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import json.JsonObject2;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.jsonRpcUtilities.JsonRpcClient;
import com.fenvevo.merchant.jsonRpcUtilities.JsonRpcHttpClient;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.ui.Activities.LoginActivity;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;

/**
 * Singleton that queues rpcActions on one dispatcher thread and runs at most
 * MAX_CONCURRENT_REQUESTS of them at once on worker threads. Each response is delivered to its
 * listener on the handler's thread.
 */
public class rpcManager {
    private static final int MAX_CONCURRENT_REQUESTS = 2;

    private static rpcManager sInstance;

    /**
     * Field initialisers run before this body, so the queue, client and handler exist before the
     * thread starts.
     */
    protected rpcManager() {
        mThread.setName("RpcThread");
        mThread.start();
    }

    /**
     * Get the instance of the rpcManager
     *
     * @return instance of rpcManager
     */
    public static rpcManager Instance() {
        // The first call must come from the main thread, because the Handler field binds to the
        // looper of the constructing thread. An instance registered in CoreState is preferred over
        // a new one.
        if (sInstance == null) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalThreadStateException("Must be created from the main thread!");
            }

            sInstance = CoreState.Instance().get(rpcManager.class);

            if (sInstance == null) {
                sInstance = new rpcManager();
            }
        }
        return sInstance;
    }

    /**
     * Reflection failures are logged and return null. processEvent then drops the response and
     * never notifies its listener.
     */
    private static rpcEvent getEventForResponse(Class<? extends rpcEvent> eventClass,
                                                JsonObject2 jsonResponse) {
        try {
            return eventClass.getConstructor(JsonObject2.class).newInstance(jsonResponse);
        } catch (InvocationTargetException e) {
            Log.e("Failed to create event class: " + eventClass.getSimpleName() + ", response: "
                    + jsonResponse, e.getCause());
        } catch (NoSuchMethodException e) {
            Log.e("Failed to create event class: " + eventClass.getSimpleName() + ", response: "
                    + jsonResponse, e);
        } catch (InstantiationException e) {
            Log.e("Failed to create event class: " + eventClass.getSimpleName() + ", response: "
                    + jsonResponse, e);
        } catch (IllegalAccessException e) {
            Log.e("Failed to create event class: " + eventClass.getSimpleName() + ", response: "
                    + jsonResponse, e);
        }
        return null;
    }

    /**
     * Get RPC id (request id) for given action.
     *
     * @param action is rpcAction.
     * @return rpc id for action. If action does not have an id, new id is generated.
     */
    private static String getRpcIdForAction(rpcAction action) {
        // A new id is the first 8 characters of the device UUID, then '#', then a random UUID: 8 +
        // 1 + 36 = 45 characters. It is stored on the action, so posting the same action again
        // reuses it.
        String rpcId = action.getRpcId();
        if (TextUtils.isEmpty(rpcId)) {
            rpcId = CoreState.Instance().getUserPreferences().getDeviceUUID().toString()
                    .substring(0, 8)
                    + '#' + UUID.randomUUID().toString();
            action.setRpcId(rpcId);
        }
        return rpcId;
    }

    /**
     * Only "general" endpoint errors (case-insensitive) with code 1, 2 or 3 count. processEvent
     * clears the stored token for them.
     */
    private static boolean isAccessTokenInvalid(rpcEvent event) {
        JsonObject2 error = event.getErrorAsJson();
        int errorCode = event.getErrorCode();
        return "general".equalsIgnoreCase(
                jsonUtil.getString(error, "data.endpoint_name", null))
                && (errorCode == 1
                || errorCode == 2
                || errorCode == 3);
    }

    /**
     * Carries a finished call from a worker thread to the handler.
     */
    protected static final class RpcResponse {

        final Class<? extends rpcEvent> mEventClass;

        final JsonObject2 mJsonResponse;

        RpcResponse(Class<? extends rpcEvent> eventClass, JsonObject2 jsonResponse) {
            mEventClass = eventClass;
            mJsonResponse = jsonResponse;
        }
    }

    /**
     * Thread for rpcAction.
     */
    private final class RpcThread extends Thread {
        private final BlockingDeque<rpcAction> mQueue;
        JsonRpcClient mRpcClient;
        Semaphore mRpcRequestSemaphore;

        public RpcThread() {
            mQueue = new LinkedBlockingDeque<rpcAction>();
            mRpcClient = CoreState.Instance().get(JsonRpcHttpClient.class);
            mRpcRequestSemaphore = new Semaphore(MAX_CONCURRENT_REQUESTS);
        }

        private rpcAction getNextAction() throws InterruptedException {
            // take() blocks until an action is queued and never returns null.
            return mQueue.take();
        }


        @Override
        public final void run() {
            rpcAction action;
            for (;;) {
                try {
                    do {
                        action = getNextAction();
                    } while (action == null);
                } catch (InterruptedException e) {
                    // An interrupt from reset() ends the dispatcher. Actions still queued are
                    // dropped, and their listeners are never called.
                    return;
                }
                try {
                    // Blocks while MAX_CONCURRENT_REQUESTS calls are in flight. Each worker
                    // releases its permit after posting its response.
                    mRpcRequestSemaphore.acquire();
                } catch (InterruptedException e) {
                    // An interrupt from reset() while waiting for a permit also ends the
                    // dispatcher.
                    return;
                }
                final rpcAction currentAction = action;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The blocking call runs off both the dispatcher and the handler thread;
                        // its result is processed on the handler's thread.
                        final JsonObject2 response = mRpcClient.callObject(currentAction);
                        mHandler.obtainMessage(0, new RpcResponse(currentAction.getEventClass(),
                                response))
                                .sendToTarget();
                        mRpcRequestSemaphore.release();
                    }
                }).start();
            }
        }

        /**
         * With first, the action goes to the head and runs before everything already queued. If
         * queueing is interrupted, the listener registered in postAction is removed.
         */
        final void sendAction(rpcAction action, boolean first) {
            try {
                if (first) {
                    mQueue.addFirst(action);
                } else {
                    mQueue.put(action);
                }
            } catch (InterruptedException e) {
                mResponseListeners.remove(action.getRpcId());
            }
        }
    }




    private final RpcThread mThread = new RpcThread();
    /**
     * Keyed by rpc id. An entry lives from postAction until its response is processed or
     * clearResponseListeners runs.
     */
    protected final Map<String, Pair<rpcAction, Object>> mResponseListeners
            = new HashMap<String, Pair<rpcAction, Object>>();
    protected final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final RpcResponse response = (RpcResponse) msg.obj;
            processEvent(response.mEventClass, response.mJsonResponse);
        }
    };


    /*
     * Process the server's response: get the listener for the rpcAction based on its id
     * and notify it about the result.
     * Everything is received on the UI thread.
     */
    @SuppressWarnings("unchecked")
    private void processEvent(Class<? extends rpcEvent> eventClass, JsonObject2 jsonResponse) {
        // The listener is matched by the id echoed in the response and removed, so it is notified
        // at most once. An unknown id still goes through with a null listener.
        final String rpcId = jsonUtil.getString(jsonResponse, "id");

        final Pair<rpcAction, Object> pair = mResponseListeners.remove(rpcId);
        final Object listener = (pair == null) ? null : pair.second;

        final rpcEvent responseEvent = getEventForResponse(eventClass, jsonResponse);
        if (responseEvent == null) {
            return;
        }
        if (responseEvent.isError()) {
            // In the app, an invalid token opens the login screen and the listener is not
            // notified. In SDK mode the error still reaches the listener.
            if (isAccessTokenInvalid(responseEvent)) {
                CoreState.Instance().get(UserModel.class).clearAccessToken();
                if (!CoreState.isSDK()) {
                    LoginActivity.startForExpiredAccessToken(true);
                    return;
                }
            }
            Log.e("Event " + responseEvent.getClass().getSimpleName() + " - Reason: "
                    + responseEvent.getPrintableErrorMessage());
        }

        // Called for successes and errors alike; listener may be null.
        RpcEventProgressHelper.finish(listener, responseEvent);
    }

    /**
     * Stop the worker thread and drop the current instance.
     */
    public static void reset() {
        // Interrupting ends the dispatcher loop, but calls already on worker threads still post to
        // this instance's handler. The next Instance() fetches or builds a new manager.
        if (sInstance != null) {
            sInstance.mThread.interrupt();
        }
        sInstance = null;
    }

    /**
     * Remove all added response listeners.
     */
    public void clearResponseListeners() {
        mResponseListeners.clear();
    }

    /**
     * Send an asynchronous action to the server to process.
     *
     * @param action
     *            the rpcAction instance
     */
    public void postAction(rpcAction action) {
        postAction(action, false, null);
    }

    /**
     * Send an asynchronous action to the server to process.
     *
     * @param action
     *            the rpcAction instance
     * @param listener
     *            the response listener
     */
    public void postAction(rpcAction action, Object listener) {
        postAction(action, false, null, listener);
    }

    /**
     * Send an asynchronous action to the server to process.
     *
     * @param action
     *            the rpcAction instance
     * @param first
     *            if action has higher priority than other actions
     * @param forClient not used.
     */
    public void postAction(rpcAction action, boolean first, Object forClient) {
        // Without a listener the response is still processed and any error is logged.
        postAction(action, first, forClient, null);
    }

    /**
     * Send an asynchronous action to the server to process.
     *
     * @param action
     *            the rpcAction instance
     * @param first
     *            if action has higher priority than other actions
     * @param forClient
     *            not used.
     * @param listener
     *            the response listener
     */
    public void postAction(rpcAction action, boolean first, Object forClient,
                           Object listener) {
        final String id = getRpcIdForAction(action);
        // The listener is registered before queueing, so it is in place whenever the response
        // arrives. Posting under an existing id replaces that id's listener.
        mResponseListeners.put(id, new Pair<rpcAction, Object>(action, listener));
        mThread.sendAction(action, first);
    }

}
