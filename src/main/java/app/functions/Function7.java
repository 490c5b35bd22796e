/*
 * Generic function type over six parameter types and a result, declaring no invoke.
 */
package app.functions;

import kotlin.Function;

public interface Function7<P1, P2, P3, P4, P5, P6, R> extends Function<R> {
}
