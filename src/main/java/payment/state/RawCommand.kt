package payment.state

import card.reader.ReaderEvent

/** A command sent to the reader as is: [status] is the frame tag, [payload] its body. */
class RawCommand(val status: Short, val payload: ByteArray?) : ReaderEvent
