/*
 * Looks up a value by key in two parallel arrays and returns the value at the first matching
 * index, or null when nothing matches.
 */
package analytics.service;

import com.google.android.gms.common.internal.Preconditions;

public abstract class ValueMapper {
    public static String findMappedValue(String field, String[] map_keys, String[] map_values) {
        Preconditions.checkNotNull(map_keys);
        Preconditions.checkNotNull(map_values);
        // Only indexes present in both arrays are searched, so with keys {a,b,c} and values {x,y},
        // "c" returns null.
        int key_value_length = Math.min(map_keys.length, map_values.length);
        int i = 0;
        while(i < key_value_length) {
            String key = map_keys[i];
            // A null field matches a null key; otherwise equals decides, so a null key never
            // matches a non-null field.
            if((field == null && key == null ? true : field == null ? false : field.equals(key))) {
                return map_values[i];
            }

            ++i;
        }

        return null;
    }
}
