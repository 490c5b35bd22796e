/*
 * A header message with no wire tag and no fields.
 */
package gardaria.messages

import app.datatypes.SimpleCommand

class EmptyHeader protected constructor() : SimpleCommand(null) {
    companion object {

    }
}
