/*
 * Static array helpers: one copies varargs into a mutable ArrayList, the other checks for a null
 * or empty array.
 */
package com.torvirix.common.util;

import java.util.ArrayList;
import java.util.Arrays;

public class TiArrays
{
    public static <T> ArrayList<T> asArrayList(T... arItems)
    {
        return new ArrayList<T>(Arrays.asList(arItems));
    }

    public static boolean isEmpty(Object[] arItems)
    {
        return (arItems == null || arItems.length == 0);
    }    
}
