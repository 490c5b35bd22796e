package bluetooth3;

/**
 * A packet containing a basic frame structure and payload.
 */
public final class Packet {

	/**
	 * The command byte.
	 */
	private final byte command;

	/**
	 * The frame payload.
	 */
	private final byte[] payload;

	/**
	 * Constructs a new packet.
	 *
	 * @param command
	 * 		The command byte of the packet.
	 * @param payload
	 * 		The payload byte array of the packet.
	 */
	public Packet(byte command, byte[] payload) {
		this.command = command;
		// The array is kept as given. Later changes by the caller show through getPayload.
		this.payload = payload;
	}

	/**
	 * Returns the command byte of the packet.
	 *
	 * @return The command byte of the packet.
	 */
	public byte getCommand() {
		return command;
	}

	/**
	 * Returns the payload byte array of the packet.
	 *
	 * @return The payload byte array of the packet.
	 */
	public byte[] getPayload() {
		return payload;
	}
}
