/*
 * Turns reader connection-state transitions during an update into analytics events. onStateChanged
 * compares the previous and new ConnectionState and their Timing link, and sends at most one event
 * per transition. It sends Started when an Interval link appears and StartedReboot on entering
 * Delay. It sends Failed on entering Sample or on losing the connection mid-update. When Delay
 * ends, it sends Finished for Running or Failed for Paused. Started renews the session ID and
 * records startTime, which later events subtract to get elapsed seconds.
 */
package cardreader.update;

import android.content.Context;
import android.os.PowerManager;

import analytics.dispatch.EventRecord;
import analytics.dispatch.EventTracker2;
import app.connection.ConnectionState;
import app.connection.Timing;
import app.sdk.info.BluetoothConfig;
import update.UpdateError;
import kotlin.NoWhenBranchMatchedException;
import json.JsonObject2;
import connection.ConnectionTypes;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class ReaderStateReporter implements ReaderStateListener {

    private final EventTracker2 analytics;
    private final Context context;
    private final card.reader.ReaderStateListener reader;
    /**
     * The update session ID that every event carries until the next Started renews it.
     */
    private final Session session;
    /**
     * Null when the context gives no PowerManager; isPowerSaveMode then returns false.
     */
    private final PowerManager powerManager;
    /**
     * Set from the Interval link's getDurationMillis on Started. Later elapsed-time values are
     * computed from it.
     */
    private long startTime;

    public ReaderStateReporter(EventTracker2 analytics, Context context, card.reader.ReaderStateListener reader) {
        this.analytics = analytics;
        this.context = context;
        this.reader = reader;
        this.session = new Session();
        Object systemService = context.getSystemService(Context.POWER_SERVICE);
        this.powerManager = systemService instanceof PowerManager ? (PowerManager) systemService : null;
    }

    /**
     * Builds the JSON payload. The reader fields and the SDK version are always written. reason,
     * progress, elapsedTime and isLowPowerModeEnabled are added only when non-null, and
     * readerConnectionType only when the lookup returns one.
     */
    private final void sendUpdateEvent(String type,
                                       card.reader.CardReaderInfo info,
                                       String reason,
                                       Double progress,
                                       Long elapsedTime,
                                       Boolean isLowPowerModeEnabled) {
        JsonObject2 json = new JsonObject2();
        json.put("updateSessionId", session.getSessionId());
        json.put("readerType", info.getModel().getTag(info.getCapabilities()));
        json.put("serialNumber", info.getSerial());
        json.put("softwareVersion", info.getSoftware().getSoftwareVersionName());
        json.put("firmwareVersion", info.getSoftware().getFirmwareVersion());
        json.put("bluetoothVersion", info.getSoftware().getBluetoothVersion());
        json.put("sdkVersionV2", "2.16.2");
        if (reason != null) {
            json.put("reason", reason);
        }

        if (progress != null) {
            json.putDouble("progress", progress.doubleValue());
        }
        if (elapsedTime != null) {
            json.putLong("elapsedTime", elapsedTime.longValue());
        }

        if (isLowPowerModeEnabled != null) {
            json.putBoolean("isLowPowerModeEnabled", isLowPowerModeEnabled);
        }
        String readerConnectionType = ConnectionTypes.getConnectionType(this.reader);
        if (readerConnectionType != null) {
            json.put("readerConnectionType", readerConnectionType);
        }

        this.analytics.track(new EventRecord("CardReader", "Update", "Background", type, json));
    }

    // Replaces every argument whose bit is set in defaults with null.
    public static void sendUpdateEventWithDefaults(ReaderStateReporter receiver, String action, card.reader.CardReaderInfo info, String error, Double progress, Long elapsed, Boolean powerSave, int defaults, Object marker) {
        // Bits 4, 8, 16 and 32 null reason, progress, elapsedTime and isLowPowerModeEnabled. For
        // example, 60 = 4+8+16+32 drops all four, 24 = 8+16 keeps reason and the power-save flag,
        // and 4 drops only the reason.
        receiver.sendUpdateEvent(
                action,
                info,
                (defaults & 4) != 0 ? null : error,
                (defaults & 8) != 0 ? null : progress,
                (defaults & 16) != 0 ? null : elapsed,
                (defaults & 32) != 0 ? null : powerSave
        );
    }

    private final boolean isPowerSaveMode() {
        PowerManager manager = this.powerManager;
        return manager != null ? manager.isPowerSaveMode() : false;
    }

    private final String describeError(UpdateError error) {
        String errorName;
        // Only the listed constants are mapped. Any other constant throws
        // NoWhenBranchMatchedException, and a null error throws NullPointerException from the
        // switch.
        switch (error) {
            case EmptyDescriptor:
                errorName = "EmptyDescriptor";
                break;
            case EmptyResponse:
                errorName = "EmptyResponse";
                break;
            case BackendError:
                errorName = "BackendError";
                break;
            case EmptyContext:
                errorName = "EmptyContext";
                break;
            case EmptyPayload:
                errorName = "EmptyPayload";
                break;
            case EmptyCommands:
                errorName = "EmptyCommands";
                break;
            case UnsupportedConversation:
                errorName = "UnsupportedConversation";
                break;
            case NetworkError:
                errorName = "NetworkError";
                break;
            case AuthRequired:
                errorName = "AuthRequired";
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return errorName;
    }

    @Override
    public void onStateChanged(ConnectionState previousConnection, ConnectionState newConnection) {
        // The branches below cast previousConnection to Connected, so each one checks wasConnected
        // first.
        boolean wasConnected = previousConnection instanceof ConnectionState.Connected;

        // Started fires when the new link is Interval and the previous state was disconnected or
        // had a Paused, Running or Sample link. Going from Interval or Delay into Interval does
        // not restart the session.
        if ((!wasConnected
                || ((ConnectionState.Connected) previousConnection).getLink() instanceof Timing.Paused
                || ((ConnectionState.Connected) previousConnection).getLink() instanceof Timing.Running
                || ((ConnectionState.Connected) previousConnection).getLink() instanceof Timing.Sample)
                && newConnection instanceof ConnectionState.Connected
                && ((ConnectionState.Connected) newConnection).getLink() instanceof Timing.Interval) {

            // The ID is renewed first, so the Started event already carries the new session ID.
            session.renewSessionId();
            startTime = ((Timing.Interval) ((ConnectionState.Connected) newConnection).getLink()).getDurationMillis();
            // Mask 60 sends no reason, progress, elapsed time or power-save flag.
            sendUpdateEventWithDefaults(this, "Started", newConnection.getConfig(), null, null, null, null, 60, null);
            return;
        }

        if (wasConnected) {
            ConnectionState.Connected previous = (ConnectionState.Connected) previousConnection;
            // Entering Delay from any other connected link sends StartedReboot with progress 100
            // and the power-save flag. Mask 4 drops only the reason.
            if (!(previous.getLink() instanceof Timing.Delay) && newConnection instanceof ConnectionState.Connected) {
                ConnectionState.Connected current = (ConnectionState.Connected) newConnection;
                if (current.getLink() instanceof Timing.Delay) {
                    Long elapsedTime = null;
                    if (previous.getLink() instanceof Timing.Interval) {
                        long delayMillis = ((Timing.Delay) current.getLink()).getDelayMillis();
                        // Example: delayMillis 95000 and startTime 5000 give toSeconds(90000) =
                        // 90. toSeconds truncates, so 90999 also gives 90. Elapsed time is only
                        // set when the previous link was Interval.
                        elapsedTime = Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(delayMillis - startTime));
                    }

                    sendUpdateEventWithDefaults(this, "StartedReboot", newConnection.getConfig(), null, Double.valueOf(100.0d), elapsedTime, isPowerSaveMode(), 4, null);
                    return;
                }
            }
        }

        if (wasConnected) {
            ConnectionState.Connected previous = (ConnectionState.Connected) previousConnection;
            // Entering Sample from any other connected link sends Failed, with the name of the
            // Sample's error as the reason.
            if (!(previous.getLink() instanceof Timing.Sample) && newConnection instanceof ConnectionState.Connected) {
                ConnectionState.Connected current = (ConnectionState.Connected) newConnection;
                if (current.getLink() instanceof Timing.Sample) {
                    Double progress;
                    Long elapsedTime;
                    if (previous.getLink() instanceof Timing.Interval) {
                        // Progress is the previous Interval's ratio. From any other link, both
                        // progress and elapsed time stay null.
                        progress = ((Timing.Interval) previous.getLink()).getRatio();
                        long timestampMillis = ((Timing.Sample) current.getLink()).getTimestampMillis();
                        elapsedTime = Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(timestampMillis - startTime));
                    } else {
                        progress = null;
                        elapsedTime = null;
                    }

                    sendUpdateEvent(
                            "Failed",
                            newConnection.getConfig(),
                            describeError(((Timing.Sample) current.getLink()).getSample()),
                            progress,
                            elapsedTime,
                            isPowerSaveMode()
                    );
                    return;
                }
            }
        }

        if (wasConnected) {
            ConnectionState.Connected previous = (ConnectionState.Connected) previousConnection;
            // Losing the connection while in Interval, Delay or Sample sends Failed with reason
            // Disconnected.
            if ((previous.getLink() instanceof Timing.Interval
                    || previous.getLink() instanceof Timing.Delay
                    || previous.getLink() instanceof Timing.Sample)
                    && !(newConnection instanceof ConnectionState.Connected)) {
                Double progress;
                Long elapsedTime;
                if (previous.getLink() instanceof Timing.Interval) {
                    progress = ((Timing.Interval) previous.getLink()).getRatio();
                    // Elapsed time here uses the current clock reading, because only Connected
                    // states expose a link to take a time from.
                    long nowMillis = BluetoothConfig.Companion.clock().nowMillis();
                    elapsedTime = Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(nowMillis - startTime));
                } else {
                    progress = null;
                    elapsedTime = null;
                }
                sendUpdateEvent("Failed", newConnection.getConfig(), "Disconnected", progress, elapsedTime, isPowerSaveMode());
                return;
            }
        }


        // Leaving Delay for Paused sends Failed with reason Unknown and the power-save flag; mask
        // 24 drops progress and elapsed time. Leaving Delay for Running sends Finished with no
        // optional fields. Any other new link sends nothing.
        if (wasConnected && ((ConnectionState.Connected) previousConnection).getLink() instanceof Timing.Delay &&
                newConnection instanceof ConnectionState.Connected) {
            if (((ConnectionState.Connected) newConnection).getLink() instanceof Timing.Paused) {
                sendUpdateEventWithDefaults(this, "Failed", newConnection.getConfig(), "Unknown", null, null, isPowerSaveMode(), 24, null);
            }

            if (((ConnectionState.Connected) newConnection).getLink() instanceof Timing.Running) {
                sendUpdateEventWithDefaults(this, "Finished", newConnection.getConfig(), null, null, null, null, 60, null);
            }
        }

    }

    /**
     * Holds the current update session ID. Reads and renewals synchronize on the instance, so an
     * ID renewed on one thread is seen by getSessionId on another.
     */
    public static final class Session {
        /**
         * Starts with a random ID, so events sent before the first Started still carry one.
         */
        public UUID sessionId = UUID.randomUUID();

        public final String getSessionId() {
            String uuidStr;
            synchronized (this) {
                uuidStr = this.sessionId.toString();
            }

            return uuidStr;
        }

        public final void renewSessionId() {
            synchronized (this) {
                this.sessionId = UUID.randomUUID();
            }

        }
    }

}
