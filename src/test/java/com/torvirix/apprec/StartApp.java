package com.torvirix.apprec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.torvirix.apprec.fragments.SplashFragment;

import org.junit.Test;

/**
 * The README's start command (not one of the tests): starts the app from its launcher activity
 * against the backend replacement, runs the main looper until the first screen after the splash
 * shows, and prints which activity, fragment, texts and page it shows.
 */
public class StartApp extends AppRun {

	@Test
	public void start() {
		final Activity activity = launch().get();
		System.out.println("Backend replacement: " + sServer.getBaseUrl());
		waitFor("the screen after the splash", () -> !(primary(activity) instanceof SplashFragment));
		System.out.println("Activity: " + activity.getClass().getName());
		System.out.println("Fragment: " + primary(activity).getClass().getName());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view instanceof WebView) {
			// The host's part: the page loads, and its text shows.
			String strUrl = shadowOf((WebView) view).getLastLoadedUrl();
			shadowOf((WebView) view).getWebViewClient().onPageFinished((WebView) view, strUrl);
			System.out.println("Page: " + strUrl);
			try (java.util.Scanner scanner = new java.util.Scanner(new java.net.URL(strUrl).openStream(), "UTF-8")) {
				String strHtml = scanner.useDelimiter("\\A").next();
				for (String strLine : strHtml.replaceAll("(?s)<(script|style).*?</\\1>", "").replaceAll("<[^>]*>", "\n").split("\n")) {
					if (!strLine.trim().isEmpty()) {
						System.out.println("Page text: " + strLine.trim());
					}
				}
			} catch (java.io.IOException ex) {
				System.out.println("Page not loaded: " + ex);
			}
		} else if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("Text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
