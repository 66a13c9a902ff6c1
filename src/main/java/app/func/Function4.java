package app.func;

import n4.a_2;

/*
 * Function that takes 4 arguments
 */

public interface Function4<P1, P2, P3, P4, R> extends a_2<R> {

}
