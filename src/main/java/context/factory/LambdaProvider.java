/*
 * Adapts a two-argument function to Provider and calls it with the scope and parameters on each
 * resolve.
 */
package context.factory;

import kotlin.jvm.functions.Function2;

public final class LambdaProvider<T> implements Provider<T> {
  private final Function2< Scope2,  ContextParams, T> function;

  public LambdaProvider( Function2<? super Scope2, ? super ContextParams, ? extends T> function) {

       // The cast only drops the wildcards. The function still receives a Scope2 and a
       // ContextParams, and returns a value assignable to T.
       this.function = (Function2<Scope2, ContextParams, T>) function;
  }

  @Override
  public T resolve( Scope2 scope,  ContextParams params) {
       return this.function.invoke(scope, params);
  }
}
