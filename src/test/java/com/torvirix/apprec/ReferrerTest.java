package com.torvirix.apprec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** The install referrer Market broadcasts after the install, and where it goes at sign-up. */
public class ReferrerTest extends BackgroundRun {

	@Test
	public void installReferrerGoesWithTheSignUp() throws Exception {
		referrer("utm_source=partner&utm_campaign=spring");
		// A later broadcast without a referrer keeps the one received.
		referrer("");

		signUpWithFacebook();
		String strUid = userId();
		List<JSONObject> lstCreates = sServer.getReceived("/m/account/create");
		assertEquals("utm_source=partner&utm_campaign=spring", lstCreates.get(lstCreates.size() - 1).getString("referrer"));
		assertEquals("utm_source=partner&utm_campaign=spring", sServer.getUser(strUid).getString("referrer"));
	}

	private void referrer(String strReferrer) {
		mApp.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", strReferrer));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
