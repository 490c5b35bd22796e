/*
 * Holds three independent boolean flags, ready, failed and cached, all false at first. The setters
 * impose no relation between them, and as a ViewModel the values outlive configuration changes of
 * the owner.
 */
package app.ui.feedback;

import androidx.lifecycle.ViewModel;

public final class ImageViewModel extends ViewModel {

    private boolean ready;
    private boolean failed;
    private boolean cached;

    public boolean isReady() {
        return ready;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isCached() {
        return cached;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }
}
