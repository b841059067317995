/*
 * Reflection helpers that find classes, fields and methods by name, make the members accessible,
 * and read or invoke through them. Each failure is logged under the KMP tag and returned as null
 * instead of thrown. Callers therefore get null both when a member is not found and when access
 * fails.
 */
package unnamed;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class ReflectUtil {
    public static Class loadClass(String name, ClassLoader loader) {
        try {
            // Passing false skips static initialization, so loading a class here runs none of its
            // static initializers.
            return Class.forName(name, false, loader);
        } catch (Throwable e) {
            Log.i("KMP", "Class not found: ".concat(name));
            return null;
        }
    }

    /** Searches the class and its superclasses for a declared field. */
    public static Field findField(Class type, String name) {
        Class current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException exception) {
                // getDeclaredField on a subclass does not see a superclass's private fields, so
                // the search climbs the hierarchy until getSuperclass returns null.
                current = current.getSuperclass();
            }
        }
        Log.i("KMP", "Field not found: " + (type == null ? "null" : type.getName()) + "#" + name);
        return null;
    }

    public static Method findMethod(Class type, String name, int paramCount) {
        if (type == null) {
            return null;
        }
        // Only this class's own declared methods are scanned, not inherited ones. Overloads are
        // told apart only by parameter count, and the first match in reflection order is returned.
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == paramCount) {
                method.setAccessible(true);
                return method;
            }
        }
        Log.i("KMP", "Method not found: " + type.getName() + "#" + name + "/" + paramCount);
        return null;
    }

    public static Object getFieldValue(String name, Object receiver) {
        // The receiver must be non-null, because its class is read before any check.
        Field field = findField(receiver.getClass(), name);
        if (field == null) {
            return null;
        }
        try {
            return field.get(receiver);
        } catch (Throwable e) {
            Log.i("KMP", "Get failed: " + field.getName() + ": " + e);
            return null;
        }
    }

    public static Object invokeMethod(Object receiver, String name, Object... args) {
        Method method = findMethod(receiver.getClass(), name, args.length);
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(receiver, args);
        } catch (Throwable e) {
            Log.i("KMP", "Call failed: " + receiver.getClass().getName() + "#" + name + ": " + e);
            return null;
        }
    }
}
