/*
 * Wraps one enabled flag, which is true until setEnabled(false) is called.
 */
package app.resources;

public final class Toggle {
    private boolean enabled = true;

    public final boolean getEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }
}
