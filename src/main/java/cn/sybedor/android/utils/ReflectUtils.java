/*
 * Calls a public method chosen at run time by its name and the types of the arguments, through
 * java.lang.reflect.
 */
package cn.sybedor.android.utils;

import java.lang.reflect.Method;

public class ReflectUtils {

    /**
     * Calls the public method of target with this name whose parameters take args; a null
     * argument fits any parameter. NoSuchMethodException when there is none.
     */
    public static Object invoke(Object target, String name, Object... args) throws Exception {
        // getMethods includes inherited public methods in no fixed order, so when several
        // overloads fit, which one runs is not fixed.
        for (Method method : target.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length != args.length) {
                continue;
            }
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                fits = args[i] == null || types[i].isInstance(args[i]);
            }
            if (fits) {
                // An exception thrown by the called method arrives wrapped in
                // InvocationTargetException.
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
