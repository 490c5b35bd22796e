/*
 * Produces a value of type T from a scope and context parameters.
 */
package context.factory;

public interface Provider<T> {
  T resolve(Scope2 scope, ContextParams params);

}
