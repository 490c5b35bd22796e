/*
 * Pairs a shift setup controller with its client; QuanetroCore builds it only for Gardaria.
 */
package app.zenmelia

import app.dispatch.QuanetroClient
import app.printer.ShiftSetupController

class SetupBinding(
    private val setupService: ShiftSetupController,
    private val quanetroClient: QuanetroClient
)
