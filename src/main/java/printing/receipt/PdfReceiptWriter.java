/*
 * Lays out receipt text as a PDF with PDFBox, inside the text object of the current page's content
 * stream. remainingHeight is the baseline of the next line, measured from the bottom of the page.
 * It falls by lineHeight plus lineGap for each line until a new page is needed. Each line is
 * placed through a LineWriter band, which works out the x offset from its width, indent and
 * alignment. Lines are added after construction; getData then closes the stream and the document,
 * so it can be called only once.
 */
package printing.receipt;

import android.content.Context;
import android.util.Log;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.util.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Stack;

public class PdfReceiptWriter implements ReceiptWriter {

    public static class FontSpec {
        final PDFont font;
        final int size;

        public FontSpec(PDFont font, int size) {
            this.font = font;
            this.size = size;
        }
    }

    private float lineSpacing = 15f;
    private float pageWidth = 750f;

    private float lineGap = 3f;
    /**
     * lineHeight comes from the current font. remainingHeight starts at 750 on every page.
     */
    float lineHeight = 0f;
    float remainingHeight = 750f;

    PDPage fontSet;

    final FontSpec titleFont;
    final FontSpec normalFont;
    final FontSpec smallFont;
    FontSpec font;

    PDPageContentStream contentStream;
    final PDDocument document;
    final OutputSink output;
    final Context context;

    float fontSize;

    final LineWriter leftColumn;
    final LineWriter rightColumn;
    final LineWriter centerColumn;

    /**
     * Places text in a band running from indent to indent plus columnWidth. The bottom alignment
     * is never popped, so peek always has a value.
     */
    public class LineWriter {
        Stack<Alignment> alignStack = new Stack<>();
        float columnWidth;
        float indent;

        LineWriter(float width,float indent) {
            this.alignStack.push(Alignment.LEFT);
            this.columnWidth = width;
            this.indent = indent;
        }

        public void popAlign() {
            if (this.alignStack.size() > 1) {
                this.alignStack.pop();
            }
        }

        public void pushAlign(Alignment alignment) {
            this.alignStack.push(alignment);
        }

        void writeAligned(String txt, FontSpec spec, float offset, Alignment alignment) throws IOException {
            float xOffset;
            switch (alignment) {
                case CENTER:
                    // getStringWidth is in thousandths of the point size, so 2000 units at size 8
                    // are 16 wide. Centered in a 204-wide band indented 204, that text starts at
                    // 204 + (204 - 16) / 2 = 298.
                    xOffset = this.indent + (this.columnWidth - ((spec.font.getStringWidth(txt) / 1000f) * spec.size)) / 2;
                    break;
                case RIGHT:
                    xOffset = this.indent + this.columnWidth - ((spec.font.getStringWidth(txt) / 1000f) * spec.size);
                    break;
                default:
                    xOffset = this.indent;
            }

            // A translation matrix sets an absolute position, so each line is placed independently
            // of earlier ones.
            contentStream.setTextMatrix(Matrix.getTranslateInstance(xOffset, offset));
        }

        void writeLine(String txt, FontSpec spec, float offset) throws IOException {
            writeAligned(txt, spec, offset, this.alignStack.peek());
            contentStream.showText(txt);
        }
    }

    private PdfReceiptWriter setFontMetrics(PDFont font, int fontSize) {
        // The early return also skips telling the content stream. This is why advanceCursor sets
        // the font on a new page's stream itself.
        if(this.font != null && this.font.font == font && this.font.size == fontSize) {
            return this;
        }

        try {
            this.font = new FontSpec(font, fontSize);

            // Line height is the font's bounding box height scaled from glyph units to the point
            // size. On failure the error is only logged, and this.font may already hold the new
            // spec.
            float scalefactor = font.getBoundingBox().getHeight() / 1000f;
            this.lineHeight = scalefactor * fontSize;
            contentStream.setFont(font, (float) fontSize);

            return this;
        }
        catch (Exception ignored) {
            Log.w("LayoutHelperPdfImpl", "Failed to set font line", ignored);
        }

        return this;
    }

    public PdfReceiptWriter(OutputSink outputSink, Context context) throws IOException {
        this(new FontSpec(PDType1Font.HELVETICA_BOLD, 10), new FontSpec(PDType1Font.HELVETICA, 8), new FontSpec(PDType1Font.HELVETICA_BOLD, 8), outputSink, context);
    }

