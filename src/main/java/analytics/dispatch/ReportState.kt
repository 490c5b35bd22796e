/*
 * Sealed set of report states: four singleton states, a counter readable from outside, and two
 * states carrying text.
 */
package analytics.dispatch

sealed class ReportState {

    object Idle : ReportState()
    object Started : ReportState()
    object Stopped : ReportState()
    object Done : ReportState()
    class Counter protected constructor() : ReportState() {
        var count = 0
            private set
    }
    class Message(val text: String) : ReportState()
    class Text(val text: String) : ReportState()
}
