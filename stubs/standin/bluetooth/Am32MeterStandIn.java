package standin.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for an Autometrics AM32 taximeter on the far end of the serial link the app opens. It
 * talks in CRLF lines: it answers "REG READ U8 K" with "= OK <state code>" (0 free, 1 hired) and
 * any other command with "= OK", each followed by the "&gt;" prompt. hire() and vacate() are the
 * driver's hand on the meter: they report "! time distance SERVICE STATE ..." and
 * "! time distance SERVICE AMOUNT ..." events (passengers, trip count, fare).
 */
public class Am32MeterStandIn {
    private final OutputStream toApp;
    private int state;
    private int distance = 1200;
    private int tripCount;

    public Am32MeterStandIn(final InputStream fromApp, OutputStream toApp) {
        this.toApp = toApp;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder line = new StringBuilder();
                try {
                    int b;
                    while ((b = fromApp.read()) >= 0) {
                        if (b == '\r') continue;
                        if (b != '\n') {
                            line.append((char) b);
                            continue;
                        }
                        answer(line.toString().trim());
                        line.setLength(0);
                    }
                } catch (IOException ignored) {
                    // the link closed
                }
            }
        }, "am32-stand-in");
        t.setDaemon(true);
        t.start();
    }

    synchronized void answer(String command) throws IOException {
        send(command.equals("REG READ U8 K") ? "= OK " + state : "= OK");
        send(">");
    }

    synchronized void send(String line) throws IOException {
        toApp.write((line + "\r\n").getBytes("US-ASCII"));
        toApp.flush();
    }

    /** The meter is hired and counts a trip of the given distance and fare. */
    public synchronized void hire(int passengers, int addedDistance, int fare) throws IOException {
        state = 1;
        tripCount++;
        send("! " + System.currentTimeMillis() + " " + distance + " SERVICE STATE HIRED");
        send("! " + System.currentTimeMillis() + " " + distance + " SERVICE AMOUNT " + passengers + " - " + tripCount + " - " + 0 + " -");
        distance += addedDistance;
        send("! " + System.currentTimeMillis() + " " + distance + " SERVICE AMOUNT " + passengers + " - " + tripCount + " - " + fare + " -");
    }

    /** The meter goes free; the trip ends with the given fare. */
    public synchronized void vacate(int passengers, int fare) throws IOException {
        state = 0;
        send("! " + System.currentTimeMillis() + " " + distance + " SERVICE STATE FREE");
        send("! " + System.currentTimeMillis() + " " + distance + " SERVICE AMOUNT " + passengers + " - " + tripCount + " - " + fare + " -");
    }
}
