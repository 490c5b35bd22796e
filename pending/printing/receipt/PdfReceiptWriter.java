package printing.receipt;

import android.content.Context;
import android.util.Log;

import ig.i_2;
import ig.m_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Stack;

public class PdfReceiptWriter implements ReceiptWriter {

    public static class FontSpec {
        final i_2 font;
        final int size;

        public FontSpec(i_2 font, int size) {
            this.font = font;
            this.size = size;
        }
    }

    private float lineSpacing = 15f;
    private float pageWidth = 750f;

    private float lineGap = 3f;
    float lineHeight = 0f;
    float remainingHeight = 750f;

    final fg.d_2 fontSet;

    final FontSpec titleFont;
    final FontSpec normalFont;
    final FontSpec smallFont;
    FontSpec font;

    final fg.e_2 contentStream;
    final fg.b_2 document;
    final OutputSink output;
    final Context context;

    float fontSize;

    final LineWriter leftColumn;
    final LineWriter rightColumn;
    final LineWriter centerColumn;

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
                    xOffset = this.indent + (this.columnWidth - ((spec.font.j(txt) / 1000f) * spec.size)) / 2;
                    break;
                case RIGHT:
                    xOffset = this.indent + this.columnWidth - ((spec.font.j(txt) / 1000f) * spec.size);
                    break;
                default:
                    xOffset = this.indent;
            }

            contentStream.e(lg.c_2.d(xOffset, offset));
        }

        void writeLine(String txt, FontSpec spec, float offset) throws IOException {
            writeAligned(txt, spec, offset, this.alignStack.peek());
            contentStream.g(txt);
        }
    }

    private PdfReceiptWriter setFontMetrics(i_2 font, int fontSize) {
        if(this.font != null && this.font.font == font && this.font.size == fontSize) {
            return this;
        }

        try {
            this.font = new FontSpec(font, fontSize);

            float scalefactor = font.f().b() / 1000f;
            this.lineHeight = scalefactor * fontSize;
            contentStream.d(font, (float) fontSize);

            return this;
        }
        catch (Exception ignored) {
            Log.w("LayoutHelperPdfImpl", "Failed to set font line", ignored);
        }

        return this;
    }

    public PdfReceiptWriter(OutputSink outputSink, Context context) throws IOException {
        this(new FontSpec(m_2.G, 10), new FontSpec(m_2.F, 8), new FontSpec(m_2.G, 8), outputSink, context);
    }

    public PdfReceiptWriter(FontSpec titleFont, FontSpec normalFont, FontSpec smallFont, OutputSink outputSink, Context context) throws IOException {
        this.document = new fg.b_2();
        this.fontSet = new fg.d_2();
        this.document.a(this.fontSet);
        this.contentStream = new fg.e_2(this.document, this.fontSet);

        this.titleFont = titleFont;
        this.normalFont = normalFont;
        this.smallFont = smallFont;

        this.output = outputSink;
        this.context = context;

        this.fontSize = this.fontSet.b().g();
        this.leftColumn = new LineWriter(fontSize / 2, fontSize / 4);
        this.leftColumn.pushAlign(Alignment.LEFT);
        this.rightColumn = new LineWriter(fontSize / 2, fontSize / 4);
        this.rightColumn.pushAlign(Alignment.RIGHT);
        this.centerColumn = new LineWriter(fontSize / 3, fontSize / 3);
        this.contentStream.a();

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
                this.centerColumn.writeLine(txt, this.font, this.remainingHeight);
            } catch (Exception ignored) {
                Log.w("LayoutHelperPdfImpl", "Failed to add line 2", ex);
            }
        }

        return this;
    }

    public PdfReceiptWriter advanceCursor() {
        this.remainingHeight = this.remainingHeight - (this.lineHeight + this.lineGap);
        return this;
    }

    public PdfReceiptWriter setFont(FontSpec font) {
        return this.setFontMetrics(font.font, font.size);
    }

    @Override
    public byte[] getData() throws IOException {
        this.contentStream.close();

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        this.document.r(byteArrayOutputStream);
        byteArrayOutputStream.close();
        this.document.close();
        byte[] result = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();

        return result;
    }
}
