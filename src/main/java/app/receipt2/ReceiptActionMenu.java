/*
 * Shows a dialog listing the actions available for a receipt and runs the matching handler when
 * the user picks one. The list comes from ActionAvailability, and each label comes from its
 * ActionType's string resource. The picked index maps back into that same list to find the handler
 * in the handlers map. Viewing hands a summary fragment to the host activity. Printing a duplicate
 * opens a print dialog, collects its choices and acts on them when the dialog finishes.
 */
package app.receipt2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import app.receipt.ReceiptDelivery;
import app.receipt.ReceiptDialogs;
import app.receipt.ReceiptSender;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.FragmentActionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReceiptActionMenu {

    final DriverApp driverApp;
    final Activity activity;
    FragmentActionListener host;

    ActionAvailability availability = new ActionAvailability();

    HashMap<ActionAvailability.ActionType, ActionHandler> handlers = new HashMap<>();

    /**
     * The activity must implement FragmentActionListener, or the cast at the end throws
     * ClassCastException. Handlers are registered before the fields are assigned, which works
     * because they read host and driverApp only when they run.
     */
    public ReceiptActionMenu(DriverApp app, Activity activity) {
        handlers.put(ActionAvailability.ActionType.VIEW, new ActionHandler() {
            @Override
            public void handle(ReceiptSummary receipt) {
                host.onFragmentAction(TransactionSummaryFragment.newInstance(receipt), "ViewTransactionFragment");
            }
        });
        handlers.put(ActionAvailability.ActionType.PRINT_DUPLICATE, new ActionHandler() {
            @Override
            public void handle(ReceiptSummary summary) {
                ReceiptDialogs.showPrintDialog(getActivity(), new ReceiptDialogs.ReceiptChoiceListener() {

                    // Holds the delivery choice until onDone, so paper is used when no mode is
                    // chosen.
                    ReceiptDelivery mode = ReceiptDelivery.PAPER;

                    String email = "";

                    @Override
                    public void onDone() {
                        ReceiptSender bookingHandler = driverApp.getReceiptSender();
                        // Delivery modes other than paper and email send nothing.
                        if (mode == ReceiptDelivery.PAPER) {
                            bookingHandler.printReceipt(summary.getText());
                        } else if (mode == ReceiptDelivery.EMAIL) {
                            bookingHandler.sendAsPdf(summary, email);
                        }
                    }

                    @Override
                    public void onModeChosen(ReceiptDelivery choice) {
                        mode = choice;
                    }

                    @Override
                    public void onEmailEntered(String email) {
                        this.email = email;
                    }
                });
            }
        });

        this.driverApp = app;
        this.activity = activity;
        this.host = (FragmentActionListener) activity;
    }

    Activity getActivity() {
        return activity;
    }

    public void showActions(ReceiptSummary summary) {
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setTitle(driverApp.getString(R.string.Choose_an_action));
        List<ActionAvailability.ActionType> actions = availability.getAvailableActions(summary);
        List<String> labels = new ArrayList<>();
        for(ActionAvailability.ActionType action : actions) {
            labels.add(driverApp.getString(action.getLabelResId()));
        }
        ab.setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Index i matches a position in actions because the labels were built from that
                // list in the same order.
                handlers.get(actions.get(i)).handle(summary);
            }
        });
        ab.show();
    }

    public interface ActionHandler {
        void handle(ReceiptSummary summary);
    }
}
