package standin.bluetooth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for a Bluetooth receipt printer (ESC/POS or Star): on the far end of the serial link
 * the app opens, it takes every byte sent and keeps them, as a printer would print them.
 */
public class ReceiptPrinterStandIn {
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public ReceiptPrinterStandIn(final InputStream fromApp) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[4096];
                try {
                    int n;
                    while ((n = fromApp.read(buf)) >= 0) {
                        synchronized (received) {
                            received.write(buf, 0, n);
                            received.notifyAll();
                        }
                    }
                } catch (IOException ignored) {
                    // the link closed
                }
            }
        }, "receipt-printer-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** The bytes taken so far, after waiting up to timeoutMs for at least minBytes. */
    public byte[] received(int minBytes, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (received.size() < minBytes && System.currentTimeMillis() < end) {
                received.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return received.toByteArray();
        }
    }
}
