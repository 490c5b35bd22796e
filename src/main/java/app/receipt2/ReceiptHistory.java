/*
 * Keeps the receipts created here in memory, newest first, and builds each one from a job and its
 * fare receipt. createReceipt builds the data object once and wraps it in a ReceiptSummary. That
 * summary fixes its timestamp and fare sums at creation, while its text is rendered from the
 * template on each getText call.
 */
package app.receipt2;

import android.content.Context;

import app.jobs.JobController;
import app.jobs.SessionManager;
import json.JsonObject2;
import model.Job;

import com.cyridor.common.data.job.fare.Fare;
import com.cyridor.common.data.job.fare.FareComponent;
import com.cyridor.common.data.job.fare.FareReceipt;

import java.util.LinkedList;
import java.util.List;

public class ReceiptHistory {
    LinkedList<ReceiptSummary> receipts = new LinkedList<>();
    ReceiptDataBuilder builder;
    public ReceiptHistory(SessionManager sessionManager, JobController settings, Context context) {
        this.builder = new ReceiptDataBuilder(sessionManager, settings, context);
    }

    public void addReceipt(ReceiptSummary summary) {
        // Adding at the front keeps the list in newest-first order.
        receipts.addFirst(summary);
    }

    public ReceiptSummary createReceipt(Job job, FareReceipt fareReceipt) {
        JsonObject2 json = builder.buildReceiptData(fareReceipt, job);
        ReceiptSummary summary = new ReceiptSummary() {

            long timestamp = SessionManager.currentServerTime();
            FareComponent sum = Fare.getSum(fareReceipt.fare);

            @Override
            public long getTimestamp() {
                return timestamp;
            }

            @Override
            public String getText() {
                // Rendering errors become an Error: text instead of propagating, so callers such
                // as printing still receive a string.
                try {
                    return builder.renderTemplate(json);
                } catch(Exception ex) {
                    return "Error: " + ex.getMessage();
                }
            }

            @Override
            public long getSubTotal() {
                return sum.sub;
            }

            @Override
            public long getTax() {
                return sum.vat;
            }

            @Override
            public long getTotal() {
                return sum.tot;
            }

            @Override
            public String getId() {
                return Long.toString(job.id);
            }
        };
        addReceipt(summary);
        return summary;
    }

    /**
     * Returns the stored list itself, so callers also see receipts added later.
     */
    public List<ReceiptSummary> getReceipts() {
        return receipts;
    }

}
