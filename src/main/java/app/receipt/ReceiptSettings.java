package app.receipt;

import printer.PrinterType.Kind;

/**
 * Process-wide printer type for receipts, ESC until changed. Null makes printReceipt skip
 * printing.
 */
public class ReceiptSettings {
	static Kind mode = Kind.ESC;
	public static Kind getMode() {
		return mode;
	}
	
	public static void setMode(Kind mode) {
		ReceiptSettings.mode = mode;
	}

	/** The printer type chosen in Settings (pref_main_printer_type: NONE, STAR or ESC). */
	public static void setMode(String type) {
		setMode("NONE".equals(type) ? null : Kind.valueOf(type));
	}
}
