/*
 * Pairs each message shown on the reader with a one-byte code. All codes are distinct, so a code
 * matches at most one constant.
 */
package card.reader;

public enum ReaderMessage {
    /**
     * The casts are needed because these codes exceed 0x7F. Stored as signed bytes they are
     * negative, so widening one to int needs & 0xFF to get the unsigned value back.
     */
    Hello((byte) 0xe7),
    WaitingForAmount((byte) 0xde),
    PleaseWait((byte) 0xce),
    AmountTooLow((byte) 0xe6),
    AmountTooHigh((byte) 0xe5),
    PaymentCancelled((byte) 0xe0),
    PleaseSign((byte) 0xe3),
    ApprovedRemoveCard((byte) 0xe1),
    ThankYou((byte) 0xe4),
    Approved((byte) 0xe2),
    EnterPin((byte) 0xc3),
    EnterPinIncorrect((byte) 0xc7),
    MoreOptions((byte) 0xc8),
    CardReadOk((byte) 0xc9),
    SeePhone((byte) 0xca),
    TryOtherCard((byte) 0xcb),
    TryOtherInterface((byte) 0xcc),
    ChipCardNotRead((byte) 0xcd),
    TippingTip((byte) 0xd1),
    TippingQuestion((byte) 0xd2),
    PresentCard((byte) 0xd3),
    Canceled((byte) 0xd4),
    PercentageAddTip((byte) 0xd7),
    PercentageTip((byte) 0xd8);

    private final byte code;

    private ReaderMessage(byte code) {
        this.code = code;
    }
}
