/*
 * Tests of the home-screen widgets, run under a shadow AppWidgetManager that passes each
 * provider-wide update on to every widget of that provider. The recommendation widget is added
 * through addWidget, which runs the enable and update steps. Updating the widget starts
 * OctopusService, which fetches recommendations from /m/applist/widget and caches their icons; the
 * update broadcast it sends is then delivered to redraw the views, and the widget's own alarm
 * turns to the next app. The search widgets of both sizes share one layout that differs in text
 * and loupe icon, and open SearchActivity. The @After method resets the widget classes' static
 * state.
 */
package com.torvirix.apprec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.torvirix.apprec.activities.ApplicationActivity;
import com.torvirix.apprec.activities.SearchActivity;
import com.torvirix.apprec.activities.SplashActivity;
import com.torvirix.apprec.view.appwidget.ApprecAppWidget;
import com.torvirix.apprec.view.appwidget.AppWidgetFeedsManager;
import com.torvirix.apprec.view.appwidget.OctopusService;
import com.torvirix.apprec.view.appwidget.SearchAppWidgetProvider2x1;
import com.torvirix.apprec.view.appwidget.SearchAppWidgetProvider4x1;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

/** The home-screen widgets as the launcher hosts them. */
@Config(shadows = WidgetTest.ShadowHostAppWidgetManager.class)
public class WidgetTest extends BackgroundRun {

	/**
	 * The host's part Robolectric lacks: an update addressed to a provider goes to each widget of
	 * that provider, as the launcher shows them.
	 */
	@Implements(AppWidgetManager.class)
	public static class ShadowHostAppWidgetManager extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// getViewFor reads views per widget id, so without this the provider-wide updates the
			// widget sends would never reach the views the tests inspect.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/**
	 * Clears the fetch throttle, power manager, feed list, rotation index, expiry and completion
	 * flag, so the next test starts with nothing fetched and no throttle.
	 */
	@After
	public void forgetWidgetState() {
		// Process statics of the widget: its fetch throttle and the feeds it rotates.
		ReflectionHelpers.setStaticField(ApprecAppWidget.class, "snLastFeedFetch", 0L);
		ReflectionHelpers.setStaticField(ApprecAppWidget.class, "sPowerManager", null);
		ReflectionHelpers.setStaticField(AppWidgetFeedsManager.class, "sarFeeds", new ArrayList<Object>());
		ReflectionHelpers.setStaticField(AppWidgetFeedsManager.class, "snCurrentFeed", 0);
		ReflectionHelpers.setStaticField(AppWidgetFeedsManager.class, "snExpiryTimeInGmt", 0L);
		ReflectionHelpers.setStaticField(AppWidgetFeedsManager.class, "sbLastFetchWasComplete", false);
	}

