/*
 * Decides which receipt actions can be offered for a receipt. Each ActionType is mapped to an
 * AvailabilityCheck, and getAvailableActions asks each check in enum order and collects the types
 * that pass. Both checks registered in the constructor accept every receipt, so both actions are
 * listed for any receipt.
 */
package app.receipt2;

import com.cyridor.dispatch.x.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionAvailability {
    HashMap<ActionType, AvailabilityCheck> availability = new HashMap<>();

    public ActionAvailability() {
        availability.put(ActionType.VIEW, new AvailabilityCheck() {
            @Override
            public boolean isAvailable(ReceiptSummary receipt) {
                return true;
            }
        });
        availability.put(ActionType.PRINT_DUPLICATE, new AvailabilityCheck() {
            @Override
            public boolean isAvailable(ReceiptSummary receipt) {
                return true;
            }
        });
    }

    List<ActionType> getAvailableActions(ReceiptSummary summary) {
        List<ActionType> result = new ArrayList<>();
        for(ActionType type : ActionType.values()) {
            // Every enum constant needs a registered check, because a constant without one makes
            // get return null and this call throw.
            if(availability.get(type).isAvailable(summary)) {
                result.add(type);
            }
        }
        return result;
    }

    public enum ActionType {
        VIEW(R.string.View),
        PRINT_DUPLICATE(R.string.Duplicate);

        final int resourceId;
        ActionType(int resourceId) {
            this.resourceId = resourceId;
        }

        int getLabelResId() {
            return resourceId;
        }
    }

    interface AvailabilityCheck {
        boolean isAvailable(ReceiptSummary summary);
    }
}
