/*
 * Static helpers that read fields and call methods by name through reflection, walking up the
 * superclass chain and making non-public members accessible. Methods are matched by name and
 * argument count only, never by parameter types, and defaultValue supplies zero values for
 * primitive types.
 */
package de.selrenia.opjobtracker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class Reflection {
    private Reflection() {}
    /**
     * Uses Class.getField, so only public fields are found, inherited ones included; the null
     * receiver means the field must be static.
     */
    static Object getStaticField(String className, String fieldName) throws Exception { return Class.forName(className).getField(fieldName).get(null); }
    /**
     * Searches declared fields from the runtime class upward, so a subclass field hides a
     * superclass field of the same name; NoSuchFieldException is thrown only after Object has been
     * checked.
     */
    static Object getField(Object obj, String name) throws Exception { Class<?> c = obj.getClass(); while (c != null) { try { Field f=c.getDeclaredField(name); f.setAccessible(true); return f.get(obj);} catch (NoSuchFieldException ignored){ c=c.getSuperclass(); } } throw new NoSuchFieldException(name); }
    static int getIntField(Object obj, String name) throws Exception { Class<?> c = obj.getClass(); while (c != null) { try { Field f=c.getDeclaredField(name); f.setAccessible(true); return f.getInt(obj);} catch (NoSuchFieldException ignored){ c=c.getSuperclass(); } } throw new NoSuchFieldException(name); }
    static Object invokeNamed(Object obj, String name, Object... args) throws Exception { Method m = findMethod(obj.getClass(), name, args.length); m.setAccessible(true); return m.invoke(obj, args); }
    static Object invokeStatic(String className, String name, Object... args) throws Exception { Class<?> c=Class.forName(className); Method m=findMethod(c,name,args.length); m.setAccessible(true); return m.invoke(null,args); }
    /**
     * Public methods, inherited ones included, are checked before the class's own declared ones,
     * then the superclass. With overloads of equal arity, the first one the JDK lists wins, and
     * that order is unspecified.
     */
    static Method findMethod(Class<?> c, String name, int args) throws NoSuchMethodException { for (Method m : c.getMethods()) if (m.getName().equals(name) && m.getParameterCount()==args) return m; for (Method m : c.getDeclaredMethods()) if (m.getName().equals(name) && m.getParameterCount()==args) return m; Class<?> s=c.getSuperclass(); if (s!=null) return findMethod(s,name,args); throw new NoSuchMethodException(c.getName()+"."+name+"/"+args); }
    /**
     * Reference types and void give null; each primitive gives its boxed zero or false.
     */
    static Object defaultValue(Class<?> t) { if(!t.isPrimitive()) return null; if(t==boolean.class) return false; if(t==byte.class) return (byte)0; if(t==short.class) return (short)0; if(t==int.class) return 0; if(t==long.class) return 0L; if(t==float.class) return 0f; if(t==double.class) return 0d; if(t==char.class) return (char)0; return null; }
}
