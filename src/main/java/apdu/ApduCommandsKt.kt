/*
 * Turns reader events into framed command packets and reads tag-coded fields back out of reader
 * responses. toCommand maps each event type to a FrameWriter with a fixed tag and a payload from
 * the private encoders (text, KCV, signed data, key mask), or hands events that carry a TLV
 * builder to buildPacket. Each read function walks a response's header elements through lazyApply,
 * calling next until it returns null, and picks elements by tag and size. wrapText and countLines
 * lay out display text so that encodeText can center it vertically. recomputeChecksum and
 * stripPadding adjust packets that are already built.
 */
@file:JvmName("ApduCommandsKt")

package apdu

import app.cardpayment.AuthorizationRef
import app.cardpayment.CardEntryMode
import app.cardpayment.CvmMethod
import app.cardpayment.NamedEntity
import app.cardpayment.TransactionEvent
import app.cardreader.configurator.ConfigurationEvent
import app.cardreader.session.KeyMask
import app.cardreader.state.ReaderUpdate
import app.connection.Lrc
import app.connection.TlvElement
import app.reader.update.UpdateEvent
import card.reader.Flags
import card.reader.ReaderEvent
import card.reader.ReaderSoftwareInfo
import card.reader.Result2
import card.reader.TlvMessage
import com.torlatro.sdk.feature.cardreader.payment.ReaderCommandResult
import java.nio.charset.Charset
import payment.state.CipherData
import payment.state.DataFrame
import payment.state.KeyData
import payment.state.PlainData
import payment.state.RawCommand
import payment.state.ReaderStopped
import payment.state.ReplyPayload

/**
 * Gives the frame a fixed eight-byte payload; toCommand uses this for KeyMask and SessionCommand
 * events with tag 257.
 */
private fun applyKeyMask(frame: FrameWriter): FrameWriter {
    return frame.withPayload(byteArrayOf(0xC3.toByte(), 0xC2.toByte(), 0xCC.toByte(), 0xC1.toByte(), 0xC9.toByte(), 0xCA.toByte(), 0xC7.toByte(), 0xC6.toByte()))
}

/**
 * The output is a six-byte header (font flag, align, screen, a zero byte, x or offset, y) followed
 * by the text. A screen value of 0 selects line height 8 and 1 selects 16; any other value throws
 * AssertionError.
 */
fun encodeText(text: String, allowFont: Boolean = true, align: Byte = 2, screen: Byte = 0, y: Byte? = null, x: Byte? = null): ByteArray {
    val textHeight = when (screen.toInt()) {
        0 -> 8
        1 -> 16
        else -> throw AssertionError("Unknown text size")
    }
    // Wraps at 20 characters first, so that lineCount matches the text that is actually drawn.
    var result = wrapText(text, 20)
    val textToDraw = result.text
    // Centers the wrapped block within a height of 32. For example, two lines at height 8 give (32
    // - 16) / 2 = 8, while three lines at height 16 give -8.
    val yOffset = (32 - result.lineCount * textHeight) / 2
    // Windows-1252 is a single-byte charset, so each character becomes one byte, and unmappable
    // characters become the charset's replacement byte.
    val textBytes = textToDraw.toByteArray(Charset.forName("Windows-1252"))
    val body = ByteArray(6 + textBytes.size)
    body[0] = if (allowFont) 0x01.toByte() else 0.toByte()
    body[1] = align
    body[2] = screen
    body[3] = 0
    // Byte 4 takes x when it is given and otherwise the centering offset; byte 5 takes y, or 0.
    body[4] = x ?: yOffset.toByte()
    body[5] = y ?: 0
    System.arraycopy(textBytes, 0, body, 6, textBytes.size)
    return body
}

/**
 * Always returns five bytes: a flag (0 when encrypted, 18 otherwise), the length 3, then the KCV.
 * Any other KCV length fails require with IllegalArgumentException.
 */
