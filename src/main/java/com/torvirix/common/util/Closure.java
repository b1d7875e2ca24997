/*
 * Declares an empty interface; a class implementing it gains no methods.
 */
package com.torvirix.common.util;

public interface Closure {

}
