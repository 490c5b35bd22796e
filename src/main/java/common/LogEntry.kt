package common

import app.logging.TagLogger

/** One log line of a meter session, held until the session's logger is ready. */
data class LogEntry(val level: TagLogger.Level, val tag: String, val message: String)
