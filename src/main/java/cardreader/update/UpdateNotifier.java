/*
 * Contract for scheduling and cancelling the update notification.
 */
package cardreader.update;

public interface UpdateNotifier {
    void cancel();

    void schedule();
}
