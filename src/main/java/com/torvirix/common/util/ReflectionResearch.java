package com.torvirix.common.util;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Helpers that use Java Reflection to inspect objects at runtime.
 */
public class ReflectionResearch
{
    private static final String MODULE_NAME = "ReflectionResearch";

    /**
     * Iterate through a class hierarchy, listing all the methods in each class.
     */
    public static void dumpAllMethods(Object object)
    {
        // object must not be null.
        Class<?> objectClass = object.getClass();

        // Walk up the class hierarchy, listing each class's methods
        do
        {
            Log.d(  MODULE_NAME,
                    "*** All methods declared by class " + objectClass.getName() + " ***");
            
            // Only members declared by this exact class, private ones included. Inherited ones
            // appear when the loop reaches the superclass.
            Method[] arMethods = objectClass.getDeclaredMethods();
            
            for (Method method : arMethods)
            {
                String      strMethodName   = method.getName();
                
                Log.d(MODULE_NAME, "   " + strMethodName);
            }
            
            // Object's own methods are listed only when the object is exactly an Object. Otherwise
            // the walk stops before reaching it.
            objectClass = objectClass.getSuperclass();
            
        } while (objectClass != null && !objectClass.equals(Object.class));
    }    

    /**
     * Iterate through a class hierarchy, listing all the fields.
     */
    public static void dumpAllFields(Object object)
    {
        Class<?> objectClass = object.getClass();

        // Walk up the class hierarchy, listing each class's fields
        do
        {
            Log.d(  MODULE_NAME,
                    "*** All fields declared by class " + objectClass.getName() + " ***");
            
            // Only fields declared by this exact class, private ones included.
            Field[]     arFields = objectClass.getDeclaredFields();
            
            for (Field field : arFields)
            {
                String      strMethodName   = field.getName();
                
                Log.d(MODULE_NAME, "   " + strMethodName);
            }
            
            objectClass = objectClass.getSuperclass();
            
        } while (objectClass != null && !objectClass.equals(Object.class));
    }
    
    @SuppressWarnings("unused")
    public static Field getField(
            Object  object,
            Class<?>  classFieldContainer,
            String  strFieldName)
    {
        // If classFieldContainer is not in the object's hierarchy, this is Object.class, and the
        // lookup below searches Object's fields.
        Class<?> ancestorClass = getAncestor(object, classFieldContainer);
        
        Field   field = null;
        
        try
        {
            // On failure the stack trace is printed and null is returned. The field is not made
            // accessible here.
            field        = ancestorClass.getDeclaredField(strFieldName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return field;
    }
    
    /**
     * Returns classAncestor if it appears in the object's superclass chain, and Object.class
     * otherwise.
     */
    public static Class<?> getAncestor(Object object, Class<?> classAncestor)
    {
        Class<?> objectClass = object.getClass();
                
        // Go up the inheritance tree looking for the specified ancestor class
        while (!objectClass.equals(Object.class) && !objectClass.equals(classAncestor))
        {
            objectClass = objectClass.getSuperclass();
        }
        
        return objectClass;
    }
}
