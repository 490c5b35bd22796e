/*
 * Pairs a command's message data with a managed flag and is covariant in the command type.
 */
package app.dispatch

import app.datatypes.SimpleCommand

data class QuanetroEvent<out T : SimpleCommand>(
        val messageData: T,
        val managed: Boolean
)
