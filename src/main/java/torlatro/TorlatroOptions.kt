package torlatro

/**
 * SDK start options; [enabled] turns the SDK's dev mode (demo payment and refund screens) on.
 */
class TorlatroOptions {
    var enabled: Boolean = false

    /** The attempt report's server (payment attempts' upload), read at each upload; a setting, pointed at the stand-in on this machine. */
    var attemptReportServer: () -> String? = { null }
}
