package qrc.transaction

/**
 * A payment session the QR payment service opened: the QR code's payload, the amount, where the
 * session lives and the WebSocket that reports its progress.
 */
class QrcSessionDetails(
    val qrcSessionUuid: String,
    val qrcPayload: String,
    val amount: Long,
    val sessionsUrl: String,
    val wssUrl: String,
)
