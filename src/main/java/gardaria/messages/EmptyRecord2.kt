/*
 * A command with no fields that passes null to SimpleCommand.
 */
package gardaria.messages

import app.datatypes.SimpleCommand

class EmptyRecord2 protected constructor() : SimpleCommand(null) {

    companion object
}
