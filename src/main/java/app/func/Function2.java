package app.func;

import kotlin.Function;

/*
 * Function that takes 2 arguments
 */

public interface Function2<P1, P2, R> extends Function<R> {

	/**
	 * A two-argument call: arguments arrive in declared order, P1 then P2.
	 */
	public R invoke(P1 arg1, P2 arg2);
}
