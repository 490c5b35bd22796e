package standin.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for an ELM327-type OBD dongle on the far end of the serial link the app opens. It reads
 * the app's commands (text ending in CR), answers AT set-up commands with OK, "AT DPN" with the
 * protocol number it was given ("A" + digit: automatic), and anything else with "?", each answer
 * ending with the '>' prompt.
 */
public class ObdDongleStandIn {
    private final OutputStream toApp;
    private final int protocol;

    public ObdDongleStandIn(final InputStream fromApp, OutputStream toApp, int protocol) {
        this.toApp = toApp;
        this.protocol = protocol;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder line = new StringBuilder();
                try {
                    int b;
                    while ((b = fromApp.read()) >= 0) {
                        if (b != '\r') {
                            line.append((char) b);
                            continue;
                        }
                        answer(line.toString().replace(" ", "").toUpperCase());
                        line.setLength(0);
                    }
                } catch (IOException ignored) {
                    // the link closed
                }
            }
        }, "obd-stand-in");
        t.setDaemon(true);
        t.start();
    }

    void answer(String command) throws IOException {
        String reply;
        if (command.equals("ATDPN")) reply = "A" + Integer.toHexString(protocol).toUpperCase();
        else if (command.startsWith("AT")) reply = "OK";
        else reply = "?";
        toApp.write((reply + "\r\r>").getBytes("US-ASCII"));
        toApp.flush();
    }
}
