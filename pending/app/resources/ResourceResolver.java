/*
 * Hands ResourceKey lookups to EventDispatcher.Companion and returns the dispatcher it resolves.
 */
package app.resources;

public final class ResourceResolver {
   static {
      EventDispatcher.Factory factory = EventDispatcher.Companion;
   }

   public static EventDispatcher resolve(ResourceKey key) {
      return EventDispatcher.Companion.resolve(key);
   }
}
