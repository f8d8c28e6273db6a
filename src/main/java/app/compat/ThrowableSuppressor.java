/*
 * Attaches a suppressed exception to a cause by calling Throwable.addSuppressed reflectively. The
 * method is looked up once, when the nested MethodCache class is first touched. If no matching
 * method exists, the call does nothing. Any failure, including the Intrinsics null checks and
 * exceptions thrown from invoke, is rethrown unchanged through sneakyThrow, so checked exceptions
 * escape undeclared. createStrategy returns a new FallbackThreadLocalRandom on each call.
 */
package app.compat;

import java.lang.reflect.Method;

import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;

public class ThrowableSuppressor {
    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");
            // The first read of this field runs MethodCache's static initialiser.
            Method method = MethodCache.addSuppressedMethod;
            if (method != null) {
                method.invoke(cause, exception);
            }
        } catch (Throwable t) {
            // sneakyThrow throws on its own; the outer throw only satisfies the compiler's
            // return-path check.
            throw sneakyThrow(t);
        }
    }

    public Random createStrategy() {
        return new FallbackThreadLocalRandom();
    }

    /**
     * The cast to T is erased, so th is thrown with its real type and no wrapping.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }

    private static final class MethodCache {
        public static final MethodCache INSTANCE;
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;

        static {
            MethodCache methodCache = new MethodCache();
            INSTANCE = methodCache;
            // getMethods lists only public methods, including inherited ones.
            Method[] methods = Throwable.class.getMethods();
            Intrinsics.checkNotNullExpressionValue(methods, "throwableMethods");
            int length = methods.length;
            int i = 0;
            Method method;
            Method method2;
            // Selects the first method named addSuppressed whose only parameter is Throwable.
            // singleOrNull yields null for zero or several parameters, so those methods never
            // match. If nothing matches, the loop ends with method2 set to null.
            while (true) {
                method = null;
                if (i >= length) {
                    method2 = null;
                    break;
                }
                method2 = methods[i];
                if (Intrinsics.areEqual(method2.getName(), "addSuppressed")) {
                    Class[] parameterTypes = method2.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
                    if (Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {
                        break;
                    }
                }
                i++;
            }
            addSuppressedMethod = method2;
            // getSuppressed is matched by name alone, taking the first hit or leaving null.
            for (Method method3 : methods) {
                if (Intrinsics.areEqual(method3.getName(), "getSuppressed")) {
                    method = method3;
                    break;
                }
            }
            getSuppressedMethod = method;
        }
    }
}
