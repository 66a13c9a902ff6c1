/*
 * Writable form of the receiverless property. Its setter is a Function1 that takes the new value
 * and returns Unit.
 */
package app.reflect;

import kotlin.reflect.KProperty;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface MutableLocalPropertyDescriptor<V> extends DelegatedPropertyDescriptor<V>, KProperty<V> {
    LocalSetterDescriptor<V> getSetter();

    public interface LocalSetterDescriptor<V> extends ExtendedCallableDescriptor<V>, Function1<V, Unit> {
    }
}
