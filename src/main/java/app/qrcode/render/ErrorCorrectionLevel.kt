package app.qrcode.render

/**
 * QR code error correction levels, from the lowest (L) to the highest (H).
 */
enum class ErrorCorrectionLevel {
    /**
     * The renderer retries at H when a lower level fails to decode.
     */
    L, M, Q, H
}
