/*
 * AssertionError raised for an action that a reader state does not accept, with a message naming
 * both, as in "Invalid action X in state Y".
 */
package app.cardreader.session;

public final class InvalidActionError extends AssertionError {

    public InvalidActionError(ReaderController.ReaderState state, ReaderController.ReaderEvent action) {

        super(
                "Invalid action "
                        + action
                        + " in state "
                        + state);
    }
}
