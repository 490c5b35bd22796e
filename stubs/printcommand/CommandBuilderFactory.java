package printcommand;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

import printermodel.PrinterModel;

/**
 * Stand-in for the Star printer SDK's builder factory (not served). Its builder writes Star
 * raster commands: ESC @ to start, the bitmap as raster rows (ESC * r A, one "b n1 n2 data" per
 * row of 1-bit pixels, dark pixels set, ESC * r B), and ESC d 3 (feed and cut) to end.
 */
public class CommandBuilderFactory {
    public static CommandBuilder create(PrinterModel.Emulation emulation) {
        return new CommandBuilder() {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();

            @Override
            public void beginDocument() {
                out.write(0x1B);
                out.write('@');
            }

            @Override
            public void appendBitmap(Bitmap bitmap, boolean diffusion) {
                out.write(0x1B); out.write('*'); out.write('r'); out.write('A');
                int rowBytes = (bitmap.getWidth() + 7) / 8;
                for (int y = 0; y < bitmap.getHeight(); y++) {
                    out.write('b');
                    out.write(rowBytes & 0xFF);
                    out.write(rowBytes >> 8);
                    for (int i = 0; i < rowBytes; i++) {
                        int b = 0;
                        for (int bit = 0; bit < 8; bit++) {
                            int x = i * 8 + bit;
                            if (x < bitmap.getWidth()) {
                                int c = bitmap.getPixel(x, y);
                                if (Color.red(c) + Color.green(c) + Color.blue(c) < 384 && Color.alpha(c) > 127) b |= 0x80 >> bit;
                            }
                        }
                        out.write(b);
                    }
                }
                out.write(0x1B); out.write('*'); out.write('r'); out.write('B');
            }

            @Override
            public void endDocument() {
                out.write(0x1B);
                out.write('d');
                out.write(3);
            }

            @Override
            public byte[] getCommands() {
                return out.toByteArray();
            }
        };
    }
}