private fun encodeKcv(kcv: ByteArray, encrypted: Boolean): ByteArray {
    require(kcv.size == 3) { "KCV must be exact 3 bytes length" }
    val result = ByteArray(kcv.size + 2)
    result[0] = (if (encrypted) 0 else 18).toByte()
    result[1] = kcv.size.toByte()
    System.arraycopy(kcv, 0, result, 2, kcv.size)
    return result
}

/**
 * Counts display lines when text wraps hard at lineWidth. Each newline ends a line, a character
 * arriving on a full line starts a new one, and a trailing partial line counts once. For example,
 * "abcde" at width 2 gives 3, "ab\n" gives 1 and an empty string gives 0.
 */
private fun countLines(text: String, lineWidth: Int): Int {
    var lines = 0
    var charsInLine = 0
    text.forEach { char ->
        if (char == '\n') {
            lines++
            charsInLine = 0
        } else if (charsInLine == lineWidth) {
            lines++
            charsInLine = 1
        } else {
            charsInLine++
        }
    }
    if (charsInLine > 0) {
        lines++
    }
    return lines
}

/**
 * Replaces, line by line, the last space or line break within [lineWidth] characters with a line break.
 */
fun wrapText(text: String, lineWidth: Int): PreparedText {
    // Short text, or text without spaces, is returned unchanged; countLines still counts its
    // newlines and hard wraps.
    if (text.length <= lineWidth || !text.contains(' ')) {
        return PreparedText(text, countLines(text, lineWidth))
    }
    // Scanning reads the original text while edits go into this copy. Each edit swaps one
    // character for one, so the indexes stay aligned.
    val result = StringBuilder(text)
    var lineStart = 0
    // lineEnd is the last index that still fits on the current line.
    var lineEnd = lineWidth - 1
    // Example with width 5 and "hello world": the first window, indexes 0 to 4, holds no space, so
    // nothing is replaced. The next window, 5 to 9, finds the space at 5 and replaces it, which
    // yields "hello\nworld" with 2 lines.
    while (lineEnd + 1 < text.length) {
        var breakIndex = lineEnd
        while (breakIndex >= lineStart && text[breakIndex] != ' ' && text[breakIndex] != '\n') {
            breakIndex--
        }
        // When the window has no space or newline, the line is left for countLines to hard-wrap,
        // and the next window starts a full width later.
        if (breakIndex >= lineStart) {
            result.replace(breakIndex, breakIndex + 1, "\n")
            // After a break, the next window is measured from the character just after it.
            lineEnd = breakIndex
        }
        lineStart = lineEnd + 1
        lineEnd += lineWidth
    }
    val textContent = result.toString()
    return PreparedText(textContent, countLines(textContent, lineWidth))
}

/**
 * Clears the first byte of a 1029 packet and rewrites its trailing LRC.
 */
fun recomputeChecksum(packet: Packet): Packet {
    // Only packets with tag 1029 are rewritten; every other packet is returned as is.
    if (packet.tag == 1029) {
        val bytes = packet.bytes
        bytes[0] = 0
        // The LRC covers every byte before the last one, including the cleared first byte, so the
        // clearing has to happen first.
        bytes[bytes.lastIndex] = Lrc.checksum(bytes, 0, bytes.lastIndex)
        return Packet.factory.create(bytes, 0, bytes.size)
    }
    return packet
}

/**
 * Sequence of the values returned by [block] for [receiver], ending at the first null.
 */
fun <R, T : Any> lazyApply(receiver: R, block: (R) -> T?): Sequence<T> = generateSequence { block(receiver) }

/**
 * The layout is [plain flag, 1, length, text]. The length is stored in one byte, so a 300-byte
 * text records 44.
 */
private fun buildSignedCommand(plainText: Boolean, text: ByteArray): ByteArray {
    val datagram = ByteArray(text.size + 3)
    datagram[0] = if (plainText) 0x01.toByte() else 0x00.toByte()
    datagram[1] = 1
    datagram[2] = text.size.toByte()
    System.arraycopy(text, 0, datagram, 3, text.size)
    return datagram
}

