/*
 * Immutable snapshot of four connection flags, with derived problem checks and value equality over
 * all four flags.
 */
package app.dispatch

class ConnectionStatus(
        val isStarted: Boolean = false,
        val isConnected: Boolean = false,
        val hasResponse: Boolean = false,
        val printerOnline: Boolean = false) {

    /**
     * True when started but the printer is not online, whatever the connection and response flags
     * say.
     */
    val isStartedAndOffline: Boolean
        get() = isStarted && !printerOnline

    /**
     * Example: started and connected but with no response gives true, and a status that is not
     * started is never a problem.
     */
    val hasProblem: Boolean
        get() = isStarted && (!isConnected || !hasResponse)

    override fun toString(): String {
        return "ConnectionChanged{ " +
                "isStarted = '${isStarted}', " +
                "isConnected = '${isConnected}', " +
                "hasResponse = '${hasResponse}', " +
                "printerOnline = '${printerOnline}' }"
    }

    /**
     * Every one of the four flags must match, so two statuses differing in any single flag are
     * unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConnectionStatus) return false

        if (isStarted != other.isStarted) return false
        if (isConnected != other.isConnected) return false
        if (hasResponse != other.hasResponse) return false
        if (printerOnline != other.printerOnline) return false

        return true
    }

    /**
     * Folds the flags in the same order as equals with multiplier 31, so equal statuses hash
     * equally.
     */
    override fun hashCode(): Int {
        var result = isStarted.hashCode()
        result = 31 * result + isConnected.hashCode()
        result = 31 * result + hasResponse.hashCode()
        result = 31 * result + printerOnline.hashCode()
        return result
    }
}
