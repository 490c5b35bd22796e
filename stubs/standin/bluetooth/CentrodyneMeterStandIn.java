package standin.bluetooth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for a Centrodyne S600 taximeter on the far end of the serial link the app opens. It
 * reads the app's frames (STX, type, length, payload, XOR of the bytes before it, ETX) and
 * answers them as the meter would: status and trip requests with a meter broadcast (state,
 * fare, distance, waiting, trip count, 16-bit big-endian), statistics with the unit code (1: km),
 * meter info with its name; GO_HIRED / GO_VACANT / GO_TIME_OFF change the state and broadcast.
 * hire() and vacate() are the driver's hand on the meter's own keys.
 */
public class CentrodyneMeterStandIn {
    private final OutputStream toApp;
    private int state;
    private int fare;
    private int distance;
    private int waiting;
    private int tripCount;

    public CentrodyneMeterStandIn(final InputStream fromApp, OutputStream toApp) {
        this.toApp = toApp;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int b;
                    while ((b = fromApp.read()) >= 0) {
                        if (b != 2) continue;
                        int type = fromApp.read();
                        int length = fromApp.read();
                        byte[] payload = new byte[Math.max(0, length)];
                        for (int i = 0; i < payload.length; i++) payload[i] = (byte) fromApp.read();
                        int sum = fromApp.read();
                        int etx = fromApp.read();
                        int expected = 2 ^ type ^ length;
                        for (byte p : payload) expected ^= p;
                        if (etx == 3 && (byte) sum == (byte) expected) answer(type);
                    }
                } catch (IOException ignored) {
                    // the link closed
                }
            }
        }, "centrodyne-stand-in");
        t.setDaemon(true);
        t.start();
    }

    synchronized void answer(int type) throws IOException {
        switch (type) {
            case 0x10:
            case 0x11:
                broadcast();
                break;
            case 0x12:
                send(0x41, "S600 stand-in".getBytes("US-ASCII"));
                break;
            case 0x13:
                send(0x42, new byte[]{1});
                break;
            case 0x20:
                state = 0;
                broadcast();
                break;
            case 0x21:
                startHire();
                broadcast();
                break;
            case 0x22:
                state = 2;
                broadcast();
                break;
            default:
                break;
        }
    }

    void startHire() {
        if (state != 1) tripCount++;
        state = 1;
    }

    /** The driver turns the meter to hired with the given fare (cents/10), distance and waiting. */
    public synchronized void hire(int fare, int distance, int waiting) throws IOException {
        startHire();
        this.fare = fare;
        this.distance = distance;
        this.waiting = waiting;
        broadcast();
    }

    /** The driver ends the hire on the meter. */
    public synchronized void vacate() throws IOException {
        state = 0;
        broadcast();
    }

    void broadcast() throws IOException {
        send(0x40, new byte[]{(byte) state, (byte) (fare >> 8), (byte) fare, (byte) (distance >> 8), (byte) distance,
                (byte) (waiting >> 8), (byte) waiting, (byte) (tripCount >> 8), (byte) tripCount});
    }

    void send(int type, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(2);
        frame.write(type);
        frame.write(payload.length);
        frame.write(payload, 0, payload.length);
        int sum = 0;
        for (byte b : frame.toByteArray()) sum ^= b;
        frame.write(sum);
        frame.write(3);
        toApp.write(frame.toByteArray());
        toApp.flush();
    }
}
