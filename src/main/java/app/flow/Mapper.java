/*
 * Single-value callback shaped as a Kotlin suspend function that returns Unit.
 */
package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public abstract class Mapper<T> {
    public abstract Object mapValue(T v, Continuation<? super Unit> cont);
}
