/*
 * An abstract message with no wire tag, with two subclasses that add nothing.
 */
package gardaria.messages

import app.datatypes.SimpleCommand

abstract class BaseRecord protected constructor() : SimpleCommand(null) {
    
    class FirstVariant : BaseRecord()
    
    class SecondVariant : BaseRecord()

    companion object {
    }
}
