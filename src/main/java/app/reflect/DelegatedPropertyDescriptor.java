package app.reflect;

import kotlin.jvm.functions.Function0;

/**
 * Function0 lets the property be read with no arguments.
 */
public interface DelegatedPropertyDescriptor<V> extends PropertyDescriptor<V>, Function0<V> {
    Object getDelegate();

    LocalGetterDescriptor<V> getGetter();

    public interface LocalGetterDescriptor<V> extends PropertyDescriptor.GetterDescriptor<V>, Function0<V> {
    }
}