    public PdfReceiptWriter(FontSpec titleFont, FontSpec normalFont, FontSpec smallFont, OutputSink outputSink, Context context) throws IOException {
        this.document = new PDDocument();
        this.fontSet = new PDPage();
        this.document.addPage(this.fontSet);
        this.contentStream = new PDPageContentStream(this.document, this.fontSet);

        this.titleFont = titleFont;
        this.normalFont = normalFont;
        this.smallFont = smallFont;

        this.output = outputSink;
        this.context = context;

        // fontSize holds the page's media box width. For a width of 612, the left and right bands
        // span 153 to 459 and the center band spans 204 to 408, each centered on the page.
        this.fontSize = this.fontSet.getMediaBox().getWidth();
        this.leftColumn = new LineWriter(fontSize / 2, fontSize / 4);
        this.leftColumn.pushAlign(Alignment.LEFT);
        this.rightColumn = new LineWriter(fontSize / 2, fontSize / 4);
        this.rightColumn.pushAlign(Alignment.RIGHT);
        this.centerColumn = new LineWriter(fontSize / 3, fontSize / 3);
        // beginText opens the text object that advanceCursor and getData end. The stream must
        // exist before setFont, which sends the font to it.
        this.contentStream.beginText();

        this.setFont(normalFont);
    }

    @Override
    public PdfReceiptWriter addLine(String txt) {
        try {
                this.centerColumn.pushAlign(Alignment.CENTER);
                this.centerColumn.writeLine(txt, this.font, this.remainingHeight);
                this.centerColumn.popAlign();
                this.advanceCursor();
        } catch(Exception ex)  {
            Log.w("LayoutHelperPdfImpl", "Failed to add line", ex);

            try {
                // The second attempt writes the line with '?' for each character the font cannot encode.
                this.centerColumn.writeLine(encodable(txt), this.font, this.remainingHeight);
                this.advanceCursor();
            } catch (Exception ignored) {
                Log.w("LayoutHelperPdfImpl", "Failed to add line 2", ex);
            }
            // This pop is needed because a throw inside writeLine skips the pop in the try,
            // leaving CENTER in place for the retry. The size guard makes any extra pop harmless.
            this.centerColumn.popAlign();
        }

        return this;
    }

    private String encodable(String txt) {
        StringBuilder out = new StringBuilder();
        // Steps by code point, so a surrogate pair is tested and replaced as one character.
        for (int i = 0; i < txt.length(); i = txt.offsetByCodePoints(i, 1)) {
            String c = new String(Character.toChars(txt.codePointAt(i)));
            try {
                this.font.font.encode(c);
                out.append(c);
            } catch (Exception e) {
                out.append('?');
            }
        }
        return out.toString();
    }

    public PdfReceiptWriter advanceCursor() throws IOException {
        // With a lineHeight of 10 and the gap of 3, baselines run 750, 737, 724 and so on. A new
        // page starts once the remaining height drops below 10.
        this.remainingHeight = this.remainingHeight - (this.lineHeight + this.lineGap);
        if (this.remainingHeight < this.lineHeight) {
            // The next line would not fit on this page: go on at the top of a new one.
            this.contentStream.endText();
            this.contentStream.close();
            this.fontSet = new PDPage();
            this.document.addPage(this.fontSet);
            this.contentStream = new PDPageContentStream(this.document, this.fontSet);
            this.contentStream.beginText();
            // The new stream has no font yet, and setFontMetrics would return early for the
            // unchanged spec, so the font is applied here directly.
            this.contentStream.setFont(this.font.font, (float) this.font.size);
            this.remainingHeight = 750f;
        }
        return this;
    }

    public PdfReceiptWriter setFont(FontSpec font) {
        return this.setFontMetrics(font.font, font.size);
    }

    @Override
    public byte[] getData() throws IOException {
        // The text object and stream are closed so the page content is complete before saving. The
        // document is closed afterwards, so the writer cannot be used again.
        this.contentStream.endText();
        this.contentStream.close();

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        this.document.save(byteArrayOutputStream);
        byteArrayOutputStream.close();
        this.document.close();
        byte[] result = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();

        return result;
    }
}
