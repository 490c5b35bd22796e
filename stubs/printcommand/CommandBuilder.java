package printcommand;

import android.graphics.Bitmap;

/**
 * Stand-in for the Star printer SDK's command builder (not served): collects the printer
 * commands of one document.
 */
public interface CommandBuilder {
    void beginDocument();

    void appendBitmap(Bitmap bitmap, boolean diffusion);

    void endDocument();

    byte[] getCommands();
}
