/*
 * Pairs a scan event type with the advertisement it concerns.
 */
package bluetooth

data class ScanEvent(val type: ScanEventType, val item: Advertisement)
