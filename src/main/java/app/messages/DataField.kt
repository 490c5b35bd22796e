/*
 * Gives each data field a fixed one-byte code from 1 to 18, with 16 unused, and nests the command
 * that sends NW and expects N1.
 */
package app.messages

import app.dispatch.PrinterCommand

enum class DataField(val code: Byte) {

    CarName(1),
    RegNo(2),
    OrgNr(3),

    PhoneNumber(4),

    CO2(5),
    CO2Price(6),

    CurrentTripPhoneNumber(7),
    CurrentTripBestNumber(8),
    CurrentTripCustomerNumber(9),
    CurrentTripMiscGoodsAmount(10),
    CurrentTripEnvDonation(11),
    CurrentTripExtraFromAppAmount(12),
    CurrentTripExtraFeeFromCreditCard(13),
    CurrentTripTipsAmount(14),
    CurrentTripPaymentByHospital(15),

    CurrentTripDisplayMode(17),

    N1Message(18);


    /**
     * The code byte defaults to that of N1Message, which is 18.
     */
    class N1Command(private val code: Byte = DataField.N1Message.code): PrinterCommand(
        requestCommand = "NW",
        responseCommand = "N1")

}
