/*
 * Declares trackChanges, which receives the previous and current TippingService state. The factory
 * constant is a singleton Mapper that wraps an EventTracker2 in a new TippingAnalytics on each
 * invoke.
 */
package tipping;

import analytics.dispatch.EventTracker2;
import app.functions.Mapper;

public interface ItemMerger {

    void trackChanges(TippingService.State old, TippingService.State current);

    ItemMergerFactory factory = ItemMergerFactory.instance;

    final class ItemMergerFactory implements Mapper<EventTracker2, ItemMerger> {

        static final ItemMergerFactory instance = new ItemMergerFactory();

        private ItemMergerFactory() {

        }

        @Override
        public ItemMerger invoke(EventTracker2 analytics) {

            return new TippingAnalytics(analytics);
        }
    }
}
