/*
 * Checks the guards around sign-up and sign-in: the form checks on the splash screen, the
 * server-down dialog for a closed port and for a maintenance message, a nickname the server
 * refuses, and the fields of an error reply delivered through GenericController.fetch. The tests
 * share the static test server and HttpPostHelper's cached server name. The @After method resets
 * both, so each test starts with a live server. serverDownDialog polls the fragment manager until
 * both the dialog fragment and its dialog exist.
 */
package com.torvirix.apprec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torvirix.apprec.msgs.reqs.CandidatesRequestMsg;
import com.torvirix.common.GenericController;
import com.torvirix.common.http.HttpPostHelper;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import org.junit.After;
import org.junit.Test;

import java.net.ServerSocket;

/** The rules the sign-up and sign-in jobs rest on: form checks, server errors and the reply envelope. */
public class LoginRulesTest extends LoginRun {

	@After
	public void serverUpAgain() {
		// This is cleared here as well as inside the tests, because a failed assertion would
		// otherwise leave the server down for the next test.
		sServer.setDownMessage(null);
		// the next start reads text_server afresh, as a new process does
		HttpPostHelper.setServerName(null);
	}

	@Test
	public void signUpFormRefusesEmptyNicknameAndUnacceptedTerms() {
		Activity splash = launch().get();
		clickLink(waitForLoginPage(splash), "login_standard");

		fillProfile(splash, "", true);
		View done = splash.findViewById(R.id.btn_done);
		// Done cannot be pressed without a nickname
		assertFalse(done.isEnabled());

		fillProfile(splash, "Ruth", false);
		done.performClick();
		View terms = splash.findViewById(R.id.chk_legal_terms);
		// Pressing Done with the terms unchecked animates the checkbox instead of submitting, so a
		// non-null animation is the evidence of the refusal.
		assertNotNull(terms.getAnimation());

		// settle gives any wrongly sent sign-up request time to arrive, so the noneMatch check
		// that follows means something.
		settle();
		// Requests are matched by this install's install_id, so sign-ups from other tests on the
		// shared server do not count.
		assertTrue(sServer.getReceived("/m/user/newuser").stream()
				.noneMatch(json -> installId().equals(json.optJSONObject("user").optString("install_id"))));
		assertNull(userId());
	}

	private static AlertDialog serverDownDialog(Activity splash) {
		// A one-element array lets the lambda store the fragment it found, since a lambda cannot
		// assign a local variable.
		DialogFragment[] dialog = new DialogFragment[1];
		waitFor("server-down dialog", () -> (dialog[0] = (DialogFragment) ((FragmentActivity) splash)
				.getSupportFragmentManager().findFragmentByTag("ServerDownDialogFragment")) != null && dialog[0].getDialog() != null);
		return (AlertDialog) dialog[0].getDialog();
	}

	@Test
	public void unreachableServerOffersOnlyQuit() throws Exception {
		int nClosedPort;
		// Binding to port 0 makes the OS pick a free port. Closing the socket leaves that port
		// with nothing listening, so connections to it are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			nClosedPort = socket.getLocalPort();
		}
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("text_server", "http://127.0.0.1:" + nClosedPort).commit();
		// Clearing the cached name makes the launch below use the text_server value just written.
		HttpPostHelper.setServerName(null);

		Activity splash = launch().get();
		AlertDialog dialog = serverDownDialog(splash);
		assertEquals(mApp.getString(R.string.error_need_active_network_connection, mApp.getString(R.string.app_name)),
				shadowOf(dialog).getMessage().toString());
		// With the server unreachable, only the negative button is offered; the positive button is
		// hidden.
		assertNotEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs pending main-thread work so the click's effect is applied before isFinishing is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void serverDownShowsItsMessage() throws Exception {
		sServer.setDownMessage("Back at noon.");
		Activity splash = launch().get();
		AlertDialog dialog = serverDownDialog(splash);
		assertEquals("Back at noon.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void refusedProfileEditIsNotStored() throws Exception {
		Activity home = signUpWithNickname("Sune");
		// the server refuses nicknames over 40 characters
		Activity edit = ProfileTest.editNickname(home, "Sune with a nickname far too long for the server");
		// The wait is for the update request itself, not its reply; settle then gives the app time
		// to handle the refusal.
		waitFor("update", () -> !receivedRequests("/m/user/update", "user.uid", userId()).isEmpty());
		settle();

		assertFalse(edit.isFinishing());
		// A refused edit keeps the edit screen open without RESULT_OK, and the old nickname stays
		// both in the local user_data preferences and on the server.
		assertNotEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals("Sune", prefs("user_data").getString("nickname", null));
		assertEquals("Sune", sServer.getUser(userId()).getString("name"));
	}

	@Test
	public void replyEnvelopeAsksForFacebookSignInAgain() throws Exception {
		signUpWithFacebook();
		sServer.expireFacebookToken(userId());
		// Index 0 receives a success callback and index 1 an error callback; the wait below ends
		// as soon as either is set.
		BaseRemoteResponseMsg[] reply = new BaseRemoteResponseMsg[2];
		GenericController.fetch(mApp, null, null, new CandidatesRequestMsg(userId(), 4), new GenericController.OnFetchResponse() {
			@Override
			public void onResponse(BaseRemoteResponseMsg respMsg, BaseRemoteRequestMsg reqMsg) {
				reply[0] = respMsg;
			}

			@Override
			public void onError(BaseRemoteResponseMsg respMsg, BaseRemoteRequestMsg reqMsg) {
				reply[1] = respMsg;
			}
		});
		waitFor("reply", () -> reply[0] != null || reply[1] != null);

		assertNull(reply[0]);
		// The envelope carries status code 2 as "error", together with the relogin flag and the
		// server's error description.
		assertEquals(2, reply[1].getRequestStatus());
		assertEquals("error", reply[1].getRequestStatusAsString());
		assertTrue(reply[1].getDoRelogin());
		assertEquals("Facebook token expired", reply[1].getRequestErrorDescription());
		// The count passed to CandidatesRequestMsg reaches the server as max_num, showing the
		// request went out even with the expired token.
		assertEquals(4, receivedRequests("/m/fb/get_candidates", "uid", userId()).get(0).getInt("max_num"));
	}
}
