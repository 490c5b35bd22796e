/*
 * Hardware models, decoded by position in the order they are declared.
 */
package gardaria.messages

enum class DeviceModel {
    F1Plus, F3Plus, F1Embedded, M1, ForceOne, XOne, XOneAndroid, M1Mdt, M1Plus, F4;
    
    
    
    companion object {
        /**
         * Code 0 gives F1Plus and 9 gives F4; any code above 9 throws
         * ArrayIndexOutOfBoundsException, and so does any byte above 127, which toInt makes
         * negative.
         */
        fun parse(code: Byte): DeviceModel = values()[code.toInt()]
        
    }
    
}