	@Test
	public void recommendationWidgetShowsAppsInTurn() {
		signUpWithFacebook();
		ShadowAppWidgetManager shadowAwm = shadowOf(AppWidgetManager.getInstance(mApp));
		int nWidgetId = addWidget(shadowAwm);
		View viewWidget = shadowAwm.getViewFor(nWidgetId);
		// With a signed-in user, the widget first shows its loading panel.
		assertEquals(View.VISIBLE, viewWidget.findViewById(R.id.panel_loading).getVisibility());

		// One OctopusService start makes one widget request to the backend.
		assertEquals(1, runStartedServices(OctopusService.class));
		assertEquals(1, receivedFromThisUser("/m/applist/widget").size());
		Intent intentUpdate = lastBroadcast(ApprecAppWidget.class);
		// The update only shows after its broadcast is delivered; the views are read again
		// afterwards because getViewFor returns the latest views.
		deliverExplicit(intentUpdate);
		viewWidget = shadowAwm.getViewFor(nWidgetId);
		assertEquals(View.VISIBLE, viewWidget.findViewById(R.id.panel_app).getVisibility());
		String strFirstTitle = text(viewWidget, R.id.label_app_title);
		assertTrue(strFirstTitle.length() > 0);
		assertTrue(text(viewWidget, R.id.label_teaser).length() > 0);
		// The icons came from the replacement into the cache, one file per recommendation.
		File[] arIcons = mApp.getCacheDir().listFiles((dir, name) -> name.startsWith("rcm_"));
		// More than one cached icon, so more than one recommendation came back.
		assertTrue(arIcons.length > 1);
		assertTrue(((ImageView) viewWidget.findViewById(R.id.img_app_icon)).getDrawable() instanceof BitmapDrawable);

		// The widget's own alarm turns to the next app.
		ShadowAlarmManager shadowAlarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = widgetAlarm(shadowAlarms);
		// The turn alarm repeats every 10 seconds.
		assertEquals(10000, alarm.getIntervalMs());
		// Delivering the alarm's intent once moves to a different app title.
		deliverExplicit(shadowOf(alarm.operation).getSavedIntent());
		viewWidget = shadowAwm.getViewFor(nWidgetId);
		assertNotEquals(strFirstTitle, text(viewWidget, R.id.label_app_title));

		viewWidget.findViewById(R.id.panel_app).performClick();
		Intent intentApp = shadowOf(mApp).getNextStartedActivity();
		assertEquals(ApplicationActivity.class.getName(), intentApp.getComponent().getClassName());
		// Tapping the app opens ApplicationActivity for the title shown at that moment.
		assertEquals(text(viewWidget, R.id.label_app_title), intentApp.getStringExtra("_app_name"));
		viewWidget.findViewById(R.id.img_logo).performClick();
		// The logo opens the app at SplashActivity.
		assertEquals(SplashActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void recommendationWidgetWithoutUserShowsNothing() {
		ShadowAppWidgetManager shadowAwm = shadowOf(AppWidgetManager.getInstance(mApp));
		int nWidgetId = addWidget(shadowAwm);
		View viewWidget = shadowAwm.getViewFor(nWidgetId);
		assertEquals(View.INVISIBLE, viewWidget.findViewById(R.id.panel_loading).getVisibility());
		// With no user, both the loading and the app panels stay invisible.
		assertEquals(View.INVISIBLE, viewWidget.findViewById(R.id.panel_app).getVisibility());
	}

	@Test
	public void searchWidgetsOpenSearch() {
		ShadowAppWidgetManager shadowAwm = shadowOf(AppWidgetManager.getInstance(mApp));
		// Both sizes use one layout: the 2x1 shows the short word without the loupe, the 4x1 shows
		// the description with the loupe.
		View view2x1 = shadowAwm.getViewFor(shadowAwm.createWidget(SearchAppWidgetProvider2x1.class, R.layout.nui_search_appwidget));
		View view4x1 = shadowAwm.getViewFor(shadowAwm.createWidget(SearchAppWidgetProvider4x1.class, R.layout.nui_search_appwidget));
		assertEquals(mApp.getString(R.string.word_search).toUpperCase(), text(view2x1, R.id.tv_search));
		assertEquals(View.GONE, view2x1.findViewById(R.id.img_loupe).getVisibility());
		assertEquals(mApp.getString(R.string.label_search_desc).toUpperCase(), text(view4x1, R.id.tv_search));
		assertEquals(View.VISIBLE, view4x1.findViewById(R.id.img_loupe).getVisibility());

		view4x1.findViewById(R.id.panel_search).performClick();
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		// The search screen's context marks the widget as the start.
		assertTrue(intent.getStringExtra("_scontext").contains("ID_WIDGET_SEARCH"));
	}

	/**
	 * The launcher adds a recommendation widget: the widget (Robolectric's createWidget also runs
	 * onUpdate), APPWIDGET_ENABLED for the first one, APPWIDGET_UPDATE.
	 */
	private int addWidget(ShadowAppWidgetManager shadowAwm) {
		// createWidget already runs onUpdate; the enable and update broadcasts that follow take
		// the launcher's remaining steps for a first widget.
		int nWidgetId = shadowAwm.createWidget(ApprecAppWidget.class, R.layout.nui_appwidget4x1);
		deliverExplicit(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(new ComponentName(mApp, ApprecAppWidget.class)));
		deliverExplicit(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(mApp, ApprecAppWidget.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { nWidgetId }));
		return nWidgetId;
	}

	private ShadowAlarmManager.ScheduledAlarm widgetAlarm(ShadowAlarmManager shadowAlarms) {
		// Returns the first alarm aimed at ApprecAppWidget, skipping intents without a component;
		// with none it throws "no widget alarm".
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowAlarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent() != null && ApprecAppWidget.class.getName().equals(intent.getComponent().getClassName())) {
				return alarm;
			}
		}
		throw new AssertionError("no widget alarm");
	}

	private Intent lastBroadcast(Class<?> cls) {
		Intent intentFound = null;
		// Keeps the last matching broadcast, since later updates replace earlier ones; finding
		// none fails the assertNotNull.
		for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
			if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
				intentFound = intent;
			}
		}
		assertNotNull(intentFound);
		return intentFound;
	}

	private static String text(View view, int nId) {
		// A missing id or a view that is not a TextView fails here with an exception rather than
		// an assertion.
		return ((TextView) view.findViewById(nId)).getText().toString();
	}
}
