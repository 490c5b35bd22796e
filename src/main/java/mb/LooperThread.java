package mb;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A started thread with its own looper, and a handler posting to it.
 */
public class LooperThread {
    private final HandlerThread thread;
    private final Handler handler;

    public LooperThread(String name) {
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public Handler getHandler() {
        return handler;
    }

    public void quit() {
        thread.quitSafely();
    }
}
