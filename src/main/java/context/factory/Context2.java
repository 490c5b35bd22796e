/*
 * A Scope2 that can also hand out a Keys.Binding for registering new values.
 */
package context.factory;

public interface Context2 extends Scope2 {
      Keys.Binding getBinding();
}
