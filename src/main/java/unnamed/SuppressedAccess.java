/*
 * Finds Throwable.addSuppressed by reflection once, at class load, and keeps it for later calls.
 */
package unnamed;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

public abstract class SuppressedAccess {
    /**
     * Stays null when Throwable exposes no matching public method, so callers must check it before
     * invoking.
     */
    public static final Method addSuppressedMethod;

    static {
        // getMethods lists only public methods, inherited ones included.
        Method[] methods = Throwable.class.getMethods();
        int length = methods.length;
        Method found = null;
        int i = 0;
        while (true) {
            if (i >= length) {
                break;
            }
            Method method = methods[i];
            // A match needs the name addSuppressed and exactly one parameter of type Throwable.
            // The first such method ends the search.
            if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
                Class[] parameterTypes = method.getParameterTypes();
                if (Intrinsics.areEqual(parameterTypes.length == 1 ? parameterTypes[0] : null, Throwable.class)) {
                    found = method;
                    break;
                }
            }
            i++;
        }
        addSuppressedMethod = found;
        // Looks up getSuppressed without keeping the result.
        int j = 0;
        while (true) {
            if (j >= length) {
                break;
            }
            Method candidate = methods[j];
            if (Intrinsics.areEqual(candidate.getName(), "getSuppressed")) {
                break;
            } else {
                j++;
            }
        }
    }
}
