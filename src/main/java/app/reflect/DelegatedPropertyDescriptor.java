/*
 * Property read with no receiver through Function0. Its delegate takes no arguments, and its
 * getter is also callable with no arguments.
 */
package app.reflect;

import kotlin.reflect.KProperty;
import kotlin.jvm.functions.Function0;

public interface DelegatedPropertyDescriptor<V> extends KProperty<V>, Function0<V> {
    Object getDelegate();

    LocalGetterDescriptor<V> getGetter();

    public interface LocalGetterDescriptor<V> extends KProperty.Getter<V>, Function0<V> {
    }
}
