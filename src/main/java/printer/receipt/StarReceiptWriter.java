/*
 * Builds a receipt as fixed-width text lines, then turns it into printer commands as a single
 * image. addLine cuts each line into chunks of the paper's character width and centres each chunk
 * in the buffer. getData renders the whole buffer in a monospace font at 24 px onto a bitmap of
 * the paper's pixel width and wraps it in a document through the command builder. The buffer is
 * never cleared, so it keeps growing across calls.
 */
package printer.receipt;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import java.nio.charset.Charset;

import printcommand.CommandBuilder;
import printcommand.CommandBuilderFactory;

import printermodel.PrinterModel;

import printout.CommandWriter;
import printing.receipt.ReceiptWriter;

import text.StringUtil;

public class StarReceiptWriter implements ReceiptWriter {

    final BitmapRenderer.PaperSize paperSize;
    final CommandBuilder encoder;
    final CommandWriter commandWriter;

    public static Charset UTF_8 = Charset.forName("UTF-8");
    StringBuilder buffer = new StringBuilder();

    public StarReceiptWriter(CommandWriter commandWriter, BitmapRenderer.PaperSize paperSize) {

        this.paperSize = paperSize;
        // One builder is created per writer, for the default printer model's emulation.
        encoder = CommandBuilderFactory.create(PrinterModel.getEmulation(PrinterModel.DEFAULT));
        this.commandWriter = commandWriter;
    }

    // Appends as much of the line as fits, padded (and centred if asked); returns the rest
    private String appendLine(String line, boolean centered) {

        // For example, THREE_INCH gives 32 characters per line.
        int nLimit = paperSize.getCharactersPerLine();
        int nLineWidth = line.length();
        // A negative delta means the line is longer than the paper width.
        int nUnfilledDelta = nLimit - nLineWidth;
        if (nUnfilledDelta >= 0) {

            if (!centered) {

                nUnfilledDelta = 0;
            }
            // An odd gap puts the extra space on the right, so a limit of 32 and a 27-character
            // line give 2 spaces on the left and 3 on the right.
            int nPartialDelta = nUnfilledDelta / 2;
            buffer.append(StringUtil.repeat(" ", nPartialDelta));
            buffer.append(line);
            buffer.append(StringUtil.repeat(" ", nUnfilledDelta - nPartialDelta));
            buffer.append('\n');
            return "";
        }

        // An overflowing line emits its first nLimit characters and returns the rest, so 40
        // characters at 32 per line return the last 8.
        buffer.append(line.substring(0, nLimit)).append('\n');
        return line.substring(nLimit);
    }

    @Override
    public StarReceiptWriter addLine(String line) {

        // A do-while loop, so an empty line still appends one padded blank line; every chunk, the
        // tail included, is centred.
        do {

            line = appendLine(line, true);
        } while (!line.isEmpty());

        return this;
    }

    @Override
    public byte[] getData() {

        encoder.beginDocument();

        Typeface oTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        // Text size is 24 px, and the width comes from the paper size, e.g. 576 for THREE_INCH.
        Bitmap oBitmap = BitmapRenderer.renderText(buffer.toString(), 24, this.paperSize.getWidth(), oTypeface);
        encoder.appendBitmap(oBitmap, false);
        encoder.endDocument();
        return encoder.getCommands();
    }
}
