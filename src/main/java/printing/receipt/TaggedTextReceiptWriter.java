/*
 * Builds receipt text as tagged markup in a string buffer. Each call adds one line, prefixed with
 * the alignment tag on top of a stack. getData returns the buffer as UTF-8 and leaves it intact,
 * so it can be read again.
 */
package printing.receipt;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Stack;

public class TaggedTextReceiptWriter implements ReceiptWriter {

    StringBuilder buffer = new StringBuilder();
    Stack<Alignment> alignStack = new Stack<>();
    final OutputSink output;
    final Context context;

    public TaggedTextReceiptWriter(OutputSink outputSink, Context context) {
        this.alignStack.push(Alignment.LEFT);
        this.output = outputSink;
        this.context = context;
    }

    @Override
    public TaggedTextReceiptWriter addLine(String txt) {
        pushAlign(Alignment.CENTER);
        appendBold(txt);
        popAlign();

        return this;
    }

    public TaggedTextReceiptWriter appendBold(String txt) {
        // addLine("Total") appends "[C]<b>Total</b>" and a newline, because CENTER is on top of
        // the stack while it runs.
        this.buffer.append(this.alignTag()).append("<b>").append(txt).append("</b>").append("\n");
        return this;
    }

    String alignTag() {
        switch (this.alignStack.peek()) {
            case RIGHT:
                return "[R]";
            case CENTER:
                return "[C]";
            case LEFT:
                return "[L]";
            default:
                return "[L]";
        }
    }

    public TaggedTextReceiptWriter popAlign() {
        // The bottom LEFT entry is never popped, so alignTag always has a value.
        if (this.alignStack.size() > 1) {
            this.alignStack.pop();
        }

        return this;
    }

    public TaggedTextReceiptWriter pushAlign(Alignment alignment) {
        this.alignStack.push(alignment);
        return this;
    }

    @Override
    public byte[] getData() {
        return this.buffer.toString().getBytes(StandardCharsets.UTF_8);
    }
}
