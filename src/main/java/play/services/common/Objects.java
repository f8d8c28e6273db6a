/*
 * Null-tolerant equality and hashing helpers, plus a builder that formats an object as
 * ClassName{key=value, ...}.
 */
package play.services.common;

import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class Objects {
    public static boolean equal(Object obj, Object obj2) {
        // True for the same reference, including two nulls; otherwise defers to obj.equals, so a
        // null first argument with a non-null second gives false.
        return (obj == obj2) || (obj != null && obj.equals(obj2));
    }

    public static int hashCode(Object... objects) {
        // Hashes the varargs array element by element, so a single argument hashes differently
        // from itself: hashCode(x) is 31 + x.hashCode() for non-null x, and 31 for null.
        return Arrays.hashCode(objects);
    }

    public static ToStringHelper toStringHelper(Object obj) {
        return new ToStringHelper(obj);
    }

    public static final class ToStringHelper {
        private final List values;
        private final Object reference;

        ToStringHelper(Object reference) {
            Preconditions.checkNotNull(reference);
            this.reference = reference;
            values = new ArrayList();
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder(100);
            sb.append(reference.getClass().getSimpleName());
            sb.append('{');
            int size = values.size();
            for (int i = 0; i < size; i++) {
                sb.append((String) values.get(i));
                // The separator goes only between entries, never after the last.
                if (i < size - 1) {
                    sb.append(", ");
                }
            }
            sb.append('}');
            return sb.toString();
        }

        public final ToStringHelper add(String str, Object obj) {
            Preconditions.checkNotNull(str);
            // String.valueOf renders a null value as the text "null" instead of failing; only a
            // null key is rejected.
            String valueOf = String.valueOf(obj);
            values.add(new StringBuilder(str.length() + 1 + valueOf.length()).append(str).append("=").append(valueOf).toString());
            return this;
        }
    }
}
