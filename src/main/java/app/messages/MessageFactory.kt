/*
 * Builds the printer commands that fetch files and setup data. FileType maps each kind of file to
 * the byte its request carries, and each nested class fixes its request and response names in the
 * PrinterCommand constructor. The two list builders return ready-made sequences for the default
 * and shift exchanges.
 */
package app.messages

import app.datatypes.Amount
import app.datatypes.UInt16
import app.datatypes.CounterFactory
import app.dispatch.FieldSpec
import app.dispatch.PrinterCommand

object MessageFactory {
    enum class FileType {
        None,
        Tariffs,
        ProgDates,
        MES1,
        MES2,
        RoofSignSettings,
        ReceiptHeader,
        FooterHeader,
        ExtendedSetupFile,
        QuanetroId,
        CompanyName;

        /**
         * Worked out on each access. The codes are not contiguous: 0 to 7 for the first eight
         * kinds, then 19, 23 and 46.
         */
        val code: Byte
            get() {
                return (when (this) {
                    None -> 0
                    Tariffs -> 1
                    ProgDates -> 2
                    MES1 -> 3
                    MES2 -> 4
                    RoofSignSettings -> 5
                    ReceiptHeader -> 6
                    FooterHeader -> 7
                    ExtendedSetupFile -> 19
                    QuanetroId -> 23
                    CompanyName -> 46
                }).toByte()
            }
    }

    /**
     * Sends XD and expects SD. The secondary constructor turns a FileType into its byte, so
     * Tariffs gives 1.
     */
    class XdFileMessage (private val code: Byte): PrinterCommand( "XD", "SD" )  {
        constructor(fileType: FileType): this( fileType.code)
    }

    /**
     * Sends the same XD/SD pair as XdFileMessage, but the code is fixed to CompanyName's 46.
     */
    class CompanyNameMessage (private val code: Byte): PrinterCommand( "XD", "SD" ){
        constructor(): this(FileType.CompanyName.code)
    }

    open class RequestMessage() : PrinterCommand("SX", "RD")

    class FileInfoMessage(private val code: Byte) : PrinterCommand("SI") {
        constructor(fileType: FileType): this(fileType.code)
    }

    /**
     * Size defaults to a UInt16 holding 120.
     */
    class ExtendedSetupMessage(private val size: UInt16 = CounterFactory.createUInt16(120)): RequestMessage()

    class GetConfigMessage : PrinterCommand("GC", "TC")

    /**
     * rawPointer is declared as a three-byte field. The two factories differ only in the Amount
     * they pass in, 0x8994 or zero.
     */
    open class IpMessage(@FieldSpec(bytes = 3) private val rawPointer: Amount): PrinterCommand("IP") {
        companion object {
            fun defaultPointer(): IpMessage {
               return IpMessage(CounterFactory.createAmount(0x8994))
            }
            fun zeroPointer(): IpMessage {
                return IpMessage(CounterFactory.createAmount(0x0000))
            }
        }
    }

    /**
     * Builds a new list on each call: a QuanetroId file request, then file info for None.
     */
    fun getDefaultMessages(): List<PrinterCommand>{
        return listOf(MessageFactory.XdFileMessage(MessageFactory.FileType.QuanetroId),
            MessageFactory.FileInfoMessage(MessageFactory.FileType.None))
    }

    /**
     * Each call returns a new list in a fixed order: IP with the default pointer, then the SX/RD
     * extended setup request, then IP with the zero pointer.
     */
    fun getShiftMessages(): List<PrinterCommand>{
        return listOf(MessageFactory.IpMessage.defaultPointer(),
            MessageFactory.ExtendedSetupMessage(),
            MessageFactory.IpMessage.zeroPointer())
    }

}
