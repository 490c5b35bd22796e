/*
 * Creates matched receipt writers and print engines for a printer kind. createPrinter pairs them
 * in a job whose print call reads the writer's bytes and passes them to the engine, forwarding the
 * outcome to the caller's callback. PDF engines are replaced by a passthrough engine, so printing
 * a PDF returns the PDF bytes themselves.
 */
package printing.receipt;

import android.content.Context;

import printer.DocumentCallback;
import printer.DocumentResult;
import printer.EngineFactory;
import printer.PrinterType;
import printer.PrinterType.Kind;
import printer.receipt.BitmapRenderer;
import printer.receipt.StarReceiptWriter;

import java.io.IOException;

public class ReceiptPrinterFactory {

    final Context context;
    final EngineFactory engineFactory;

    public ReceiptPrinterFactory(Context context, EngineFactory inputEngineFactory) {
        this.context = context;
        this.engineFactory = new PdfOverrideFactory(inputEngineFactory);
        // PDFBox on Android needs its resource loader set up with a context before fonts and
        // documents are used.
        com.tom_roush.pdfbox.android.PDFBoxResourceLoader.init(context);
    }

    ReceiptWriter createWriter(Kind kind) throws IOException {
        OutputSink outputSink = new OutputSink() {};

        switch (kind) {
            case ESC:
                return new TaggedTextReceiptWriter(outputSink, this.context);
            case PDF:
                return new PdfReceiptWriter(outputSink,this.context);
            case STAR:
                return new StarReceiptWriter(outputSink,BitmapRenderer.PaperSize.TWO_INCH);
        }

        // A kind without a case here gives a null writer.
        return null;
    }

    public ReceiptJob createPrinter(Kind kind) throws Exception {
        ReceiptWriter writerFinal = createWriter(kind);
        PrinterType printerFinal = this.engineFactory.create(kind);

        return new ReceiptJob() {
            @Override
            public ReceiptWriter getWriter() {
                return writerFinal;
            }
            @Override
            public void print(DocumentCallback callback) {
                // getData runs only at print time, so every line added through getWriter before
                // print is included. A throw from getData or from the engine goes to onFailure.
                try {
                    printerFinal.print(writerFinal.getData(), new DocumentCallback() {
                        @Override
                        public void onSuccess(DocumentResult result) {
                            callback.onSuccess(result);
                        }
                        @Override
                        public void onFailure(Exception e) {
                            callback.onFailure(e);
                        }
                    });
                } catch (Exception e) {
                    callback.onFailure(e);
                }
            }
        };
    }

    public class PdfOverrideFactory implements EngineFactory {
        final EngineFactory delegate;

        public PdfOverrideFactory(EngineFactory inputFactory) {
            this.delegate = inputFactory;
        }

        @Override
        public PrinterType create(Kind kind) throws Exception {
            switch (kind) {
                case PDF:
                    return new PassthroughReceiptEngine();
            }

            return this.delegate.create(kind);
        }
    }
}
