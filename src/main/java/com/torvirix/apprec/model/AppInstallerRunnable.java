/*
 * Callback type whose single method receives an AppInstallerData as its closure.
 */
package com.torvirix.apprec.model;

import com.torvirix.common.util.RunnableWithClosure;

public interface AppInstallerRunnable extends RunnableWithClosure<AppInstallerData> {

	public void runWithClosure(AppInstallerData suClosure);

}
