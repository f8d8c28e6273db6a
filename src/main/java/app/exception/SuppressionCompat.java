/*
 * Attaches one exception to another as suppressed. When the Android SDK level read by reflection
 * is 19 or higher, or cannot be determined, it calls Throwable.addSuppressed directly; otherwise
 * it defers to the base class implementation. The SDK level is resolved once, in the static
 * initializer of the nested holder class.
 */
package app.exception;

import app.compat.ThrowableSuppressor;

import kotlin.jvm.internal.Intrinsics;

public class SuppressionCompat extends ThrowableSuppressor {

    /**
     * A null level counts as new enough. On a plain JVM, where the reflective lookup throws,
     * isAtLeast(19) is true and the platform method is used.
     */
    private final boolean isAtLeast(int i) {
        Integer version = SdkVersion.sdkInt;
        return version == null || version.intValue() >= i;
    }

    @Override
    public void addSuppressed(Throwable cause, Throwable exception) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");
        if (!isAtLeast(19)) {
            super.addSuppressed(cause, exception);
        } else {
            cause.addSuppressed(exception);
        }
    }

    // Reads Build.VERSION.SDK_INT by reflection; null when it is not available
    private static final class SdkVersion {
        public static final SdkVersion instance = new SdkVersion();
        public static final Integer sdkInt;

        static {
            Integer num;
            try {
                Object obj = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                if (obj instanceof Integer) {
                    num = (Integer) obj;
                } else {
                    num = null;
                }
            } catch (Throwable unused) {
                num = null;
            }
            // Values of zero or below are stored as null, so they are treated the same as an
            // unreadable level.
            sdkInt = (num == null || num.intValue() <= 0) ? null : num;
        }
    }
}
