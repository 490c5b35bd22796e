package printer.net;

/** Stand-in for the Star printer I/O library's port exception (not served). */
public class PrinterException extends Exception {
	public PrinterException(String message) {
		super(message);
	}
}
