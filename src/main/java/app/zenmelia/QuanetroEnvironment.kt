package app.zenmelia

import app.logging.TagLogger
import events.EventBusClient
import gardaria.quanetro.GardariaApi

/** What a meter session runs with: its logger, the meter's maker, the shift API and the meter options. */
class QuanetroEnvironment(
    val logger: TagLogger,
    val vendor: QuanetroVendor,
    val uploadConfig: GardariaApi,
    val config: EventBusClient.Config,
)

/** The maker of the connected taximeter. */
enum class QuanetroVendor { Gardaria }
