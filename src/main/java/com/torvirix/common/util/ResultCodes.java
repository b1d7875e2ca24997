package com.torvirix.common.util;

/**
 * Values start at 1, clear of Activity.RESULT_CANCELED (0) and RESULT_OK (-1).
 */
public class ResultCodes
{
	/** Error: Generic failure. */
	public static final int RESULT_FAILED = 1;
	/** Error: Communication error. */
	public static final int RESULT_COMM_ERROR = 2;
	/** Error: Facebook error. */
	public static final int RESULT_FACEBOOK_ERROR = 3;
	/** Launch the review profile module. */
	public static final int RESULT_LAUNCH_REVIEW_PROFILE = 4;
}
