package printer.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Stand-in for the base port class of the Star printer I/O library (not served): holds the
 * address, timeout and socket streams a port uses, connects on creation and writes bytes.
 */
abstract class BasePrinter {
	protected String address;
	protected String info;
	protected int timeout;
	protected boolean keepAlive = true;
	protected boolean tcpNoDelay = true;
	protected Socket socket;
	protected DataInputStream input;
	protected DataOutputStream output;
	protected PrinterStatus lastStatus;
	protected int printEndWait;

	BasePrinter(String address, String info, int timeout) throws PrinterException {
		this.address = address;
		this.info = info;
		this.timeout = timeout;
		connect();
	}

	protected abstract void connect() throws PrinterException;

	public abstract PrinterStatus getStatus() throws PrinterException;

	public abstract PrinterStatus finishPrint() throws PrinterException;

	public abstract PrinterStatus waitForPrintEndCounter() throws PrinterException;

	public synchronized void write(byte[] data, int offset, int length) throws PrinterException {
		try {
			output.write(data, offset, Math.min(length, data.length - offset));
			output.flush();
		} catch (IOException e) {
			throw new PrinterException(e.getMessage());
		}
	}
}
