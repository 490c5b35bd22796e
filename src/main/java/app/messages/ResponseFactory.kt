/*
 * Defines the commands the app sends for ids, driver numbers, free text, amounts, receipts,
 * lights, expenses, key presses and status polls. Each class fixes its request name and options in
 * the PrinterCommand constructor. Parameters without val, such as returnToRowOne or flag, only
 * choose those options and are not kept as fields.
 */
package app.messages

import app.datatypes.Amount
import app.datatypes.CounterFactory
import app.datatypes.UInt8
import app.datatypes.encodeLights
import app.dispatch.FieldSpec
import app.dispatch.PrinterCommand
import app.settings.BooleanPair

object ResponseFactory {

    class IdMessage(): PrinterCommand("XS", "ID", isSilent = true)

    class DriverNoMessage(@FieldSpec(maxBytes = 8) private val driverNo: String): PrinterCommand("OT", isBroadcast = true)


    /**
     * With returnToRowOne true the command expects SM; otherwise the response name is empty. It is
     * always sent as a broadcast.
     */
    class FreeFormMessage(@FieldSpec(maxBytes = 8)private val amount: String,
                          @FieldSpec(skip = true) returnToRowOne: Boolean = false):
        PrinterCommand("FF",
            responseCommand = if (returnToRowOne) "SM" else "",
            isBroadcast = true)

    /**
     * The version byte defaults to a UInt8 holding 3.
     */
    class VersionMessage(private val version: UInt8 = CounterFactory.createUInt8(3)):
        PrinterCommand("RT", "V1")


    /**
     * Builds a one-copy receipt whose data is B, the card number, D, then the expiry. For example,
     * "42" and "99" give "B42D99", within the field's 34-byte maximum.
     */
    fun getCardMessage(cardNumber: String, expireDate: String): PrinterCommand {
        return ReceiptCopyMessage(
            "1",
            "B$cardNumber" + "D$expireDate"
        )
    }


    class ReceiptCopyMessage (@FieldSpec(bytes = 1) private val receiptCopiesToPrint: String,
                              @FieldSpec(maxBytes = 34) private val data: String):
        PrinterCommand( "CC",
                         delayMillis = 1000L
                       )


    /**
     * The field takes exactly two bytes. The secondary constructor gets them from the BooleanPair
     * via encodeLights.
     */
    class LightControlMessage(@FieldSpec(bytes = 2)private val lightControl: ByteArray): PrinterCommand("TL")
    {
        constructor(quanetroLights: BooleanPair): this(quanetroLights.encodeLights())
    }


    class TotalIncomeMessage(private val amount: Amount): PrinterCommand( "TI")

    /**
     * Uses the same returnToRowOne rule as FreeFormMessage: SM when true, an empty response
     * otherwise.
     */
    class AmountTypeMessage(private val paymentType: Byte,
                            private val amount: Amount,
                            @FieldSpec(skip = true) returnToRowOne: Boolean = false):
        PrinterCommand("BT", if(returnToRowOne) "SM" else "", isBroadcast = true)


    class ExpenseMessage(@FieldSpec(bytes = 3) private val amount: Amount,
                         private val code: Byte):
        PrinterCommand("EX")


    class SrMessage(): PrinterCommand("SR")


    class StatusPollMessage(): PrinterCommand("SP", isOptional = true)


    class G1Message(private val code: Byte = 0x0A): PrinterCommand("G1")


    class SdDataMessage(private val code: Byte, private val subCode: Byte, @FieldSpec(maxBytes = 2048) private val data: ByteArray): PrinterCommand("SD")


    /**
     * A silent, optional poll that allows 2,000 ms.
     */
    class CardStatusMessage(): PrinterCommand("CS", isSilent = true, timeoutMillis = 2_000L, isOptional = true)


    /**
     * Only code is kept as a field. The other parameters are forwarded, and noResponseFromDevice
     * becomes isBroadcast.
     */
    class KeyPressMessage(private val code: Byte,
                          @FieldSpec(skip = true) responseCommand: String = "",
                          @FieldSpec(skip = true) isSilent: Boolean = false,
                          @FieldSpec(skip = true) timeoutMillis: Long = 0L,
                          @FieldSpec(skip = true) isOptional: Boolean = false,
                          noResponseFromDevice: Boolean = false):
        PrinterCommand("KP",
                        responseCommand = responseCommand,
                        isSilent = isSilent,
                        delayMillis = timeoutMillis,
                        isOptional = isOptional,
                        isBroadcast = noResponseFromDevice)


    class RpMessage(): PrinterCommand("RP", "XRP")


    class RgMessage():PrinterCommand(requestCommand = "RG", responseCommand = "SG")


    /**
     * When flag is true (the default) the command expects SB; when false no response name is set.
     */
    class RbFlagMessage(@FieldSpec(skip = true)flag: Boolean = true): PrinterCommand("RB", if(flag) "SB" else "")

    /**
     * A one-byte field that defaults to 3; the command expects SN.
     */
    class RbNumberMessage(@FieldSpec(bytes = 1)private val uInt8: UInt8 = UInt8(0x03)): PrinterCommand("RB", "SN")


    class RmMessage(): PrinterCommand("RM", "SM")


    class RsMessage(): PrinterCommand("RS", "SS")


    class RtMessage(): PrinterCommand("RT", "ST")



}
