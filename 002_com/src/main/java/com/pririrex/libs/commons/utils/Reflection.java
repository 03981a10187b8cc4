package com.pririrex.libs.commons.utils;

import java.lang.reflect.Method;

/**
 * Calls members that older releases of the platform may not have.
 */
public final class Reflection {

    private Reflection() {
    }

    /**
     * Calls a method declared by {@code cls} on {@code receiver}.
     *
     * @param name the method name.
     * @param cls the class that declares the method.
     * @param receiver the object to call it on ({@code null} for a static method).
     * @param parameterTypes the method's parameter types.
     * @param args the arguments.
     * @return what the method returns, or {@code null} if it is missing or fails.
     */
    public static Object callDeclaredMethod(String name, Class<?> cls, Object receiver,
                                            Class<?>[] parameterTypes, Object... args) {
        try {
            // getDeclaredMethod finds only methods that cls itself declares, of any visibility,
            // and no inherited ones.
            Method method = cls.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method.invoke(receiver, args);
        } catch (Exception e) {
            return null;
        }
    }
}
