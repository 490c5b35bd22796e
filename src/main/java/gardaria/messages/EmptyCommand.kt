/*
 * A command with no wire tag and no fields of its own.
 */
package gardaria.messages

import app.datatypes.SimpleCommand

class EmptyCommand protected constructor() : SimpleCommand(null) {
    companion object {

    }
}
