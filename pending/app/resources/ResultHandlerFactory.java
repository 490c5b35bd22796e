/*
 * Builds a new ResultHandlerImpl around the given EventTracker2 on each call.
 */
package app.resources;

import analytics.dispatch.EventTracker2;

public final class ResultHandlerFactory {
   public static final ResultHandler create(ResultHandler.Holder action, EventTracker2 tracker) {
      return new ResultHandlerImpl(tracker);
   }
}
