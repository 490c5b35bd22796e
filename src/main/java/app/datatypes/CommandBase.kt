/*
 * Base for commands, holding optional command text and a mutable sequence number that starts at
 * -1.
 */
package app.datatypes

abstract class CommandBase(val command: String?) {
    var sequenceNumber: Int = -1
}
