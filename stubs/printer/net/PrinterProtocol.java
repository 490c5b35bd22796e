package printer.net;

/**
 * Stand-in for the Star printer I/O library's status helpers (not served): reads the automatic
 * status bytes (byte 2: 0x08 offline, 0x20 cover open; byte 5: 0x08 paper empty) and the print
 * end counter answer (ESC GS 03 ... counter at offset 6).
 */
final class PrinterProtocol {
	private PrinterProtocol() {
	}

	static void parseStatus(PrinterStatus status) {
		byte[] s = status.statusData;
		status.offline = (s[2] & 0x08) != 0;
		status.coverOpen = (s[2] & 0x20) != 0;
		status.paperEmpty = (s[5] & 0x08) != 0;
	}

	/** Milliseconds to wait for the jobs still queued, one second a job, or 0 when none is. */
	static int calcPrintEndWait(byte[] header, int timeout) {
		int pending = header[0] & 0xFF;
		return pending == 0 ? 0 : Math.max(timeout, pending * 1000);
	}

	/** The counter of jobs not yet printed, or -1 when the answer is not a counter answer. */
	static int getPrintEndCounter(byte[] response) {
		if (response[0] != 0x1B || response[1] != 0x1D || response[2] != 0x03) return -1;
		return response[6] & 0xFF;
	}
}
