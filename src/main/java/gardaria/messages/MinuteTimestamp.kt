/*
 * A timestamp message with no wire tag, printed without seconds.
 */
package gardaria.messages

import app.datatypes.SimpleCommand
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MinuteTimestamp protected constructor() : SimpleCommand(null) {
    
    private lateinit var timestamp: Date
    
    /**
     * Uses the JVM's default time zone, and throws UninitializedPropertyAccessException if
     * timestamp has not been set.
     */
    override fun toString(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(timestamp)
    
    companion object {
        
    }
    
}
