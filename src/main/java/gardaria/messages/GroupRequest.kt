/*
 * A command with no fields, built on SimpleCommand("GR").
 */
package gardaria.messages

import app.datatypes.SimpleCommand

class GroupRequest : SimpleCommand("GR") {

    companion object
}
