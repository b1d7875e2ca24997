/*
 * Defines integer request codes as public static final constants, grouped loosely by number range,
 * for other code to pass and compare by value.
 */
package com.torvirix.common.util;

public class ActivityRequestCodes {

	public static final int REQ_NEW_USER = 100;

	public static final int REQ_SHOW_USER = 200;
	public static final int REQ_SHOW_MY_APPS = 202;
	public static final int REQ_UNINSTALL = 301;
	public static final int REQ_FACEBOOK_LOGIN = 8201;

	/**
	 * Market install codes use the 900 range, one for a single app and one for all apps.
	 */
	public static final int REQ_MARKET_INSTALL_SINGLE_APP = 900;
	public static final int REQ_MARKET_INSTALL_ALL_APPS = 901;

	public static final int REQ_SHOW_APP = 201;
	public static final int REQ_SELECT_CONTACT = 202;
	public static final int REQ_SEARCH = 203;
	public static final int REQ_SHOW_CART = 204;
	public static final int REQ_SHOW_SOCIAL = 205;
	public static final int REQ_SHOW_APP_LISTS = 206;
	public static final int REQ_SHOW_WEB_PANORAMA = 207;
	public static final int REQ_SHOW_NEWS_FEED = 208;
	/**
	 * The image pick, crop and snap codes run consecutively from 300.
	 */
	public static final int REQ_PICK_IMAGE = 300;
	
	public static final int REQ_CROP_IMAGE = 301;
	public static final int REQ_SNAP_IMAGE = 302;
	
	public static final int REQ_SIGN_UP = 440;
	public static final int REQ_SETTINGS = 441;
	
}
