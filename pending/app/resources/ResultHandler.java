/*
 * Declares a one-method callback that takes a ResourceKey, plus a singleton Holder instance.
 */
package app.resources;

public interface ResultHandler {
   Holder HOLDER = Holder.INSTANCE;

   void handle(ResourceKey key);

   final class Holder {
      static final Holder INSTANCE = new Holder();

      private Holder() {
      }
   }
}
