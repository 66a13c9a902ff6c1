package app.func;

import n4.a_2;

/*
 * Function that takes no arguments
 */

public interface Function0<R> extends a_2<R> {

	/**
	 * A call with no inputs that returns a value of type R.
	 */
	public R invoke();
}
