/*
 * Concrete, open CommandBase that adds nothing, so FailedCommand can extend it.
 */
package app.datatypes

open class SimpleCommand(command: String?) : CommandBase(command)
