/*
 * Holds no state: it is a SimpleCommand built with null plus an empty companion object.
 */
package app.messages

import app.datatypes.SimpleCommand

class TaxiStateBase protected constructor() : SimpleCommand(null) {
    companion object
}
