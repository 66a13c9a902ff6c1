package app.reflect;

import kotlin.jvm.functions.Function1;

public interface MemberPropertyDescriptor<T, V> extends PropertyDescriptor<V>, Function1<T, V> {
    /**
     * Finding the delegate needs the same receiver instance the getter takes.
     */
    Object getDelegate(T t);

    MemberGetterDescriptor<T, V> getGetter();

    public interface MemberGetterDescriptor<T, V> extends PropertyDescriptor.GetterDescriptor<V>, Function1<T, V> {
    }
}
