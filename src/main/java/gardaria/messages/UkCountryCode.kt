/*
 * The "UK" message, with no fields; like KeyEvent and CrcHeader, it has a public constructor.
 */
package gardaria.messages

import app.datatypes.SimpleCommand

class UkCountryCode() : SimpleCommand("UK") {
    companion object {
        
    }
}
