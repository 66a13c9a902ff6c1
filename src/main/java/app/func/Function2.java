package app.func;

import n4.a_2;

/*
 * Function that takes 2 arguments
 */

public interface Function2<P1, P2, R> extends a_2<R> {

	/**
	 * A two-argument call: arguments arrive in declared order, P1 then P2.
	 */
	public R invoke(P1 arg1, P2 arg2);
}
