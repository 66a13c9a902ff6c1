package app.func;

import kotlin.Function;

/*
 * Function that takes 3 arguments
 */

public interface Function3<P1, P2, P3, R> extends Function<R> {

}
