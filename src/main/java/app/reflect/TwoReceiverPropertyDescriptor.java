/*
 * Property read by applying it to two receivers, D then E, through Function2. getDelegate and the
 * getter take the same pair.
 */
package app.reflect;

import kotlin.reflect.KProperty;
import kotlin.jvm.functions.Function2;

public interface TwoReceiverPropertyDescriptor<D, E, V> extends KProperty<V>, Function2<D, E, V> {
    Object getDelegate(D d, E e);

    TwoReceiverGetterDescriptor<D, E, V> getGetter();

    public interface TwoReceiverGetterDescriptor<D, E, V> extends KProperty.Getter<V>, Function2<D, E, V> {
    }
}
