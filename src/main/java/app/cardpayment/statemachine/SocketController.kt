/*
 * Declares a socket state machine: callers issue SocketAction commands through dispatch and
 * observe the resulting ConnectionState values through the observable state. States that also
 * implement SocketHolder carry the live socket, while Disconnected, Connecting, Invalid and
 * Disconnecting carry none. Every action and state overrides toString with a readable label, so
 * logs show names instead of object hashes.
 */
package app.cardpayment.statemachine

import apdu.Packet
import app.observable.Observable

interface SocketController {

    val state: Observable<ConnectionState>

    fun dispatch(action: SocketAction)

    sealed class SocketAction {

        object Connect : SocketAction() {
            override fun toString() = "Connect"
        }

        // isAcknowledged defaults to true and timeout to 3; the Sent state has matching payload,
        // isAcknowledged and timeout fields.
        class Send(val payload: Packet, val isAcknowledged: Boolean = true, val timeout: Long = 3) : SocketAction() {
            override fun toString() = "Send ($payload, $isAcknowledged, $timeout)"
        }

        object Disconnect : SocketAction() {
            override fun toString() = "Disconnect"
        }
    }

    sealed class ConnectionState {

        object Disconnected : ConnectionState() {

            override fun toString() = "Disconnected"
        }

        class Connecting(val isSecure: Boolean) : ConnectionState() {

            override fun toString() = "Connecting"
        }

        class Ready(override val socket: Socket2) : ConnectionState(), SocketHolder {

            override fun toString() = "Ready"
        }

        class Sent(override val socket: Socket2, val payload: Packet, val isAcknowledged: Boolean, val timeout: Long) : ConnectionState(), SocketHolder {

            override fun toString() = "Sent"
        }

        class NotSent(override val socket: Socket2, val payload: Packet) : ConnectionState(), SocketHolder {

            override fun toString() = "NotSent"
        }

        /**
         * request is nullable, so a Received state can hold a response with no associated request
         * packet.
         */
        class Received(override val socket: Socket2, val request: Packet?, val response: Packet) : ConnectionState(), SocketHolder {

            override fun toString() = "Received"
        }

        /**
         * payload is private, so holders of a Timeout state can reach only the socket, not the
         * packet that timed out.
         */
        class Timeout(override val socket: Socket2, private val payload: Packet) : ConnectionState(), SocketHolder {

            override fun toString() = "Timeout"
        }

        object Invalid : ConnectionState() {

            override fun toString() = "Invalid"
        }

        object Disconnecting : ConnectionState() {

            override fun toString() = "Disconnecting"
        }

        class DroppingConnection(override val socket: Socket2) : ConnectionState(), SocketHolder {

            override fun toString() = "DroppingConnection"
        }
    }
}
