/*
 * Four-argument function extending Kotlin's Function whose invoke may throw IOException.
 */
package app.functions;

import java.io.IOException;

import kotlin.Function;

public interface QuadFunction<P1, P2, P3, P4, R> extends Function<R> {
    R invoke(P1 p1, P2 p2, P3 p3, P4 p4) throws IOException;
}
