/*
 * Fixed integer slots, numbered from zero, for the objects held in the inherited in-memory
 * database.
 */
package com.torvirix.apprec.model;

import com.torvirix.common.TiMemoryDatabase;

public class MemoryDatabase extends TiMemoryDatabase {

   public static final int ID_USER = 0;
   public static final int ID_SETTINGS_USER = 1;
   public static final int ID_SETTINGS_SERVER = 2;
   public static final int ID_PROFILE_FOR_SIGNUP = 3;
	public static final int ID_FACEBOOK_STATE = 4;
   public static final int ID_SESSION_MANAGER = 5;
	/**
	 * ID_LAST equals the count of slots above, 0 through 5.
	 */
	public static final int ID_LAST = 6;
}
