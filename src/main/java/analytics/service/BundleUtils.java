/*
 * Static helpers that read a typed field out of a Bundle with a fallback, and store one value
 * under the fixed key "value".
 */
package analytics.service;

import android.os.Bundle;

public abstract class BundleUtils {
    /**
     * Returns default_val only when the key is absent or maps to null. A present value of the
     * wrong type throws IllegalStateException instead of falling back. isAssignableFrom accepts
     * supertypes, so a stored Long passes when type_class is Number.class but fails when it is
     * String.class.
     */
    public static Object getBundleValue(Bundle bundle, String field_name, Class type_class, Object default_val) {
        Object field = bundle.get(field_name);
        if(field == null) {
            return default_val;
        }

        if(type_class.isAssignableFrom(field.getClass())) {
            return field;
        }

        throw new IllegalStateException(String.format("Invalid conditional user property field type. \'%s\' expected [%s] but was [%s]", field_name, type_class.getCanonicalName(), field.getClass().getCanonicalName()));
    }

    /**
     * Doubles and Longs keep their numeric type. Anything else, for example an Integer 5, is
     * stored as the string "5". A null field throws NullPointerException from toString.
     */
    public static void putBundleValue(Bundle bundle, Object field) {
        if((field instanceof Double)) {
            bundle.putDouble("value", (Double) field);
            return;
        }

        if((field instanceof Long)) {
            bundle.putLong("value", (Long) field);
            return;
        }

        bundle.putString("value", field.toString());

    }
}
