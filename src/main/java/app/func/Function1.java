package app.func;

import n4.a_2;

/*
 * Function that takes 1 argument
 */

public interface Function1<P1, R> extends a_2<R> {

	/**
	 * A single-argument call: takes a P1 and returns an R.
	 */
	public R invoke(P1 arg);
}
