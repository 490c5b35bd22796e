package app.settings

/**
 * By default the roof light follows the quanetro and the extra light is switched manually.
 */
class LightSettings(
    val roofLightMode: LightMode = LightMode.Quanetro,
    val extraLightMode: LightMode = LightMode.Manual
)
