/*
 * Turns receipt text into documents and delivers them, one writer line per text line. printReceipt
 * sends the text to the printer kind set in ReceiptSettings, on a background thread. sendAsPdf
 * renders a PDF and hands its bytes to emailReceipt, which mails them as an attachment through
 * UserApi. Email problems are shown to the user as toasts, while print outcomes are not reported.
 */
package app.receipt;

import app.jobs.JobController;
import app.jobs.SessionManager;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.data.relay.RelayMailRequest;

import printing.BluetoothEngineFactory;
import printer.DocumentCallback;
import printer.DocumentResult;
import printer.PrinterType.Kind;

import net.ApiContext;
import net.ResponseCallback;

import printing.receipt.ReceiptJob;
import printing.receipt.ReceiptPrinterFactory;
import printing.receipt.ReceiptWriter;

import server.api.UserApi;

import app.receipt2.ReceiptSummary;

import json.JsonObject2;

public class ReceiptSender {
	final Context 		context;
	final JobController	connection;
	final SessionManager		session;

	public ReceiptSender(Context context, SessionManager session, JobController connection) {
		this.context = context;
		this.connection = connection;
		this.session = session;
	}

	public void sendAsPdf(final ReceiptSummary summary, final String recipient) {
		// An exception while building the PDF job is only logged. A print failure shows the error
		// toast, and success passes the document bytes on to emailReceipt.
		try {
			BluetoothEngineFactory db = new BluetoothEngineFactory();
			ReceiptPrinterFactory printerFactory = new ReceiptPrinterFactory(context, db);
			ReceiptJob job = printerFactory.createPrinter(Kind.PDF);
			String[] lines = summary.getText().split("\n");
			ReceiptWriter writer = job.getWriter();
			for (String line : lines) {
				writer.addLine(line);
			}

			job.print(new DocumentCallback() {
				public void onFailure(Exception e) {
					Toast.makeText(context, context.getString(R.string.Error_sending_receipt), Toast.LENGTH_LONG).show();
				}

				public void onSuccess(DocumentResult file) {
					emailReceipt(summary, recipient, file.getData());
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void emailReceipt(final ReceiptSummary summary, String recipient, byte[] data) {
		
		// Without a session nothing is sent; the user sees a "Not connected" toast instead.
		if(!session.hasSession()) {
			
			Toast
				.makeText(context, "Not connected", Toast.LENGTH_LONG)
				.show();
			
			return;
		}
		
		// These callbacks are empty; the outcome is reported through the ResponseCallback passed
		// to sendRelayMail.
		UserApi relayApi = new UserApi(
			new ApiContext() {
				@Override
				public void onError(int cmdCode) {
				}

				@Override
				public void onSuccess(int cmdCode) {
				}
			});

		try {
			RelayMailRequest.Attachment attachment = new RelayMailRequest.Attachment();
			attachment.content_type = "application/pdf";
			// Built from the localized Receipt string and the summary id, for example
			// "Receipt_42.pdf" when the string is "Receipt" and the id is 42.
			attachment.filename = context.getString(R.string.Receipt) + "_" + summary.getId() + ".pdf";
			// NO_WRAP keeps the Base64 text on one line, without the line breaks that the default
			// flag inserts.
			attachment.data = Base64.encodeToString(data, Base64.NO_WRAP);
			Log.i("ReceiptPrinter", "PDF attachment size: " + data.length);
			RelayMailRequest request = new RelayMailRequest();
			request.subject = context.getString(R.string.Receipt) + " #" + summary.getId();
			request.body = "";
			request.recipient = recipient;
			request.attachments.add(attachment);
			relayApi.sendRelayMail(request, new ResponseCallback() {
				@Override
				public int onError(String cmd, Object requestData, int data) {
					// The status is shown in hex, so status 404 appears as "code: 194".
					Toast.makeText(
						context,
						context.getString(R.string.Error_sending_receipt) + " code: " + Integer.toHexString(data),
						Toast.LENGTH_LONG)
							.show();
					return 0;
				}

				@Override
				public void onResponse(String cmd, Object requestData, JsonObject2 response) {
					Toast.makeText(context, context.getString(R.string.Receipt_sent), Toast.LENGTH_LONG).show();
				}
			}, null);
		} catch (Exception e) {
			// An exception while building or queuing the request shows the same error toast.
			Toast.makeText(context, context.getString(R.string.Error_sending_receipt), Toast.LENGTH_LONG).show();
		}

	}
	
	public void printReceipt(String text) {
				
		try {
			// A null kind, which ReceiptSettings.setMode stores for "NONE", turns printing off.
			Kind type = ReceiptSettings.getMode();

			if (type == null) {
				return;
			}

			BluetoothEngineFactory db = new BluetoothEngineFactory();
			ReceiptPrinterFactory printerFactory = new ReceiptPrinterFactory(context, db);
			final ReceiptJob job = printerFactory.createPrinter(type);

			String[] lines = text.split("\n");
			ReceiptWriter writer = job.getWriter();

			for (String line : lines) {
				writer.addLine(line);
			}

			// Only print runs on the new thread, so the caller does not wait for it; the writer
			// was already filled on the calling thread. The empty callbacks mean the result is not
			// reported.
			Thread t = new Thread() {
				public void run() {
					job.print(new DocumentCallback() {
						public void onFailure(Exception e) {
						}

						public void onSuccess(DocumentResult file) {
						}
					});
				};
			};
			t.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	

}
