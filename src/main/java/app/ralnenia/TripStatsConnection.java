/*
 * Connects to a meter over a Bluetooth line link built on BtConnection. Outgoing messages are
 * parsed into commands and fed through a MeterCommandQueue, whose pollNext picks what gets
 * written. Incoming CRLF-terminated lines are parsed by that same queue. Each parsed response,
 * like each stats request on the local broadcast bus, triggers a trip stats broadcast. The
 * receiver is registered in the constructor and must be removed with unregister.
 */
package app.ralnenia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.command.Command;
import app.protocol.ServiceState;

import bluetooth3.FrameUtils;

import com.cyridor.taximeterconnection.quanetro.meterconnection.bt.BtConnection;
import com.cyridor.taximeterconnection.quanetro.meterconnection.bt.am32.api.ServiceData;
import com.cyridor.taximeterconnection.quanetro.meterconnection.bt.am32.util.TravelMetrics;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.renvatec.Response;

/**
 * Responsible for issuing commands to the QuaneTro device
 */
public final class TripStatsConnection extends BtConnection<Response> {

    private static final String[] requestActions = new String[] {
            "am32.service.meta.tripstats.req"
    };

    /**
     * Built once for the class and shared by every instance's receiver registration.
     */
    private static final IntentFilter requestFilter = new IntentFilter();
    static {
        for (String action : requestActions) {
            requestFilter.addAction(action);
        }
    }

    private final MeterCommandQueue session = new MeterCommandQueue();

    private final BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            }
            if (action.equals("am32.service.meta.tripstats.req")) {
                sendTripStats(context);
            }
        }
    };

    private void sendTripStats(Context context) {
        ServiceState state = session.getServiceState();

        // Built before the reset below, so this broadcast still carries a finished trip's values.
        Intent statsData = new Intent("am32.service.meta.tripstats")
                .putExtra("am32.data.ServiceData", new ServiceData(
                        session.getPassengers(), session.getTripCount(), session.getFare()))
                .putExtra("am32.data.TravelMetrics", new TravelMetrics(
                        session.getTravelDistance(), session.getTravelTime()))
                .putExtra("am32.data.ServiceState", state);

        // The wipe extra is added whenever a completed trip exists, even when the meter is not
        // free and resetIfFree keeps the trip.
        if (session.hasTrip()) {
            session.resetIfFree();
            statsData.putExtra("am32.data.meta.wipe", 1337);
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(statsData);
    }

    public TripStatsConnection(Context context, InputStream in, OutputStream out) {
        super(context, in, out);
        LocalBroadcastManager.getInstance(context).registerReceiver(requestReceiver, requestFilter);
    }

    @Override
    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(requestReceiver);
    }

    @Override
    protected byte[] getLineTerminator() {
        return new byte[]{'\r', '\n'};
    }

    @Override
    protected boolean isFrameComplete(List<Byte> frame) {
        return true;
    }

    @Override
    protected void handleFrame(List<Byte> frame) {

        byte[] content = FrameUtils.toByteArray(frame);


        // Decoded with the platform default charset; a null result is dropped without a broadcast.
        Response response = session.parseResponse(new String(content));


        if (response != null) {
            handleMessage(response);
        }
    }

    @Override
    protected Runnable createWriterLoop() {
        return new Runnable() {
            @Override
            public void run() {
                while (running) {
                    // When nothing new is queued the loop still polls the session, so the later
                    // commands of a batch keep going out, one per pass.
                    byte[] message = outgoing.poll();
                    Command command;
                    if (message == null) {
                        command = null;
                    } else {
                        // A message that does not parse into a command is discarded, and that pass
                        // only advances the queue.
                        command = Command.parse(new String(message));

                    }
                    Command toSend;
                    if (command == null) {
                        toSend = session.pollNext();
                    } else {
                        toSend = session.pushAndPoll(command);
                    }

                    if (toSend != null) {
                        // Each command is sent as its text followed by CRLF, the same terminator
                        // used for incoming lines.
                        String out = toSend.toString() + "\r\n";

                        write(out.getBytes());
                    }
                }
            }
        };
    }

    protected void handleMessage(Response response) {

        Context ctx = contextRef.get();

        // Skips the broadcast once the context is no longer available.
        if (ctx != null) {
            sendTripStats(ctx);
        }
    }
}
