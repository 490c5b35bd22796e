/*
 * A message with no wire tag and no fields of its own.
 */
package gardaria.messages

import app.datatypes.SimpleCommand

class EmptyBody protected constructor() : SimpleCommand(null) {
    companion object {

    }
}
