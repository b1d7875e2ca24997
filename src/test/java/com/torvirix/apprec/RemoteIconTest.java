/*
 * Tests remote image loading on the app details screen. A loopback HTTP server (serveHeld) holds
 * its reply until a latch is released and counts connections. This lets the test see the
 * placeholder first, then exactly one cached app_ file, then that reopening reuses the cache with
 * no second request. The screenshot test waits for the icon and a screenshot to load, closes the
 * viewer, and checks that only the ssf_ files are deleted.
 */
package com.torvirix.apprec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;


import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** Remote images: the placeholder, one fetch into the cache under the caller's prefix, and the wipe of a prefix. */
public class RemoteIconTest extends BackgroundRun {

	@Test
	public void iconShowsPlaceholderThenIsFetchedOnceIntoTheCache() throws Exception {
		signUpWithFacebook();
		// Real PNG bytes are taken from the test server, so the held server returns an image that
		// decodes.
		byte[] arPng = new URL(sServer.getBaseUrl() + "/icons/com.example.chordbook.png").openStream().readAllBytes();
		CountDownLatch latchRelease = new CountDownLatch(1);
		AtomicInteger nRequests = new AtomicInteger();
		// Port 0 picks a free port on the loopback address. Closing the socket at the end of the
		// block makes accept throw, which ends the serving loop.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// An icon host that answers only when released.
			Thread thread = new Thread(() -> serveHeld(server, arPng, latchRelease, nRequests));
			// A daemon thread cannot keep the JVM running if the loop is still blocked.
			thread.setDaemon(true);
			thread.start();
			String strUrlIcon = "http://127.0.0.1:" + server.getLocalPort() + "/icon.png";

			// An app the server has no details of keeps the icon its opener gave.
			ImageView ivIcon = appIcon(openAppDetails("com.example.unlisted", "Unlisted", strUrlIcon, null));
			// While the reply is held, the view shows the app_no_image placeholder resource.
			assertEquals(R.drawable.app_no_image, shadowOf(ivIcon.getDrawable()).getCreatedFromResId());

			latchRelease.countDown();
			waitFor("the icon", () -> showsFetched(ivIcon));
			// Once fetched, the icon is cached as exactly one file with the app_ prefix.
			String[] arCached = mApp.getCacheDir().list((dir, name) -> name.startsWith("app_"));
			assertEquals(1, arCached.length);

			ImageView ivAgain = appIcon(openAppDetails("com.example.unlisted", "Unlisted", strUrlIcon, null));
			assertTrue(showsFetched(ivAgain));
			// The second open is served from the cache, so the host still counts one connection.
			assertEquals(1, nRequests.get());
		}
	}

	@Test
	public void closingTheScreenshotViewerWipesItsImagesOnly() throws Exception {
		signUpWithFacebook();
		Activity activity = openAppDetails("com.example.chordbook", "Chord Book", "/icons/com.example.chordbook.png", null);
		// The icon is loaded first, so an app_ file exists to prove that the later wipe spares it.
		waitFor("the app icon", () -> showsFetched(appIcon(activity)));
		clickLink(appOverviewPage(activity), "screenshot_1");
		waitFor("the screenshot viewer", () -> viewer(activity) != null && viewer(activity).getDialog() != null);
		DialogFragment dialog = viewer(activity);
		ImageView ivScreenshot = (ImageView) dialog.getDialog().findViewById(R.id.img_screenshot);
		waitFor("the screenshot", () -> showsFetched(ivScreenshot));
		// The screenshot is cached under its own ssf_ prefix.
		assertEquals(1, cached("ssf_").length);

		// Pressing back closes the viewer, which starts the wipe of its prefix.
		dialog.getDialog().onBackPressed();
		waitFor("the wipe", () -> cached("ssf_").length == 0);
		assertEquals(1, cached("app_").length);
	}

	/** Shows a downloaded bitmap rather than a placeholder resource. */
	private static boolean showsFetched(ImageView iv) {
		// A drawable decoded from downloaded bytes has no source resource id, so its id is 0 or
		// less.
		return iv.getDrawable() instanceof BitmapDrawable && shadowOf(iv.getDrawable()).getCreatedFromResId() <= 0;
	}

	private static DialogFragment viewer(Activity activity) {
		return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("dlg_screenshots_viewer");
	}

	private String[] cached(String strPrefix) {
		return mApp.getCacheDir().list((dir, name) -> name.startsWith(strPrefix));
	}

	private static ImageView appIcon(Activity activity) {
		// The icon view is looked up inside the icon panel.
		return (ImageView) activity.findViewById(R.id.panel_app_icon).findViewById(R.id.img_app_icon);
	}

	private static void serveHeld(ServerSocket server, byte[] arPng, CountDownLatch latchRelease, AtomicInteger nRequests) {
		try {
			while (true) {
				try (Socket socket = server.accept()) {
					// Connections are counted when accepted, before any reply, so a second fetch
					// would show even while held.
					nRequests.incrementAndGet();
					InputStream is = socket.getInputStream();
					// The request head ends with an empty line.
					int nMatched = 0;
					// nMatched counts how much of CRLF CRLF has been matched so far. On a mismatch
					// it restarts at 1 if the char is CR, else at 0. For example, CR LF CR
					// followed by CR gives 1, not 0.
					while (nMatched < 4) {
						int c = is.read();
						// At end of stream the head loop stops, and the reply is still sent.
						if (c < 0) {
							break;
						}
						nMatched = (c == "\r\n\r\n".charAt(nMatched)) ? nMatched + 1 : (c == '\r') ? 1 : 0;
					}
					// The reply waits here until the test releases the latch.
					latchRelease.await();
					OutputStream os = socket.getOutputStream();
					// Content-Length and Connection: close let the client read exactly the body;
					// the socket is then closed when the try block ends.
					os.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + arPng.length
							+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					os.write(arPng);
					os.flush();
				}
			}
		} catch (Exception ex) {
			// closed at the end of the test
		}
	}
}
