/*
 * Declares the contract of a Bluetooth session state machine: callers submit SessionCommand values
 * and observe SessionState values on state. States layer their data through nested interfaces.
 * DeviceTarget gives the name, socket and ReaderEndpoints, ReaderTarget adds a ReaderLink, and
 * EncryptedTarget adds a Cipher2. ConnectedToPw, AwaitingForPower, WakingUp and ConnectingToRx are
 * DeviceTargets, and ConnectedToRx is a ReaderTarget. Encrypted, Sent, NotSent, Received and
 * Timeout are EncryptedTargets, but only Encrypted types its cipher as non-null. The disconnecting
 * states keep just the endpoints or link and implement none of these interfaces.
 */
package payment.state

import apdu.Packet
import apdu.ResponseReader
import app.observable.Observable
import app.update.storage.Cipher2
import bluetooth.BluetoothSocket2
import bluetooth.ByteSink
import bluetooth.ByteSource

interface SessionController {
  val state: Observable<SessionState>
  fun submit(command: SessionCommand)

  /**
   * Commands carry only their inputs. Send embeds its packet in toString, while the others print
   * just their name.
   */
  sealed class SessionCommand {
    class Connect constructor(
      val name: String,
      val device: BluetoothSocket2
    ) : SessionCommand() {
      override fun toString(): String {
        return "Connect"
      }
    }

    object Disconnect : SessionCommand() {
      override fun toString(): String {
        return "Disconnect"
      }
    }

    // The constructor keeps the caller's array without copying it, so later changes to that array
    // change what this command carries.
    class WakeUp constructor(val payload: ByteArray) : SessionCommand() {
      override fun toString(): String {
        return "WakeUp"
      }
    }

    class Encrypt constructor(val cipher: Cipher2) : SessionCommand() {
      override fun toString(): String {
        return "Encrypt"
      }
    }

    // Unlike ConnectionCommand.Send, acknowledged has no default here, so every caller must choose
    // it.
    class Send constructor(
      val message: Packet,
      val acknowledged: Boolean
    ) : SessionCommand() {
      override fun toString(): String {
        return "Send [$message]"
      }
    }
  }

  /**
   * Groups two ByteSource values, device and power, with one ByteSink. Every DeviceTarget state
   * carries one, starting at ConnectedToPw.
   */
  class ReaderEndpoints constructor(
    val device: ByteSource,
    val power: ByteSource,
    val sink: ByteSink
  )

  /**
   * Pairs a ResponseReader with a ByteSink named settings. It appears in ConnectedToRx, the
   * EncryptedTarget states and DisconnectingFromRx.
   */
  class ReaderLink constructor(
    val reader: ResponseReader,
    val settings: ByteSink
  )

  /**
   * Lets code read the name, socket and endpoints from any connected state without matching each
   * subclass.
   */
  interface DeviceTarget {
    val device: BluetoothSocket2
    val endpoints: ReaderEndpoints
    val name: String
  }

  interface ReaderTarget : DeviceTarget {
    val link: ReaderLink
  }

  /**
   * cipher is nullable here, so the message states can be built with or without one. Encrypted
   * narrows the type to non-null.
   */
  interface EncryptedTarget : ReaderTarget {
    val cipher: Cipher2?
  }

  sealed class SessionState {
    object Disconnected : SessionState() {
      override fun toString(): String {
        return "Disconnected"
      }
    }

    /**
     * Holds only the name and socket and has no endpoints yet, so it is not a DeviceTarget.
     */
    class ConnectingToPw constructor(
      val name: String,
      val device: BluetoothSocket2
    ) : SessionState() {
      override fun toString(): String {
        return "ConnectingToPw"
      }
    }

    class ConnectedToPw constructor(
      override val name: String,
      override val device: BluetoothSocket2,
      override val endpoints: ReaderEndpoints
    ) : SessionState(), DeviceTarget {
      override fun toString(): String {
        return "ConnectedToPw"
      }
    }

