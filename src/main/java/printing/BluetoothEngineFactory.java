package printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import printer.DocumentCallback;
import printer.DocumentResult;
import printer.EngineFactory;
import printer.PrinterType;

/**
 * Makes the engines that print receipts on the paired Bluetooth printer (a bonded device of the
 * imaging class, or one named as a printer) over the serial port profile. STAR data are printer
 * commands already; ESC data are tagged text lines ("[L]", "[C]", "[R]" alignment, "<b>" bold),
 * turned into ESC/POS here.
 */
public class BluetoothEngineFactory implements EngineFactory {
    static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Override
    public PrinterType create(final PrinterType.Kind kind) {
        return new PrinterType() {
            @Override
            public void print(byte[] data, DocumentCallback callback) throws Exception {
                final byte[] bytes = kind == PrinterType.Kind.ESC ? toEscPos(data) : data;
                BluetoothDevice device = findPrinter();
                if (device == null) throw new IOException("No paired printer");
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP);
                try {
                    socket.connect();
                    OutputStream out = socket.getOutputStream();
                    out.write(bytes);
                    out.flush();
                } finally {
                    socket.close();
                }
                callback.onSuccess(new DocumentResult() {
                    @Override
                    public byte[] getData() {
                        return bytes;
                    }
                });
            }
        };
    }

    static BluetoothDevice findPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return null;
        for (BluetoothDevice d : adapter.getBondedDevices()) {
            BluetoothClass c = d.getBluetoothClass();
            String name = d.getName();
            if ((c != null && c.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING)
                    || (name != null && name.toLowerCase(Locale.ROOT).contains("print"))) return d;
        }
        return null;
    }

    static byte[] toEscPos(byte[] tagged) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1B); out.write('@');
        for (String line : new String(tagged, StandardCharsets.UTF_8).split("\n", -1)) {
            if (line.isEmpty()) continue;
            int align = 0;
            if (line.startsWith("[C]")) align = 1;
            else if (line.startsWith("[R]")) align = 2;
            if (line.startsWith("[L]") || line.startsWith("[C]") || line.startsWith("[R]")) line = line.substring(3);
            out.write(0x1B); out.write('a'); out.write(align);
            String[] parts = line.split("(?=<b>)|(?<=<b>)|(?=</b>)|(?<=</b>)");
            for (String p : parts) {
                if (p.equals("<b>") || p.equals("</b>")) {
                    out.write(0x1B); out.write('E'); out.write(p.equals("<b>") ? 1 : 0);
                } else {
                    byte[] b = p.getBytes(StandardCharsets.ISO_8859_1);
                    out.write(b, 0, b.length);
                }
            }
            out.write('\n');
        }
        out.write(0x1B); out.write('d'); out.write(3);
        return out.toByteArray();
    }
}
