/*
 * Finds fields and methods by walking from a class up its superclass chain, because
 * getDeclaredField and getDeclaredMethod only see members declared by that exact class. The first
 * match, the one nearest the given class, wins and is made accessible before it is returned.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ShareReflectUtil {
    /** The field declared by cls or one of its superclasses, made accessible. */
    public static Field findField(Class<?> cls, String name) throws NoSuchFieldException {
        // Interfaces are never searched; the loop ends after Object, whose superclass is null.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                // Making it accessible lets private and protected fields be read and written by
                // reflection.
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // The message names the starting class, not the last one searched.
        throw new NoSuchFieldException(name + " in " + cls);
    }

    /** The method declared by cls or one of its superclasses, made accessible. */
    public static Method findMethod(Class<?> cls, String name, Class<?>... types) throws NoSuchMethodException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                // types must equal the declared parameter types exactly; a subtype of a parameter
                // type does not match.
                Method method = c.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(name + " in " + cls);
    }
}
