package gardaria.quanetro

/**
 * The meter maker named in an uploaded shift.
 */
enum class QuanetroBrand { Gardaria }