/**
 * Framed messages are parsed as they are; otherwise the first two bytes give the tag and the payload starts at byte 5.
 */
fun buildPacket(builder: TlvMessage.TlvBuilder, seqNum: Short): Packet {
    // When the checksum flag is set, the builder output is taken as a complete frame.
    return if (builder.checksum) {
        builder.build().let { Packet.factory.create(it, 0, it.size) }
    } else {
        val bytes = builder.build()
        // Big-endian tag from the first two bytes; for example, 0x08 0x01 gives 2049. Bytes 2 to 4
        // are not used.
        val tag = (bytes[0].toInt() and 0xFF shl 8) or (bytes[1].toInt() and 0xFF)
        FrameWriter(seqNum, tag).withPayload(bytes, 5).build()
    }
}

/**
 * PlainData and ReplyPayload share tag 2049 and differ only in the flag byte (0 or 1). RawCommand
 * uses its status as the tag and adds a payload only when it is non-null. Events that carry a
 * builder go through buildPacket, and any other type throws IllegalArgumentException.
 */
fun toCommand(event: ReaderEvent, seqNum: Short): Packet = when (event) {
    is PlainData -> FrameWriter(seqNum, 2049).withPayload(buildSignedCommand(false, event.data)).build()
    is ReplyPayload -> FrameWriter(seqNum, 2049).withPayload(buildSignedCommand(true, event.data)).build()
    is KeyData -> FrameWriter(seqNum, 2050).withPayload(event.data).build()
    is CipherData -> FrameWriter(seqNum, 2051).withPayload(event.data).build()
    is ReaderStopped -> FrameWriter(seqNum, 2052).build()
    is DataFrame -> FrameWriter(seqNum, 2053).withPayload(encodeKcv(event.data, event.isEncrypted)).build()
    is RawCommand -> FrameWriter(seqNum, event.status.toInt()).apply { event.payload?.let { withPayload(it) } }.build()
    is KeyMask, is app.cardreader.session.SessionCommand -> applyKeyMask(FrameWriter(seqNum, 257)).build()
    is ConfigurationEvent.BatchCommand -> buildPacket(event.command, seqNum)
    is UpdateEvent.UpdateCommand -> buildPacket(event.command, seqNum)
    is ReaderUpdate.Single -> buildPacket(event.item, seqNum)
    is AuthorizationRef -> buildPacket(event.authorization, seqNum)
    is TransactionEvent.TransactionStatusChanged -> FrameWriter(seqNum, 1281).withPayload(encodeText(event.status, align = 3)).build()
    is ReaderCommandResult.ReaderCommandOutcome -> FrameWriter(seqNum, 1031).withPayload(byteArrayOf(event.code.toByte())).build()
    else -> throw IllegalArgumentException("Unsupported command ${event.javaClass.simpleName}")
}

/**
 * Only the first tag-20 element counts: its first byte 0, 1 or 2 maps to an attempt state. Any
 * other byte, or no such element, gives None.
 */
fun readRetryStatus(response: Packet): AttemptState {
    return lazyApply(response.header) { it.next() }.filter { it.tag == 20L }.map {
        when (it[0].toInt()) {
            0 -> AttemptState.FirstAttempt
            1 -> AttemptState.Retry
            2 -> AttemptState.LastAttempt
            else -> AttemptState.None
        }
    }.firstOrNull() ?: AttemptState.None
}

/**
 * Falls back to defaultEntryMode when no one-byte tag-15 element exists, and throws AssertionError
 * if that fallback is null as well. An unknown code throws IllegalArgumentException instead.
 */
