package app.func;

import kotlin.Function;

/*
 * Function that takes no arguments
 */

public interface Function0<R> extends Function<R> {

	/**
	 * A call with no inputs that returns a value of type R.
	 */
	public R invoke();
}
