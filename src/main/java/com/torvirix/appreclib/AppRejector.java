/*
 * Declares a single callback that takes a package name and an integer delay.
 */
package com.torvirix.appreclib;

public interface AppRejector {    
	void rejectApp(String strPackageName, int nDelaySec);
}
