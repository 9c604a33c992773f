/* Stand-in for the protection SDK's reflection helper (top-level package utils), which is not here. */
package utils;

import java.lang.reflect.Field;

public class ReflectUtil {
    public static void setStaticField(String className, String fieldName, Object value) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, value);
        } catch (Exception e) {
            Logger.error("setStaticField " + className + "." + fieldName + ": " + e);
        }
    }
}
