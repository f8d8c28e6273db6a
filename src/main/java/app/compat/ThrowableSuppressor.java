package app.compat;

import java.lang.reflect.Method;

import n8.f_2;

import w8.Intrinsics;

/**
 * Calls Throwable.addSuppressed through reflection, looked up once when MethodCache is first used.
 */
public class ThrowableSuppressor {
    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            Intrinsics.f(cause, "cause");
            Intrinsics.f(exception, "exception");
            Method method = MethodCache.addSuppressedMethod;
            // If no matching method was found, the call does nothing.
            if (method != null) {
                method.invoke(cause, exception);
            }
        } catch (Throwable unused) {
            // Rethrows whatever was caught unchanged, checked ones included, without declaring
            // them.
            throw sneakyThrow(unused);
        }
    }

    public y8.c_2 createStrategy() {
        return new y8.b_2();
    }

    /**
     * The cast to T is erased, so nothing is checked; the return type lets callers write throw.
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
            Method[] methods = Throwable.class.getMethods();
            Intrinsics.e(methods, "throwableMethods");
            int length = methods.length;
            int i = 0;
            Method method;
            Method method2;
            // Stops at the first public addSuppressed whose single parameter type matches
            // Throwable; method2 is null if none does.
            while (true) {
                method = null;
                if (i >= length) {
                    method2 = null;
                    break;
                }
                method2 = methods[i];
                if (Intrinsics.areEqual(method2.getName(), "addSuppressed")) {
                    Class[] parameterTypes = method2.getParameterTypes();
                    Intrinsics.e(parameterTypes, "it.parameterTypes");
                    if (Intrinsics.areEqual(f_2.m(parameterTypes), Throwable.class)) {
                        break;
                    }
                }
                i++;
            }
            addSuppressedMethod = method2;
            // Matched by name only; the first getSuppressed found wins.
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