fun readPaymentMethod(response: Packet, defaultEntryMode: CardEntryMode? = null): CardEntryMode {
    lazyApply(response.header) { it.next() }.forEach {
        // return@forEach skips only this element.
        if (it.tag != 15L) return@forEach
        // forEach is inline, so this return leaves readPaymentMethod and the first one-byte tag-15
        // element decides the result.
        if (it.size == 1) return when (it[0].toInt()) {
            0x00 -> CardEntryMode.Chip
            0x01 -> CardEntryMode.Contactless
            0x02 -> CardEntryMode.Swipe
            else -> throw IllegalArgumentException("Unknown payment method tag 0x${it[0].toInt()}")
        }
    }
    if (defaultEntryMode == null) throw AssertionError("No payment method in command $response")
    return defaultEntryMode
}

/**
 * The first one-byte tag-8 element decides, with codes 1 to 5 mapped to methods. Other codes, or
 * no such element, give Unknown.
 */
fun readCvmResult(response: Packet): CvmMethod {
    lazyApply(response.header) { it.next() }.forEach {
        if (it.tag != 8L || it.size != 1) return@forEach
        return when (it[0].toInt()) {
            0x01 -> CvmMethod.OfflinePin
            0x02 -> CvmMethod.OnlinePin
            0x03 -> CvmMethod.Signature
            0x04 -> CvmMethod.NoCvm
            0x05 -> CvmMethod.OnDevice
            else -> CvmMethod.Unknown
        }
    }
    return CvmMethod.Unknown
}

/**
 * Decodes the six BCD bytes of tag 2, or returns -1 when they are missing.
 */
fun readExpiryDate(response: Packet): Long {
    // Elements are pulled lazily until next returns null, and nothing after the first tag-2
    // element is read.
    val tagged = sequenceOf(response.header).map { tagged -> sequence { while (true) tagged.next()?.let { yield(it) } ?: break } }.flatten().firstOrNull { it.tag == 2L }
    if (tagged == null || tagged.size != 6) return -1L
    var expiry = 0L
    tagged.forEach {
        val unsigned = it.toLong() and 0xFF
        // Each byte holds two decimal digits in its nibbles; for example, 0x25 adds 2 * 10 + 5 =
        // 25 after shifting the earlier value two digits left.
        expiry = expiry * 100 + unsigned / 16 * 10 + unsigned % 16
    }
    return expiry
}

/**
 * Every element is visited once, and a later element with the same tag overwrites an earlier one.
 * A field keeps its default when its tag is missing or has the wrong size.
 */
fun readTerminalInfo(response: Packet): SessionConfig {
    var ip = 0L
    var plutoId: String? = null
    var ipString: String? = null
    var netmask: String? = null
    var defaultGateway: String? = null
    var modemStatus: Result2 = Result2.Absent
    var imeiFlags: Flags? = null
    var publicIp = 0
    lazyApply(response.header) { it.next() }.forEach {
        if (it.tag == 3L && it.size == 4) {
            // Four bytes read as a big-endian unsigned value, printed in decimal and padded to 10
            // digits. For example, 00 00 01 00 gives "0000000256", and the Long keeps FF FF FF FF
            // positive as 4294967295.
            plutoId = ((it[0].toLong() and 0xFF shl 24) or (it[1].toLong() and 0xFF shl 16)
                    or (it[2].toLong() and 0xFF shl 8) or (it[3].toLong() and 0xFF))
                .toString().padStart(10, '0')
        }
        if (it.tag == 1L && it.size == 4) {
            // The same four bytes are stored both as dotted decimal and as an unsigned Long.
            ipString = "${it[0].toInt() and 0xFF}.${it[1].toInt() and 0xFF}.${it[2].toInt() and 0xFF}.${it[3].toInt() and 0xFF}"
            ip = ((it[0].toLong() and 0xFF shl 24) or (it[1].toLong() and 0xFF shl 16)
                    or (it[2].toLong() and 0xFF shl 8) or (it[3].toLong() and 0xFF))
        }
        if (it.tag == 9L && it.size == 4) {
            netmask = "${it[0].toInt() and 0xFF}.${it[1].toInt() and 0xFF}.${it[2].toInt() and 0xFF}.${it[3].toInt() and 0xFF}"
        }
        if (it.tag == 10L && it.size == 4) {
            defaultGateway = "${if (it[0].toInt() != 0) (it[0].toInt() and 0xFF).toString() else ""}" +
                    "${it[1].toInt() and 0xFF}.${it[2].toInt() and 0xFF}${it[3].toInt() and 0xFF}"
        }
        if (it.tag == 7L && it.size > 1) {
            // The second byte being non-zero is the flag. The first byte is passed signed, so 0xFF
            // becomes -1.
            modemStatus = Result2.create(it[1] != 0.toByte(), it[0].toInt())
        }
        if (it.tag == 12L && it.size > 1) {
            // Bit 0x10 of the second byte sets active and bit 0x01 sets encrypted; the other three
            // flags are fixed.
            imeiFlags = Flags(
                active = (it[1].toInt() and 0x10) == 0x10,
                encrypted = (it[1].toInt() and 0x01) == 0x01,
                signed = true,
                verified = false,
                extended = false
            )
        }
        if (it.tag == 6L) {
            // Only the element's size is kept, not its content.
            publicIp = it.size
        }
    }
    // Copied into vals because vars that a lambda modifies cannot be smart-cast after null checks.
    val ipValue = ipString
    val netmaskValue = netmask
    // Software info needs both IP and netmask; the gateway may be null.
    val softwareInfo = if (ipValue != null && netmaskValue != null) {
        ReaderSoftwareInfo(ip, ipValue, netmaskValue, defaultGateway)
    } else {
        null
    }
    return SessionConfig(
        plutoId, imeiFlags, softwareInfo,
        modemStatus, publicIp
    )
}

