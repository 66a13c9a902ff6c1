package app.func;

import kotlin.Function;

/*
 * Function that takes 8 arguments
 */

public interface Function8<P1, P2, P3, P4, P5, P6, P7, P8, R> extends Function<R> {

}
