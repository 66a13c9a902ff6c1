/*
 * Kotlin callable type that adds external, infix, inline and operator flags and declares isSuspend
 * again.
 */
package app.reflect;

import kotlin.Function;
import kotlin.reflect.KCallable;

public interface CallableDescriptor<R> extends KCallable<R>, Function<R> {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    @Override
    boolean isSuspend();
}
