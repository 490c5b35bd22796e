package printer.net;

/**
 * Stand-in for the Star printer I/O library's status record (not served): the raw status bytes
 * read from the printer and the flags parsed from them.
 */
public class PrinterStatus implements Cloneable {
	public byte[] statusData = new byte[9];
	public int statusLength;
	public boolean offline;
	public boolean coverOpen;
	public boolean paperEmpty;

	@Override
	public Object clone() {
		try {
			PrinterStatus copy = (PrinterStatus) super.clone();
			copy.statusData = statusData.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
