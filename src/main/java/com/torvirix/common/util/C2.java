/*
 * Holds one public compile-time flag, D, fixed to false.
 */
package com.torvirix.common.util;

public class C2 {
	public static final boolean D = false;
}