/**
 * Collects the named entries of the 0x6F elements, numbered in reading order and sorted by their 0x87 priority.
 */
fun readEntries(response: Packet): List<NamedEntity> {
    // Ids come from this counter inside let, so only entries that end up with a name consume an
    // id. sortedBy is stable, so entries of equal priority keep their reading order.
    var seq = 0
    fun newId() = seq++
    return lazyApply(response.header) { it.next() }
        .filter { it.getPrimitiveTag() == 0x6FL }
        .flatMap { entry ->
            lazyApply(entry.read()) { it.next() }
                .filter { it.getPrimitiveTag() == 0xA5L }
                .mapNotNull {
                    // Entries without a 0x87 element keep Integer.MAX_VALUE and so sort last. From
                    // 0x87, only the low four bits are kept; for example, 0x13 gives 3.
                    var id: Int = Integer.MAX_VALUE
                    var name: TlvElement? = null
                    var locality: TlvElement? = null
                    var code: TlvElement? = null
                    lazyApply(it.read()) { child -> child.next() }.forEach { member ->
                        when (member.getPrimitiveTag()) {
                            0x50L -> name = member
                            0x9F11L -> code = member
                            0x9F12L -> locality = member
                            0x87L -> id = member[0].toInt() and 0xf
                            else -> {} //unknown
                        }
                    }
                    // Locality is used only when both 0x9F11 and 0x9F12 are present, decoded as
                    // ISO8859-<first code byte> (1 gives ISO8859-1). Otherwise the 0x50 name is
                    // read as ASCII. Charset.forName throws for an unsupported name.
                    val finalName = code?.let { locality?.asString(Charset.forName("ISO8859-${it[0]}")) }
                            ?: name?.asString(Charset.forName("ASCII"))
                    // Entries with no usable name are dropped.
                    finalName?.let { NamedEntityItem(newId(), it, id) }
                }
        }
        .sortedBy { it.order }
        .toList()
}

/**
 * A decrypted or plain container may carry padding after the frame; only the header, the payload
 * the header announces and the checksum byte are kept.
 */
fun Packet.stripPadding(): Packet {
    val raw = bytes
    // The header is six bytes plus one checksum byte; for example, a payload size of 10 keeps 17
    // bytes. Arrays no longer than that are returned as the same packet.
    val frameLength = size + 7
    return if (raw.size > frameLength) Packet.factory.create(raw, 0, frameLength) else this
}
