package app.func;

import n4.a_2;

/*
 * Function that takes 3 arguments
 */

public interface Function3<P1, P2, P3, R> extends a_2<R> {

}
