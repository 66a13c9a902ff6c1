package app.reflect;

import kotlin.Function;

/**
 * Also a kotlin Function returning R, so it can be passed wherever a function is expected.
 */
public interface CallableDescriptor<R> extends BaseCallableDescriptor<R>, Function<R> {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    @Override
    boolean isSuspend();
}
