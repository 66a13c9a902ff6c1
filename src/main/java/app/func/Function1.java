package app.func;

import kotlin.Function;

/*
 * Function that takes 1 argument
 */

public interface Function1<P1, R> extends Function<R> {

	/**
	 * A single-argument call: takes a P1 and returns an R.
	 */
	public R invoke(P1 arg);
}
