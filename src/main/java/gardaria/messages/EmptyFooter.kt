/*
 * A footer message with no wire tag and no fields.
 */
package gardaria.messages

import app.datatypes.SimpleCommand

class EmptyFooter protected constructor() : SimpleCommand(null) {
    companion object {

    }
}
