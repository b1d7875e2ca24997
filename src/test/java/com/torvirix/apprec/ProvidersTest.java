/*
 * Uses the app's content providers through the content resolver, as their callers do. The first
 * test inserts an image and an app that refers to it, then reads the read-only recomms join. That
 * join returns the app only once its image is marked fetched, and returns nothing after both rows
 * are deleted. The second test shows that cart queries order rows by created_at, deletes rows by a
 * bound argument, and refuses inserts on a row URI. count reads a cursor's size and closes the
 * cursor.
 */
package com.torvirix.apprec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;

/** The app's content providers, used through the content resolver as their callers use them. */
public class ProvidersTest extends AppRun {

	/**
	 * Each URI is a provider authority followed by its table path; a row URI appends an id to it.
	 */
	private static final Uri URI_IMAGES = Uri.parse("content://com.torvirix.apprec.images/images");
	private static final Uri URI_APPS = Uri.parse("content://com.torvirix.apprec.apps/apps");
	private static final Uri URI_RECOMMS = Uri.parse("content://com.torvirix.apprec.recomms/recomms");
	private static final Uri URI_CART = Uri.parse("content://com.torvirix.apprec.appsInCart/appsInCart");

	@Test
	public void recommendationsJoinAppsWithTheirFetchedIcons() {
		ContentResolver resolver = mApp.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("url", "http://icons.example/a.png");
		values.put("path", "/cache/rcm_a.png");
		// The image starts out unfetched, so the join filtered on fetched finds no row yet.
		values.put("fetched", 0);
		values.put("updated_at", 1000L);
		// The widget request takes the new image's id from the first segment of the returned URI.
		String strImageId = resolver.insert(URI_IMAGES, values).getPathSegments().get(0);

		values.clear();
		values.put("pname", "com.example.a");
		values.put("title", "App A");
		// The returned image id becomes the app's icon key, which links the two rows in the join.
		values.put("fk_image_icon", strImageId);
		values.put("updated_at", 1000L);
		resolver.insert(URI_APPS, values);

		String[] arProjection = new String[] { "apps.pname", "images.path" };
		// The app row exists, but the filter on images.fetched = 1 excludes it while the icon is
		// unfetched.
		assertEquals(0, count(resolver.query(URI_RECOMMS, arProjection, "images.fetched = 1", null, null)));

		values.clear();
		values.put("fetched", 1);
		// The selection is built from the id, so exactly one row is updated and 1 is returned.
		assertEquals(1, resolver.update(URI_IMAGES, values, "_id = " + strImageId, null));
		// The same query now returns the app with its icon path.
		Cursor cursor = resolver.query(URI_RECOMMS, arProjection, "images.fetched = 1", null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("com.example.a", cursor.getString(0));
		assertEquals("/cache/rcm_a.png", cursor.getString(1));
		cursor.close();

		// Both rows were written with updated_at 1000, so each delete matches one row.
		assertEquals(1, resolver.delete(URI_APPS, "updated_at <= 1000", null));
		assertEquals(1, resolver.delete(URI_IMAGES, "updated_at <= 1000", null));
		// With both sides gone, the join yields no rows.
		assertEquals(0, count(resolver.query(URI_RECOMMS, arProjection, null, null, null)));
		try {
			// values still holds fetched = 1; recomms refuses any insert, whatever the content.
			resolver.insert(URI_RECOMMS, values);
			fail("recomms is read-only");
		} catch (UnsupportedOperationException ex) {
			// expected
		}
	}

	@Test
	public void cartKeepsAppsInTheOrderAdded() {
		ContentResolver resolver = mApp.getContentResolver();
		// The first row inserted has the later created_at.
		resolver.insert(URI_CART, cartRow("com.example.b", 2000L));
		resolver.insert(URI_CART, cartRow("com.example.a", 1000L));
		// Sorting by created_at returns com.example.a first (1000 before 2000), even though it was
		// inserted second.
		Cursor cursor = resolver.query(URI_CART, new String[] { "pname" }, null, null, "created_at");
		assertTrue(cursor.moveToFirst());
		assertEquals("com.example.a", cursor.getString(0));
		cursor.close();

		// The package name is passed as a bound argument, and one row is deleted.
		assertEquals(1, resolver.delete(URI_CART, "pname = ?", new String[] { "com.example.a" }));
		assertEquals(1, count(resolver.query(URI_CART, null, null, null, null)));
		try {
			// A URI with a row id appended is refused for inserts.
			resolver.insert(Uri.withAppendedPath(URI_CART, "1"), cartRow("com.example.c", 3000L));
			fail("inserts go to the table, not to a row");
		} catch (UnsupportedOperationException ex) {
			// expected
		}
	}

	private static ContentValues cartRow(String strPackageName, long nCreatedAt) {
		ContentValues values = new ContentValues();
		values.put("pname", strPackageName);
		// The title repeats the package name; these checks read only pname and created_at.
		values.put("title", strPackageName);
		values.put("created_at", nCreatedAt);
		return values;
	}

	/**
	 * The cursor is closed here so callers can pass a query call straight in.
	 */
	private static int count(Cursor cursor) {
		int nCount = cursor.getCount();
		cursor.close();
		return nCount;
	}
}
