/*
 * Starts and stops device discovery; start reports whether discovery began.
 */
package bluetooth2;

public interface Scanner {
    boolean start();

    void stop();
}
