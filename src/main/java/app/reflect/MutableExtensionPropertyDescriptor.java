/*
 * Writable form of the two-receiver property. Its setter is a Function3 taking both receivers and
 * the new value and returning Unit.
 */
package app.reflect;

import kotlin.reflect.KProperty;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public interface MutableExtensionPropertyDescriptor<D, E, V> extends TwoReceiverPropertyDescriptor<D, E, V>, KProperty<V> {
    ExtensionSetterDescriptor<D, E, V> getSetter();

    public interface ExtensionSetterDescriptor<D, E, V> extends ExtendedCallableDescriptor<V>, Function3<D, E, V, Unit> {
    }
}
