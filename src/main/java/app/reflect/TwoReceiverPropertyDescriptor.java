package app.reflect;

import kotlin.jvm.functions.Function2;

public interface TwoReceiverPropertyDescriptor<D, E, V> extends PropertyDescriptor<V>, Function2<D, E, V> {
    /**
     * Finding the delegate needs both receivers, in the same order as the getter.
     */
    Object getDelegate(D d, E e);

    TwoReceiverGetterDescriptor<D, E, V> getGetter();

    public interface TwoReceiverGetterDescriptor<D, E, V> extends PropertyDescriptor.GetterDescriptor<V>, Function2<D, E, V> {
    }
}
