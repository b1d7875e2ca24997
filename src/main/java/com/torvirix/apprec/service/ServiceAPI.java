package com.torvirix.apprec.service;

/**
 * Background operations on the local apps database and its sync with the server.
 */
public interface ServiceAPI {

	/**
	 * Refreshes the apps database and syncs it with the server as an AppSyncRequest.
	 * @param nSyncMode 0 throttled sync, 1 forced sync, 2 no sync, 3 full sync
	 * @param bUpdateDatabase reconcile the App table with the installed packages first
	 * @param bIsFirstSync the first sync after sign-up
	 * @param bReadNames read the apps' labels when reconciling
	 * @param strBroadcastEvent if not null, the action broadcast with the sync status when done
	 * @param bIsBlocking run on the calling thread and return when done, rather than in DogService
	 */
	public void updateAppsDbAndSync(int nSyncMode, boolean bUpdateDatabase, boolean bIsFirstSync,
			boolean bReadNames, String strBroadcastEvent, boolean bIsBlocking);

	/**
	 * Records a user action on one app as a UserAppActionRequest run in DogService.
	 * @param strPackageName the app
	 * @param nOperation 1 like, 2 hide, 3 comment, 4 market report
	 * @param nSyncMode 2 skips the sync that follows, other values sync
	 * @param bBoolParam like or hide flag
	 * @param strStringParam comment, or the server context of a market report
	 */
	public void updateAppMetadata(String strPackageName, int nOperation, int nSyncMode,
			boolean bBoolParam, String strStringParam);
}
