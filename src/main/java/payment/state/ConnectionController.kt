/*
 * Declares the contract of a connection state machine: callers push ConnectionCommand values
 * through submit and watch ConnectionState values on the observable state. Connect carries a name
 * and BluetoothSocket2, and the Connecting state holds the same pair. Ready, Sent, NotSent,
 * Received and Timeout all implement ReaderHost by returning their own StreamPacketReader from
 * getReader and their ByteSink from getConfig. Sent, NotSent, Received and Timeout also hold one
 * or two Packet values.
 */
package payment.state

import apdu.Packet
import apdu.StreamPacketReader
import app.observable.Observable
import bluetooth.BluetoothSocket2
import bluetooth.ByteSink

interface ConnectionController {
  val state: Observable<ConnectionState>
  fun submit(command: ConnectionCommand)

  /**
   * Invalid, Disconnected and Disconnecting are objects and compare by identity. The classes do
   * not override equals, so two Ready instances built from the same reader and sink are still
   * unequal.
   */
  sealed class ConnectionState {
    object Invalid : ConnectionState() {
      override fun toString(): String {
        return "Invalid"
      }
    }

    object Disconnected : ConnectionState() {
      override fun toString(): String {
        return "Disconnected"
      }
    }

    object Disconnecting : ConnectionState() {
      override fun toString(): String {
        return "Disconnecting"
      }
    }

    class Connecting constructor(
      val name: String,
      val device: BluetoothSocket2
    ) : ConnectionState() {
      override fun toString(): String {
        return "Connecting"
      }
    }

    class Ready constructor(
      private val packetReader: StreamPacketReader,
      private val sink: ByteSink
    ) : ConnectionState(), ReaderHost {
      override fun getReader() = packetReader
      override fun getConfig() = sink
      override fun toString(): String {
        return "Ready"
      }
    }

    // toString includes the packet, so logging a Sent state also prints its message. NotSent and
    // Timeout print only their name.
    class Sent constructor(
      private val packetReader: StreamPacketReader,
      private val sink: ByteSink,
      val message: Packet,
      val acknowledged: Boolean
    ) : ConnectionState(), ReaderHost {
      override fun getReader() = packetReader
      override fun getConfig() = sink
      override fun toString(): String {
        return "Sent ($message)"
      }
    }

    class NotSent constructor(
      private val packetReader: StreamPacketReader,
      private val sink: ByteSink,
      val message: Packet
    ) : ConnectionState(), ReaderHost {
      override fun getReader() = packetReader
      override fun getConfig() = sink
      override fun toString(): String {
        return "NotSent"
      }
    }

    // firstMessage may be null while secondMessage is required, so a Received state holds one or
    // two packets. Both appear in toString, so a missing first packet prints as null.
    class Received constructor(
      private val packetReader: StreamPacketReader,
      private val sink: ByteSink,
      val firstMessage: Packet?,
      val secondMessage: Packet
    ) : ConnectionState(), ReaderHost {
      override fun getReader() = packetReader
      override fun getConfig() = sink
      override fun toString(): String {
        return "Received ($firstMessage, $secondMessage)"
      }
    }

    // message is private and has no getter, so code that observes a Timeout state cannot read
    // which packet it relates to.
    class Timeout constructor(
      private val packetReader: StreamPacketReader,
      private val sink: ByteSink,
      private val message: Packet
    ) : ConnectionState(), ReaderHost {
      override fun getReader() = packetReader
      override fun getConfig() = sink
      override fun toString(): String {
        return "Timeout"
      }
    }
  }

  /**
   * Each command prints only its name, so a logged Send does not show its packet.
   */
  sealed class ConnectionCommand {
    class Connect constructor(
      val name: String,
      val device: BluetoothSocket2
    ) : ConnectionCommand() {
      override fun toString(): String {
        return "Connect"
      }
    }

    object Disconnect : ConnectionCommand() {
      override fun toString(): String {
        return "Disconnect"
      }
    }

    class Send constructor(
      val message: Packet,
      val acknowledged: Boolean = true
    ) : ConnectionCommand() {
      override fun toString(): String {
        return "Send"
      }
    }
  }
}
