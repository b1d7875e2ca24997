/*
 * Defines integer event codes as public constants; the eight values are distinct, and 2 and 6 are
 * unused.
 */
package com.torvirix.common.util;

public class EventCodes {

	public static final int EVENT_REJECT_APP = 0;
	public static final int EVENT_INVITE_FRIEND = 1;
	public static final int EVENT_FACEBOOK_UPGRADE = 3;
	public static final int EVENT_FACEBOOK_RELOGIN = 4;
	public static final int EVENT_EDIT_AVATAR = 5;
	public static final int EVENT_SERVER_DOWN_IGNORE = 7;
	public static final int EVENT_SERVER_DOWN_QUIT = 8;
	public static final int EVENT_SEND_CANDIDATES_INVITATION = 9;

}
