/*
 * Kotlin property that is also a no-argument function; get returns its value as an Object.
 */
package app.source;

import kotlin.jvm.functions.Function0;
import kotlin.reflect.KProperty;

public interface ValueSupplier extends KProperty, Function0 {

    Object get();

}
