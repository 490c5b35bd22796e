package app.receipt;

import printing.Printer.PrinterType;

/**
 * Process-wide printer type for receipts, ESC until changed. Null makes printReceipt skip
 * printing.
 */
public class ReceiptSettings {
	static PrinterType mode = PrinterType.ESC;
	public static PrinterType getMode() {
		return mode;
	}
	
	public static void setMode(PrinterType mode) {
		ReceiptSettings.mode = mode;
	}
}
