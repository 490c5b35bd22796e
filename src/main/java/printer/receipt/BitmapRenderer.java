/*
 * Draws multi-line text onto a white bitmap for image-based printing, and defines paper sizes that
 * pair a pixel width with a characters-per-line count. renderText lays the text out with
 * StaticLayout, wrapped to the given width, then sizes the bitmap to the layout and draws onto it.
 */
package printer.receipt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class BitmapRenderer {

    /**
     * Width is the bitmap width in pixels; charactersPerLine is how many characters
     * StarReceiptWriter puts on a line.
     */
    public enum PaperSize {

        TWO_INCH(390, 27),
        THREE_INCH(576, 32),
        FOUR_INCH(832, 40);

        final int width;
        final int charactersPerLine;

        private PaperSize(int width, int charactersPerLine) {

            this.width = width;
            this.charactersPerLine = charactersPerLine;
        }

        public int getCharactersPerLine() {

            return charactersPerLine;
        }

        public int getWidth() {

            return width;
        }
    }

    public static Bitmap renderText(String text, int nTextSizePixels, int nWidth, Typeface oTypeface) {

        Paint oPaint = new Paint();
        oPaint.setTextSize(nTextSizePixels);
        oPaint.setTypeface(oTypeface);

        Rect oRect = new Rect();
        oPaint.getTextBounds(text, 0, text.length(), oRect);

        TextPaint oTextPaint = new TextPaint(oPaint);
        // A spacing multiplier of 1 and extra spacing of 0 keep the default line height. Lines
        // wider than nWidth wrap, and embedded newlines start new lines.
        StaticLayout oStaticLayout = new StaticLayout(
                text, oTextPaint, nWidth, Layout.Alignment.ALIGN_NORMAL, 1F, 0F, false);

        // The width equals nWidth and the height grows with the number of laid-out lines, so more
        // text gives a taller bitmap.
        Bitmap oBitmap = Bitmap.createBitmap(oStaticLayout.getWidth(), oStaticLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas oCanvas = new Canvas(oBitmap);
        // A new ARGB_8888 bitmap starts transparent, so it is filled white and the default black
        // paint shows as black on white.
        oCanvas.drawColor(Color.WHITE);

        oCanvas.translate(0, 0);
        oStaticLayout.draw(oCanvas);

        return oBitmap;
    }
}
