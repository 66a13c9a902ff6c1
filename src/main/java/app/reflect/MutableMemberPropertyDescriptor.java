/*
 * Writable form of the member property. Its setter is a Function2 that takes the receiver and the
 * new value and returns Unit.
 */
package app.reflect;

import kotlin.reflect.KProperty;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public interface MutableMemberPropertyDescriptor<T, V> extends MemberPropertyDescriptor<T, V>, KProperty<V> {
    MemberSetterDescriptor<T, V> getSetter();

    public interface MemberSetterDescriptor<T, V> extends ExtendedCallableDescriptor<V>, Function2<T, V, Unit> {
    }
}
