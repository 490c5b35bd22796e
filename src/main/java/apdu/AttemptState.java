/*
 * Enumerates four attempt states: none, first attempt, retry and last attempt.
 */
package apdu;

public enum AttemptState {
    None,
    FirstAttempt,
    Retry,
    LastAttempt
}
