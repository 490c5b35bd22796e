package core

/** Whether the taximeter itself answers on an open link. */
data class MeterStatus(val connected: Boolean)
