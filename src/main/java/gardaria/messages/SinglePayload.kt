/*
 * A message with no wire tag that carries a single TaxiState; reading it while null throws.
 */
package gardaria.messages

import app.datatypes.SimpleCommand
import app.datatypes.TaxiState

class SinglePayload protected constructor() : SimpleCommand(null) {
    
    companion object {
        
    }
    
    val payload: TaxiState? = null
        get() = field!!
    
}
