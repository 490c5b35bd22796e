package torlatro

/**
 * SDK start options; [enabled] turns the SDK's dev mode (demo payment and refund screens) on.
 */
class TorlatroOptions {
    var enabled: Boolean = false
}
