/*
 * Looks up a pass-style result value for a given result class by reflection, so callers need not
 * name the type at compile time. It tries public static fields first, then instantiates a matching
 * nested subclass, and throws when neither gives a value.
 */
package de.selrenia.opjobtracker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

final class SafeActionResult {

    private SafeActionResult() {
    }

    static Object pass(Class<?> actionResultType) {
        // A null or void return type needs no value, so null is returned instead of an exception.
        if (actionResultType == null || actionResultType == void.class) {
            return null;
        }

        for (String name : new String[]{"PASS", "field_5811", "c"}) {
            try {
                Field field = actionResultType.getField(name);
                if ((field.getModifiers() & Modifier.STATIC) != 0) {
                    Object value = field.get(null);
                    if (value != null && actionResultType.isInstance(value)) {
                        return value;
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }

        // As a fallback, a nested declared class with one of the listed simple names that is a
        // subtype of the requested type is built through its no-argument constructor, even if that
        // constructor is private.
        for (Class<?> nested : actionResultType.getDeclaredClasses()) {
            String simpleName = nested.getSimpleName();
            if (!"Pass".equals(simpleName) && !"class_9859".equals(simpleName) && !"c".equals(simpleName)) {
                continue;
            }
            if (!actionResultType.isAssignableFrom(nested)) {
                continue;
            }
            try {
                Constructor<?> ctor = nested.getDeclaredConstructor();
                ctor.setAccessible(true);
                Object value = ctor.newInstance();
                if (value != null) {
                    return value;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }

        throw new IllegalStateException("Could not resolve ActionResult.PASS for "
                + actionResultType.getName());
    }
}
