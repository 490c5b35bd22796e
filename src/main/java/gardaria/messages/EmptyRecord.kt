/*
 * A record message with no wire tag and no fields.
 */
package gardaria.messages

import app.datatypes.SimpleCommand

class EmptyRecord protected constructor() : SimpleCommand(null) {
    companion object {

    }
}
