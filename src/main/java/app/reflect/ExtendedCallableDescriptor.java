/*
 * CallableDescriptor with its result fixed to Kotlin Unit, extended by this package's setter
 * types.
 */
package app.reflect;

import kotlin.Unit;

public interface ExtendedCallableDescriptor<V> extends CallableDescriptor<Unit> {
}
