package app.zenmelia

import app.logging.TagLogger
import gardaria.quanetro.GardariaApi

/**
 * What a meter session runs with: the meter's maker, the shift API it uploads to, the session's
 * timeout and connection mode, and its logger.
 */
interface QuanetroEnvironment {
    fun type(): QuanetroVendor

    fun sdkInfo(): GardariaApi

    val config: ConnectionConfig

    val logger: TagLogger
}

/** The maker of the connected taximeter. */
enum class QuanetroVendor { Gardaria }