    /**
     * Adds wakeUpPayload to the DeviceTarget data. WakingUp keeps that payload and adds
     * responsePayload beside it.
     */
    class AwaitingForPower constructor(
      override val name: String,
      override val device: BluetoothSocket2,
      override val endpoints: ReaderEndpoints,
      val wakeUpPayload: ByteArray
    ) : SessionState(), DeviceTarget {
      override fun toString(): String {
        return "AwaitingForPower"
      }
    }

    class WakingUp constructor(
      override val name: String,
      override val device: BluetoothSocket2,
      override val endpoints: ReaderEndpoints,
      val wakeUpPayload: ByteArray,
      val responsePayload: ByteArray
    ) : SessionState(), DeviceTarget {
      override fun toString(): String {
        return "WakingUp"
      }
    }

    class ConnectingToRx constructor(
      override val name: String,
      override val device: BluetoothSocket2,
      override val endpoints: ReaderEndpoints
    ) : SessionState(), DeviceTarget {
      override fun toString(): String {
        return "ConnectingToRx"
      }
    }

    class ConnectedToRx constructor(
      override val name: String,
      override val device: BluetoothSocket2,
      override val endpoints: ReaderEndpoints,
      override val link: ReaderLink
    ) : SessionState(), ReaderTarget {
      override fun toString(): String {
        return "ConnectedToRx"
      }
    }

    /**
     * This is the only state whose cipher is typed non-null. Sent, NotSent, Received and Timeout
     * accept null, so they can also be built without a cipher.
     */
    class Encrypted constructor(
      override val name: String,
      override val device: BluetoothSocket2,
      override val endpoints: ReaderEndpoints,
      override val link: ReaderLink,
      override val cipher: Cipher2
    ) : SessionState(), EncryptedTarget {
      override fun toString(): String {
        return "Encrypted"
      }
    }

    class Sent constructor(
      override val name: String,
      override val device: BluetoothSocket2,
      override val endpoints: ReaderEndpoints,
      override val link: ReaderLink,
      override val cipher: Cipher2?,
      val message: Packet,
      val acknowledged: Boolean
    ) : SessionState(), EncryptedTarget {
      override fun toString(): String {
        return "Sent"
      }
    }

    class NotSent constructor(
      override val name: String,
      override val device: BluetoothSocket2,
      override val endpoints: ReaderEndpoints,
      override val link: ReaderLink,
      override val cipher: Cipher2?,
      val message: Packet
    ) : SessionState(), EncryptedTarget {
      override fun toString(): String {
        return "NotSent"
      }
    }

    /**
     * firstMessage may be null while secondMessage is required, so a Received state holds one or
     * two packets.
     */
    class Received constructor(
      override val name: String,
      override val device: BluetoothSocket2,
      override val endpoints: ReaderEndpoints,
      override val link: ReaderLink,
      override val cipher: Cipher2?,
      val firstMessage: Packet?,
      val secondMessage: Packet
    ) : SessionState(), EncryptedTarget {
      override fun toString(): String {
        return "Received"
      }
    }

    /**
     * message is private and has no accessor, so observers of Timeout cannot read which packet it
     * concerns.
     */
    class Timeout constructor(
      override val name: String,
      override val device: BluetoothSocket2,
      override val endpoints: ReaderEndpoints,
      override val link: ReaderLink,
      override val cipher: Cipher2?,
      private val message: Packet
    ) : SessionState(), EncryptedTarget {
      override fun toString(): String {
        return "Timeout"
      }
    }

    /**
     * endpoints is nullable while link is required, so this state can be built from a ReaderLink
     * alone.
     */
    class DisconnectingFromRx constructor(
      val endpoints: ReaderEndpoints?,
      val link: ReaderLink
    ) : SessionState() {
      override fun toString(): String {
        return "DisconnectingFromRx"
      }
    }

    /**
     * Holds only the endpoints and no ReaderLink or socket.
     */
    class DisconnectingFromPw constructor(val endpoints: ReaderEndpoints) :
      SessionState() {
      override fun toString(): String {
        return "DisconnectingFromPw"
      }
    }

    /**
     * Carries no socket or endpoints. Like the other objects, it compares by identity.
     */
    object CancellingConnectionAttempt : SessionState() {
      override fun toString(): String {
        return "CancellingConnectionAttempt"
      }
    }
  }
}
