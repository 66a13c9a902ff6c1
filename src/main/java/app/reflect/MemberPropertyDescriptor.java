/*
 * Property read by applying it to a receiver T through Function1. Both getDelegate and the getter
 * take that receiver.
 */
package app.reflect;

import kotlin.reflect.KProperty;
import kotlin.jvm.functions.Function1;

public interface MemberPropertyDescriptor<T, V> extends KProperty<V>, Function1<T, V> {
    Object getDelegate(T t);

    MemberGetterDescriptor<T, V> getGetter();

    public interface MemberGetterDescriptor<T, V> extends KProperty.Getter<V>, Function1<T, V> {
    }
}
