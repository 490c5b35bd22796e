package gardaria.quanetro

/**
 * How an uploaded shift's record bytes are written into the JSON.
 */
enum class ShiftDataEncoding { Base64 }
