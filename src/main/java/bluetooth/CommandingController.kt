/*
 * Defines the commands that a controller accepts on top of DeviceController. Actions without
 * arguments are singleton objects, and bonding, connecting and bond-state commands are classes
 * that carry a device address. Each command overrides toString, so logs show a readable name and,
 * for addressed commands, the address.
 */
package bluetooth

interface CommandingController : DeviceController {
    /**
     * Every command goes through this one method. In the code shown, ConnectionLockImpl sends
     * Connect and Connected, and DeviceBonder sends Bond and Bonded.
     */
    fun send(command: Command)

    sealed class Command {
        object TurnOff : Command() {
            override fun toString(): String = "TurnOff"
        }

        object TurnOn : Command() {
            override fun toString(): String = "TurnOn"
        }

        object Resume : Command() {
            override fun toString(): String = "Resume"
        }

        object PermissionChange : Command() {
            override fun toString(): String = "PermissionChange"
        }

        object Pause : Command() {
            override fun toString(): String = "Pause"
        }

        // Carries the BondWaiter that asked for the bond. DeviceBonder passes itself here.
        class Bond(val address: String, val bonder: BondWaiter) : Command() {
            override fun toString() = "Bond[$address]"
        }

        class Bonded(val address: String) : Command() {
            override fun toString() = "Bonded[$address]"
        }

        // state is a plain Int and is printed as a number by toString.
        class BondState(val address: String, val state: Int) : Command() {
            override fun toString() = "BondState[$address, $state]"
        }

        object StartLowEnergyScan : Command() {
            override fun toString(): String = "StartLowEnergyScan"
        }

        object StopLowEnergyScan : Command() {
            override fun toString(): String = "StopLowEnergyScan"
        }

        object StartClassicScan : Command() {
            override fun toString(): String = "StartClassicScan"
        }

        object StopClassicScan : Command() {
            override fun toString(): String = "StopClassicScan"
        }

        class Connect(val address: String) : Command() {
            override fun toString() = "Connect [${address}]"
        }

        class Connected(val address: String) : Command() {
            override fun toString() = "Connected [${address}]"
        }
    }
}
