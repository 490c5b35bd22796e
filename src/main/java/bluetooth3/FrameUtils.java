package bluetooth3;

import java.util.Collection;
import java.util.List;

public class FrameUtils {

	/**
	 * Array of allowable hex digits ordered by index.
	 */
	private static final char[] hexDigits = "0123456789abcdef".toCharArray();

	/**
	 * Builds a command request with the specified command to send to the
	 * meter to get info.
	 *
	 * @param cmd
	 * 		The command to send to the meter.
	 *
	 * @return A full formatted command request byte array to send to the meter.
	 */
	public static byte[] buildCommand(byte cmd) {
		return buildFrame(cmd, null);
	}

	/**
	 * Builds a frame from the provided frame payload and returns a complete byte
	 * array frame ready to send to the meter.
	 *
	 * @param messageType
	 * 		The type of message to make a request for.
	 * @param payload
	 * 		The frame payload that need to be sent through the frame to
	 * 		communicate with the meter.
	 *
	 * @return A byte array of a complete frame.
	 */
	public static byte[] buildFrame(byte messageType, byte[] payload) {
		// The layout is STX, type, length, payload, checksum, ETX, which is five bytes besides the
		// payload. A 3-byte payload gives an 8-byte frame.
		final int basicLen = 5;
		final int payloadLen = payload == null ? 0 : payload.length;
		final int frameLength = basicLen + payloadLen;

		final byte[] frame = new byte[frameLength];

		/* Populate the frame: STX, type, length, payload, checksum, ETX */
		int i = 0;
		frame[i] = 2;
		frame[++i] = messageType;
		// The length is cast to a byte. Payloads over 127 bytes read back as negative and those
		// over 255 wrap.
		frame[++i] = frameLength > 5 ? (byte) payload.length : 0x00;
		/* Copy payload if present */
		if (frameLength > basicLen) {
			for (int j = 0; j < payload.length; j++) {
				frame[++i] = payload[j];
			}
		}

		// This XORs every byte before the checksum slot. For command 0x10 with no payload the
		// checksum is 0x02^0x10^0x00 = 0x12, giving 02 10 00 12 03.
		frame[++i] = checksum(frame, i); // Compute the Check Sum
		frame[++i] = 3;

		return frame;
	}

	/**
	 * Returns a new array copy of specified length of bytes from the source byte
	 * array starting at the index provided as a parameter.
	 *
	 * @param source
	 * 		The byte array to copy from.
	 * @param startIndex
	 * 		The index to start copying from.
	 * @param length
	 * 		The length of the byte array to create in copy.
	 *
	 * @return A new array copy of length specified of the bytes of the source array,
	 *         beginning at the startIndex specified.
	 */
	public static byte[] copyRange(byte[] source, int startIndex, int length) {
		// A range past the end gives an empty array instead of throwing. A negative startIndex
		// still throws in arraycopy.
		if (length < 0) {
			return new byte[0];
		} else if (source.length < startIndex + length) {
			return new byte[0];
		}
		byte[] result = new byte[length];
		System.arraycopy(source, startIndex, result, 0, length);
		return result;
	}

	/**
	 * Calculates a check-sum by xor each byte in the array starting from a stop point
	 * defined as the parameter to the stop index.
	 *
	 * @param arr
	 * 		The byte array specimen to xor the chars/bytes in.
	 * @param stopAt
	 * 		The stop index to compute the check-sum until.
	 *
	 * @return A check-sum byte calculated from the byte array specimen starting from
	 *         array index 0 to stopAt.
	 */
	public static byte checksum(byte[] arr, int stopAt) {
		/* Total xor checksum of each byte */
		byte sum = 0x00;
		/* Xor each byte */
		for (int i = 0; i < stopAt; i++) {
			// stopAt is exclusive.
			sum ^= arr[i];
		}
		return sum;
	}

	/**
	 * Returns the command byte of the frame.
	 *
	 * @return The command byte of the frame.
	 */
	public static byte getCommandByte(byte[] frame) {
		return frame[1];
	}

	/**
	 * Returns the payload (data) portion of the frame.
	 *
	 * @return The payload of the frame.
	 */
	public static byte[] getFramePayload(byte[] frame) {
		// The length byte is signed, so values above 127 become negative and yield an empty
		// payload.
		final int len = frame[2];
		return copyRange(frame, 3, len);
	}

	/**
	 * Returns the length byte of the buffered frame plus 3, or -1 while
	 * fewer than 5 bytes are buffered.
	 */
	public static int getFrameLength(List<Byte> buffer) {
		// This counts STX, type and length plus the payload. At least five bytes must be buffered.
		return (buffer.size() > (5 - 1)) ?
				(buffer.get(2) + 3) : -1;
	}


	public static byte[] toByteArray(Collection<Byte> buffer) {
		byte[] temp = new byte[buffer.size()];
		// This starts at -1 because of the pre-increment.
		int i = -1;
		for (byte b : buffer) {
			temp[++i] = b;
		}
		return temp;
	}

	/**
	 * Parses an ASCII string of digit characters to an integer.
	 *
	 * @param ascii
	 * 		The ASCII byte array to convert to an integer.
	 *
	 * @return An integer of the digits in the ASCII byte array, or 0 if it cannot be parsed.
	 */
	public static int parseAsciiInt(byte[] ascii) {
		/* Convert to an integer */
		int result = 0;
		try {
			// Empty, signed-out-of-range or non-digit text (spaces included) yields 0, the same as
			// a real "0".
			result = Integer.parseInt(new String(ascii));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static int parseAsciiIntRange(byte[] arr, int start, int length) {

		byte[] astr = copyRange(arr, start, length);
		// A range outside the array yields 0 without parsing.
		return astr.length > 0 ? parseAsciiInt(astr) : 0;
	}

	public static String toText(byte[] bytes) {
		return (bytes == null || bytes.length <= 0) ? "" : new String(bytes);
	}

	public static String toTextRange(byte[] arr, int start, int length) {
		final byte[] astr = copyRange(arr, start, length);
		return (astr.length <= 0) ? "" : new String(astr);
	}

}
