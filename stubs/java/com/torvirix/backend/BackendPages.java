package com.torvirix.backend;

/*
 * Part of the stand-in for the app's backend server (see BackendServer): the plain HTML pages the
 * real server served into the app's web views (login choice, home feed, app and user tabs, my lists,
 * charts, search, share and invite pages). Their links are the app's web bridge,
 * torvirix://onClick?params=<Base64 JSON> (type activity, dialog or rpc into the server.*Ifc
 * classes), read by NativeBridgeWebViewClient; every link has an id telling what it does.
 */

import com.torvirix.backend.BackendServer.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class BackendPages {

	static final String[] CHARTS = { "top_free", "top_paid", "top_rated" };

	private static final String IFC_ACCOUNT = ".server.AccountIfc";
	private static final String IFC_APP = ".server.AppIfc";
	private static final String IFC_FACEBOOK = ".server.FacebookIfc";
	private static final String IFC_PANORAMA = ".server.PanoramaIfc";
	private static final String IFC_SEARCH = ".server.SearchIfc";
	private static final String IFC_USER = ".server.UserIfc";
	private static final String IFC_UTILS = ".server.UtilsIfc";

	/** BaseActivity's menu states the started screens are given. */
	private static final int MENU_STATE_NONE_SELECTED = 1;
	private static final int MENU_STATE_CHARTS = 3;

	private final BackendServer mServer;

	BackendPages(BackendServer server) {
		mServer = server;
	}

	static String chartTabId(String strChart) {
		return "ID_" + strChart.toUpperCase(Locale.US);
	}

	static String chartTitle(String strChart) {
		return strChart.equals("top_free") ? "Top free" : strChart.equals("top_paid") ? "Top paid" : "Top rated";
	}

	/** The page at a path, or null when there is none. */
	String getPage(String strBase, String strPath, Map<String, String> mapQuery) throws JSONException {
		User user = mServer.getPageUser(mapQuery);
		switch (strPath) {
		case "/pages/login":
			return loginPage();
		case "/pages/home":
			return homePage(strBase, user);
		case "/pages/app":
			return appPage(strBase, user, mapQuery);
		case "/pages/chart":
			return chartPage(strBase, user, mapQuery.getOrDefault("list", "top_free"));
		case "/m/search/index":
			return searchPage(strBase, user, mapQuery.getOrDefault("q", ""));
		case "/pages/user":
			return userPage(strBase, user, mapQuery);
		case "/pages/me":
			return myListPage(strBase, user, mapQuery.getOrDefault("list", "following"));
		case "/pages/share":
			return sharePage(strBase, mapQuery.getOrDefault("id", ""));
		case "/pages/invite":
			return invitePage(mServer.mmapUsers.get(mapQuery.getOrDefault("from", "")));
		case "/pages/about":
			return aboutPage();
		case "/terms_conds.html":
			return page("Terms and conditions", "<p>This service lists apps and what people think of them. "
					+ "Use it as you like; the apps themselves come from their publishers under their own terms.</p>");
		case "/priv_policy.html":
			return page("Privacy policy", "<p>The service keeps your nickname, avatar, the apps you share and whom you follow, "
					+ "in memory only. Apps you hide are not shown to others.</p>");
		default:
			return null;
		}
	}

	//------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------- Pages
	//------------------------------------------------------------------------------------------

	private String loginPage() {
		StringBuilder sb = new StringBuilder();
		int nApps = 0;
		for (User other : mServer.mmapUsers.values()) {
			nApps += mServer.getSharedApps(other).size();
		}
		sb.append("<p>").append(mServer.mmapUsers.size()).append(" people share ").append(nApps)
				.append(" apps here. Join them:</p><ul>");
		sb.append(item(link("login_standard", "Choose a nickname",
				rpc(IFC_ACCOUNT, "loginStandard", value(BackendServer.context("ID_SCREEN_LOGIN", "ID_LOGIN_STANDARD"))))));
		sb.append(item(link("login_facebook", "Sign in with Facebook",
				rpc(IFC_ACCOUNT, "loginFacebook", value(BackendServer.context("ID_SCREEN_LOGIN", "ID_LOGIN_FACEBOOK"))))));
		sb.append("</ul>");
		return page("Welcome", sb.toString());
	}

	private String homePage(String strBase, User user) throws JSONException {
		StringBuilder sb = new StringBuilder();
		if (user != null) {
			sb.append("<h2>From people you follow</h2><ul>");
			for (User followed : mServer.usersOf(user.msetFollowing)) {
				List<JSONObject> arApps = mServer.getSharedApps(followed);
				for (int i = 0; followed.mbVisible && i < arApps.size() && i < 3; i++) {
					JSONObject jsonApp = arApps.get(i);
					String strPackageName = jsonApp.getString("package_name");
					JSONObject jsonCatalogueApp = mServer.catalogueOrUnknown(strPackageName);
					sb.append("<li>").append(userLink("user_" + followed.mstrUid, strBase, followed, "ID_SCREEN_HOME"))
							.append(jsonApp.optBoolean("is_favorite") ? " likes " : " has ")
							.append(appLink("app_" + strPackageName, strBase, jsonCatalogueApp, "ID_SCREEN_HOME", followed.mstrUid));
					if (mServer.hasInstalled(user, strPackageName) && !user.mmapApps.get(strPackageName).optBoolean("is_favorite")) {
						sb.append(" ").append(link("like_" + strPackageName, "Like it too",
								rpc(IFC_APP, "like", value(BackendServer.context("ID_SCREEN_HOME", "ID_LIKE", strPackageName, followed.mstrUid)),
										values(strPackageName))));
					}
					sb.append("</li>");
				}
			}
			sb.append("</ul>");

			sb.append("<h2>People here</h2><ul>");
			for (User other : mServer.mmapUsers.values()) {
				if (other != user && other.mbVisible && !user.msetFollowing.contains(other.mstrUid)) {
					sb.append(item(userLink("user_" + other.mstrUid, strBase, other, "ID_SCREEN_HOME")
							+ " (" + mServer.getSharedApps(other).size() + " apps)"));
				}
			}
			sb.append("</ul>");
		}

		sb.append("<h2>Picked for you</h2><ul>");
		List<JSONObject> arPicks = (user != null) ? mServer.getRecommendations(user) : mServer.getChart("top_rated");
		for (int i = 0; i < arPicks.size() && i < 5; i++) {
			JSONObject jsonCatalogueApp = arPicks.get(i);
			String strPackageName = jsonCatalogueApp.getString("package");
			sb.append("<li>").append(appLink("app_" + strPackageName, strBase, jsonCatalogueApp, "ID_SCREEN_HOME", null))
					.append(" ").append(installLink(strBase, jsonCatalogueApp, BackendServer.context("ID_SCREEN_HOME", "ID_INSTALL", strPackageName)))
					.append("</li>");
		}
		sb.append("</ul>");

		String strWho = BackendServer.whoQuery(user);
		sb.append("<h2>More</h2><ul>");
		JSONArray jsonChartsArgs = new JSONArray();
		jsonChartsArgs.put(arg("_endpoint", "/m/charts/index"));
		jsonChartsArgs.put(arg("_menu_state", MENU_STATE_CHARTS));
		jsonChartsArgs.put(arg("_progressbar_type", 1));
		jsonChartsArgs.put(arg("_scontext", BackendServer.context("ID_SCREEN_HOME", "ID_OPEN_CHARTS")));
		sb.append(item(link("open_charts", "Charts", activity(".activities.WebPanoramaActivity", jsonChartsArgs))));
		JSONArray jsonAboutArgs = new JSONArray();
		jsonAboutArgs.put(arg("_url", strBase + "/pages/about"));
		jsonAboutArgs.put(arg("_menu_state", MENU_STATE_NONE_SELECTED));
		jsonAboutArgs.put(arg("_scontext", BackendServer.context("ID_SCREEN_HOME", "ID_OPEN_ABOUT")));
		sb.append(item(link("open_about", "About this service", activity(".activities.WebViewActivity", jsonAboutArgs))));
		JSONArray jsonDialogArgs = new JSONArray();
		jsonDialogArgs.put(arg("_module_id", "ID_WEB_DIALOG"));
		jsonDialogArgs.put(arg("_url", strBase + "/pages/chart?list=top_rated" + strWho));
		jsonDialogArgs.put(arg("_scrollbars_on", true));
		jsonDialogArgs.put(arg("_scontext", BackendServer.context("ID_SCREEN_HOME", "ID_OPEN_TOP_RATED")));
		sb.append(item(link("open_top_rated", "Top rated at a glance", dialog(".dialogs.WebViewDialog", jsonDialogArgs))));
		if (user != null) {
			JSONArray jsonSettingsArgs = new JSONArray();
			jsonSettingsArgs.put(arg("_scontext", BackendServer.context("ID_SCREEN_HOME", "ID_OPEN_SETTINGS")));
			sb.append(item(link("open_settings", "Settings and profile", dialog(".dialogs.SettingsStandardDialog", jsonSettingsArgs))));
		}
		sb.append(item(link("search_shortcut", "Put a search shortcut on the home screen",
				rpc(IFC_UTILS, "createSearchShortcut", value(BackendServer.context("ID_SCREEN_HOME", "ID_SEARCH_SHORTCUT"))))));
		sb.append(item(link("set_wallpaper", "Set a wallpaper",
				rpc(IFC_UTILS, "downloadAndSetWallpaper", value(BackendServer.context("ID_SCREEN_HOME", "ID_WALLPAPER")),
						value(strBase + "/wallpapers/1.png")))));
		if (user != null) {
			sb.append(item(link("toast_count", "How many apps do I share?",
					rpc(IFC_UTILS, "showToast", value(BackendServer.context("ID_SCREEN_HOME", "ID_TOAST")),
							value("You share " + mServer.getSharedApps(user).size() + " apps"), value(0L)))));
			sb.append(item(link("toggle_visible", user.mbVisible ? "Hide me from feeds" : "Show me in feeds",
					rpc(IFC_UTILS, "setSharedPreference", value(BackendServer.context("ID_SCREEN_HOME", "ID_VISIBILITY")),
							value(""), value("chk_visible_in_feeds"), value(!user.mbVisible), value(true)))));
			if (user.mbIsFacebook) {
				ArrayList<String> arFacebookIds = new ArrayList<String>();
				for (User other : mServer.mmapUsers.values()) {
					if (other != user && other.mbIsFacebook && !user.marInvitedFacebookIds.contains(other.mstrFacebookId)) {
						arFacebookIds.add(other.mstrFacebookId);
					}
				}
				if (!arFacebookIds.isEmpty()) {
					sb.append(item(link("fb_invite", "Invite " + arFacebookIds.size() + " Facebook friends",
							rpc(IFC_FACEBOOK, "invite", value(BackendServer.context("ID_SCREEN_HOME", "ID_FB_INVITE")),
									values(arFacebookIds.toArray(new String[0]))))));
				}
				sb.append(item(link("fb_post_wall", "Tell your friends on Facebook",
						rpc(IFC_FACEBOOK, "postWall", value(BackendServer.context("ID_SCREEN_HOME", "ID_FB_POST")),
								value(""), value(user.mstrName + " shares " + mServer.getSharedApps(user).size() + " apps"),
								value(strBase + "/pages/invite?from=" + BackendServer.enc(user.mstrUid) + "&via=facebook")))));
			} else {
				sb.append(item(link("fb_connect", "Connect with Facebook",
						rpc(IFC_ACCOUNT, "upgradeToFacebook", value(BackendServer.context("ID_SCREEN_HOME", "ID_FB_CONNECT")), value(true)))));
			}
		}
		sb.append("</ul>");
		return page((user != null) ? "Hello, " + user.mstrName : "What's new", sb.toString());
	}

	private String appPage(String strBase, User user, Map<String, String> mapQuery) throws JSONException {
		JSONObject jsonCatalogueApp = mServer.mmapCatalogue.get(mapQuery.getOrDefault("pkg", ""));
		if (jsonCatalogueApp == null) {
			return null;
		}
		String strPackageName = jsonCatalogueApp.getString("package");
		String strTab = mapQuery.getOrDefault("tab", "overview");
		// The user whose page led here is thanked for an install made from this one.
		String strFromUid = mServer.mmapUsers.containsKey(mapQuery.getOrDefault("from", "")) ? mapQuery.get("from") : null;
		StringBuilder sb = new StringBuilder();
		if (strTab.equals("community")) {
			sb.append("<h2>People who have it</h2><ul>");
			for (User other : mServer.getUsersWithApp(strPackageName, user)) {
				sb.append(item(userLink("user_" + other.mstrUid, strBase, other, "ID_SCREEN_APP")));
			}
			sb.append("</ul><h2>What they say</h2><ul>");
			for (User other : mServer.mmapUsers.values()) {
				JSONObject jsonApp = other.mmapApps.get(strPackageName);
				if (jsonApp != null && !jsonApp.optString("comment", "").isEmpty()) {
					sb.append(item(esc(other.mstrName) + ": " + esc(jsonApp.getString("comment"))));
				}
			}
			sb.append("</ul>");
		} else if (strTab.equals("related")) {
			sb.append("<ul>");
			for (JSONObject jsonOther : mServer.getRelated(jsonCatalogueApp)) {
				sb.append(item(appLink("app_" + jsonOther.getString("package"), strBase, jsonOther, "ID_SCREEN_APP", strFromUid)
						+ " (" + esc(jsonOther.getString("category")) + ")"));
			}
			sb.append("</ul>");
		} else {
			boolean bInstalled = mServer.hasInstalled(user, strPackageName);
			JSONObject jsonUserApp = bInstalled ? user.mmapApps.get(strPackageName) : null;
			sb.append("<p>").append(esc(jsonCatalogueApp.getString("category"))).append(" &middot; ")
					.append(esc(jsonCatalogueApp.getString("price"))).append(" &middot; rated ")
					.append(jsonCatalogueApp.optDouble("rating")).append("</p>");
			sb.append("<p>").append(esc(jsonCatalogueApp.optString("description"))).append("</p>");

			String[] arThumbs = new String[3];
			String[] arFull = new String[3];
			for (int i = 0; i < 3; i++) {
				arThumbs[i] = strBase + "/screenshots/" + strPackageName + "/" + (i + 1) + "_thumb.png";
				arFull[i] = strBase + "/screenshots/" + strPackageName + "/" + (i + 1) + ".png";
			}
			sb.append("<p>");
			for (int i = 0; i < 3; i++) {
				sb.append(link("screenshot_" + (i + 1), "<img src=\"" + arThumbs[i] + "\" alt=\"Screenshot " + (i + 1) + "\">",
						rpc(IFC_APP, "showScreenshotsViewer", value(appContext(strPackageName, "ID_SCREENSHOTS", strFromUid)),
								values(arThumbs), values(arFull), value(i))));
			}
			sb.append("</p><ul>");
			if (bInstalled) {
				if (!jsonUserApp.optBoolean("is_favorite")) {
					sb.append(item(link("like", "Like",
							rpc(IFC_APP, "like", value(appContext(strPackageName, "ID_LIKE", strFromUid)), values(strPackageName)))));
				}
				boolean bHidden = jsonUserApp.optBoolean("not_shared");
				sb.append(item(link(bHidden ? "unhide" : "hide", bHidden ? "Show on my profile" : "Hide from my profile",
						rpc(IFC_APP, "hide", value(appContext(strPackageName, bHidden ? "ID_UNHIDE" : "ID_HIDE", strFromUid)),
								value(strPackageName), value(!bHidden)))));
				sb.append(item(link("launch", "Open",
						rpc(IFC_APP, "launch", value(appContext(strPackageName, "ID_LAUNCH", strFromUid)), value(strPackageName)))));
				sb.append(item(link("uninstall", "Uninstall",
						rpc(IFC_APP, "uninstall", value(appContext(strPackageName, "ID_UNINSTALL", strFromUid)), value(strPackageName)))));
			} else {
				sb.append(item(installLink(strBase, jsonCatalogueApp, appContext(strPackageName, "ID_INSTALL", strFromUid))));
				sb.append(item(link("add_to_cart", "Add to cart",
						rpc(IFC_APP, "addToCart", value(appContext(strPackageName, "ID_ADD_TO_CART", strFromUid)), value(strPackageName)))));
				JSONArray jsonRejectArgs = new JSONArray();
				jsonRejectArgs.put(arg("app_name", jsonCatalogueApp.getString("name")));
				jsonRejectArgs.put(arg("app_pname", strPackageName));
				jsonRejectArgs.put(arg("app_url_icon", strBase + jsonCatalogueApp.getString("icon")));
				jsonRejectArgs.put(arg("_scontext", appContext(strPackageName, "ID_REJECT", strFromUid)));
				sb.append(item(link("reject", "Not for me", dialog(".dialogs.RejectAppDialog", jsonRejectArgs))));
			}
			sb.append(item(link("share", "Share with friends",
					rpc(IFC_APP, "share", value(appContext(strPackageName, "ID_SHARE", strFromUid)), values(strPackageName)))));
			sb.append("</ul>");
		}
		return page(jsonCatalogueApp.getString("name"), sb.toString());
	}

	private static String appContext(String strPackageName, String strAction, String strFromUid) {
		return BackendServer.context("ID_SCREEN_APP", strAction, strPackageName, strFromUid);
	}

	private String chartPage(String strBase, User user, String strChart) throws JSONException {
		StringBuilder sb = new StringBuilder("<p>");
		for (String strOther : CHARTS) {
			if (!strOther.equals(strChart) && !mServer.getChart(strOther).isEmpty()) {
				sb.append(link("tab_" + strOther, chartTitle(strOther),
						rpc(IFC_PANORAMA, "setActiveTab", value(BackendServer.context("ID_SCREEN_CHARTS", "ID_SWITCH_TAB", strOther)),
								value(chartTabId(strOther)), value(true)))).append(" ");
			}
		}
		sb.append("</p><ol>");
		for (JSONObject jsonCatalogueApp : mServer.getChart(strChart)) {
			String strPackageName = jsonCatalogueApp.getString("package");
			sb.append("<li>").append(appLink("app_" + strPackageName, strBase, jsonCatalogueApp, "ID_SCREEN_CHARTS", null))
					.append(" &middot; ").append(esc(jsonCatalogueApp.getString("price")))
					.append(" &middot; ").append(jsonCatalogueApp.optDouble("rating"));
			if (!mServer.hasInstalled(user, strPackageName)) {
				sb.append(" ").append(installLink(strBase, jsonCatalogueApp, BackendServer.context("ID_SCREEN_CHARTS", "ID_INSTALL", strPackageName)));
			}
			sb.append("</li>");
		}
		sb.append("</ol>");
		return page(chartTitle(strChart), sb.toString());
	}

	private String searchPage(String strBase, User user, String strQuery) throws JSONException {
		StringBuilder sb = new StringBuilder();
		String strSearchUrl = strBase + "/m/search/index?" + BackendServer.whoQuery(user).replaceFirst("^&", "");
		// The search screen calls these to search in the page (SearchWebFragment).
		sb.append("<script>document.injectSearch=function(q){location.href='").append(strSearchUrl)
				.append("&q='+encodeURIComponent(q);};document.injectSearchQuery=function(q){var l=document.querySelectorAll('li.result');"
						+ "for(var i=0;i<l.length;i++){l[i].style.display=l[i].textContent.toLowerCase().indexOf(q.toLowerCase())>=0?'':'none';}};</script>");
		String strLowerQuery = strQuery.toLowerCase(Locale.US);
		LinkedHashSet<String> setCategories = new LinkedHashSet<String>();
		sb.append("<ul>");
		int nFound = 0;
		for (JSONObject jsonCatalogueApp : mServer.mmapCatalogue.values()) {
			setCategories.add(jsonCatalogueApp.getString("category"));
			String strText = (jsonCatalogueApp.getString("name") + " " + jsonCatalogueApp.getString("category") + " "
					+ jsonCatalogueApp.optString("publisher") + " " + jsonCatalogueApp.optString("description")).toLowerCase(Locale.US);
			if (strLowerQuery.isEmpty() || strText.contains(strLowerQuery)) {
				String strPackageName = jsonCatalogueApp.getString("package");
				sb.append("<li class=\"result\">").append(appLink("app_" + strPackageName, strBase, jsonCatalogueApp, "ID_SCREEN_SEARCH", null));
				if (!mServer.hasInstalled(user, strPackageName)) {
					sb.append(" ").append(installLink(strBase, jsonCatalogueApp, BackendServer.context("ID_SCREEN_SEARCH", "ID_INSTALL", strPackageName)));
				}
				sb.append("</li>");
				nFound++;
			}
		}
		sb.append("</ul><h2>Search by category</h2><p>");
		for (String strCategory : setCategories) {
			sb.append(link("search_" + strCategory.replaceAll("[^A-Za-z]", ""), esc(strCategory),
					rpc(IFC_SEARCH, "search", value(BackendServer.context("ID_SCREEN_SEARCH", "ID_SEARCH_CATEGORY", strCategory)), value(strCategory))))
					.append(" ");
		}
		sb.append("</p>");
		String strTitle = strQuery.isEmpty() ? "Search" : nFound + " apps for \"" + strQuery + "\"";
		return page(strTitle, sb.toString());
	}

	private String userPage(String strBase, User user, Map<String, String> mapQuery) throws JSONException {
		User peer = mServer.mmapUsers.get(mapQuery.getOrDefault("peer", ""));
		if (peer == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		List<JSONObject> arApps = mServer.getSharedApps(peer);
		if ("apps".equals(mapQuery.get("tab"))) {
			sb.append("<ul>");
			for (JSONObject jsonApp : arApps) {
				String strPackageName = jsonApp.getString("package_name");
				sb.append(item(appLink("app_" + strPackageName, strBase, mServer.catalogueOrUnknown(strPackageName), "ID_SCREEN_PEER", peer.mstrUid)
						+ (jsonApp.optBoolean("is_favorite") ? " &#9829;" : "")));
			}
			sb.append("</ul>");
		} else {
			sb.append("<p>").append(arApps.size()).append(" apps &middot; ").append(mServer.getFollowers(peer).size())
					.append(" followers &middot; follows ").append(peer.msetFollowing.size()).append(" &middot; ")
					.append(peer.marThanks.size()).append(" thanks</p><ul>");
			for (JSONObject jsonApp : arApps) {
				if (jsonApp.optBoolean("is_favorite")) {
					String strPackageName = jsonApp.getString("package_name");
					sb.append(item("Likes " + appLink("app_" + strPackageName, strBase, mServer.catalogueOrUnknown(strPackageName), "ID_SCREEN_PEER", peer.mstrUid)));
				}
			}
			if (peer.mstrFacebookId != null) {
				sb.append(item(link("fb_profile", "Facebook profile",
						rpc(IFC_FACEBOOK, "viewNative", value(BackendServer.context("ID_SCREEN_PEER", "ID_FB_PROFILE", peer.mstrUid)),
								value("fb://profile/" + peer.mstrFacebookId),
								value("http://touch.facebook.com/profile.php?id=" + peer.mstrFacebookId),
								value("")))));
			}
			if (user != null && peer.msetFollowing.contains(user.mstrUid)) {
				sb.append(item(link("remove_follower", "Remove " + esc(peer.mstrName) + " from your followers",
						rpc(IFC_USER, "remove_follower", value(BackendServer.context("ID_SCREEN_PEER", "ID_REMOVE_FOLLOWER", peer.mstrUid))))));
			}
			sb.append("</ul>");
		}
		return page(peer.mstrName, sb.toString());
	}

	private String myListPage(String strBase, User user, String strList) throws JSONException {
		if (user == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder("<ul>");
		if (strList.equals("thankers")) {
			for (JSONObject jsonThanks : user.marThanks) {
				User thanker = mServer.mmapUsers.get(jsonThanks.optString("uid"));
				if (thanker != null) {
					String strPackageName = jsonThanks.optString("package_name");
					sb.append(item(userLink("user_" + thanker.mstrUid, strBase, thanker, "ID_SCREEN_ME") + " got "
							+ appLink("app_" + strPackageName, strBase, mServer.catalogueOrUnknown(strPackageName), "ID_SCREEN_ME", null)
							+ " through you"));
				}
			}
		} else {
			List<User> arUsers = strList.equals("followers") ? mServer.getFollowers(user) : mServer.usersOf(user.msetFollowing);
			for (User other : arUsers) {
				sb.append(item(userLink("user_" + other.mstrUid, strBase, other, "ID_SCREEN_ME")));
			}
		}
		sb.append("</ul>");
		String strTitle = strList.equals("thankers") ? "Thanks" : strList.equals("followers") ? "Followers" : "Following";
		return page(strTitle, sb.toString());
	}

	private String sharePage(String strBase, String strId) throws JSONException {
		for (JSONObject jsonShare : mServer.marShares) {
			if (String.valueOf(jsonShare.getInt("id")).equals(strId)) {
				User from = mServer.mmapUsers.get(jsonShare.getString("uid"));
				StringBuilder sb = new StringBuilder("<ul>");
				JSONArray jsonPackageNames = jsonShare.getJSONArray("package_names");
				for (int i = 0; i < jsonPackageNames.length(); i++) {
					JSONObject jsonCatalogueApp = mServer.catalogueOrUnknown(jsonPackageNames.getString(i));
					sb.append(item(appLink("app_" + jsonPackageNames.getString(i), strBase, jsonCatalogueApp, "ID_SCREEN_SHARE", from.mstrUid)
							+ " <a href=\"https://play.google.com/store/apps/details?id=" + BackendServer.enc(jsonPackageNames.getString(i)) + "\">on the Market</a>"));
				}
				sb.append("</ul>");
				return page(from.mstrName + " recommends", sb.toString());
			}
		}
		return null;
	}

	private String invitePage(User from) {
		if (from == null) {
			return null;
		}
		return page(from.mstrName + " invites you",
				"<p>" + esc(from.mstrName) + " shares " + mServer.getSharedApps(from).size()
						+ " apps. <a id=\"get_app\" href=\"market://details?id=com.torvirix.apprec\">Get the app</a> to see them.</p>");
	}

	private String aboutPage() {
		return page("About", "<p>" + mServer.mmapCatalogue.size() + " apps in the catalogue, "
				+ mServer.mmapUsers.size() + " people.</p>");
	}

	//------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------- Fragments
	//------------------------------------------------------------------------------------------

	private static String page(String strTitle, String strBody) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(strTitle) + "</title><style>body{font-family:sans-serif;margin:8px}li{margin:6px 0}"
				+ "a{color:#1565c0}img{width:60px;height:100px;margin:2px}</style></head><body><h1>" + esc(strTitle) + "</h1>"
				+ strBody + "</body></html>";
	}

	private static String item(String strHtml) {
		return "<li>" + strHtml + "</li>";
	}

	private static String link(String strId, String strInnerHtml, JSONObject jsonParams) {
		return "<a id=\"" + esc(strId) + "\" href=\"" + href(jsonParams) + "\">" + strInnerHtml + "</a>";
	}

	private String appLink(String strId, String strBase, JSONObject jsonCatalogueApp, String strScreen, String strFromUid) throws JSONException {
		String strPackageName = jsonCatalogueApp.getString("package");
		return link(strId, esc(jsonCatalogueApp.getString("name")),
				appActivity(mServer, strBase, jsonCatalogueApp, BackendServer.context(strScreen, "ID_OPEN_APP", strPackageName, strFromUid)));
	}

	private String userLink(String strId, String strBase, User other, String strScreen) throws JSONException {
		JSONArray jsonArgs = new JSONArray();
		jsonArgs.put(arg("_peer_uid", other.mstrUid));
		jsonArgs.put(arg("_peer_nickname", other.mstrName));
		jsonArgs.put(arg("_peer_url_avatar", BackendServer.avatarUrl(strBase, other)));
		jsonArgs.put(arg("_peer_is_fb_user", other.mbIsFacebook));
		jsonArgs.put(arg("_tab_id", "ID_OVERVIEW"));
		jsonArgs.put(arg("_menu_state", MENU_STATE_NONE_SELECTED));
		jsonArgs.put(arg("_scontext", BackendServer.context(strScreen, "ID_OPEN_USER", other.mstrUid)));
		return link(strId, esc(other.mstrName), activity(".activities.UserPeerActivity", jsonArgs));
	}

	private String installLink(String strBase, JSONObject jsonCatalogueApp, String strContext) throws JSONException {
		String strPackageName = jsonCatalogueApp.getString("package");
		JSONObject jsonApp = mServer.appInfo(strBase, jsonCatalogueApp, null, strContext).getJSONObject("app");
		return link("install_" + strPackageName, "Install",
				rpc(IFC_APP, "installSponsored", value(strContext), value(strPackageName),
						value(jsonApp.getString("download_url")), value(jsonApp.optString("default_download_url", "")),
						value(jsonApp.getInt("download_mode"))));
	}

	/** The bridge parameters that open an app's details page (ApplicationActivity). */
	static JSONObject appActivity(BackendServer server, String strBase, JSONObject jsonCatalogueApp, String strContext) throws JSONException {
		JSONArray jsonArgs = new JSONArray();
		jsonArgs.put(arg("_app_pname", jsonCatalogueApp.getString("package")));
		jsonArgs.put(arg("_app_name", jsonCatalogueApp.getString("name")));
		jsonArgs.put(arg("_app_url_icon", strBase + jsonCatalogueApp.getString("icon")));
		jsonArgs.put(arg("_app_price", jsonCatalogueApp.getString("price")));
		jsonArgs.put(arg("_menu_state", MENU_STATE_NONE_SELECTED));
		jsonArgs.put(arg("_scontext", strContext));
		return activity(".activities.ApplicationActivity", jsonArgs);
	}

	//------------------------------------------------------------------------------------------
	//------------------------------------------------- Bridge parameters (IntentUrlMsgElement)
	//------------------------------------------------------------------------------------------

	/** torvirix://onClick?params=<Base64 of the JSON>, as NativeBridgeWebViewClient decodes it. */
	static String href(JSONObject jsonParams) {
		return "torvirix://onClick?params="
				+ Base64.getEncoder().encodeToString(jsonParams.toString().getBytes(StandardCharsets.UTF_8));
	}

	static JSONObject activity(String strClassName, JSONArray jsonArgs) throws JSONException {
		JSONObject jsonAction = new JSONObject();
		jsonAction.put("cname", strClassName);
		jsonAction.put("args", jsonArgs);
		return bridge("activity", jsonAction);
	}

	static JSONObject dialog(String strClassName, JSONArray jsonArgs) throws JSONException {
		JSONObject jsonAction = new JSONObject();
		jsonAction.put("cname", strClassName);
		jsonAction.put("args", jsonArgs);
		return bridge("dialog", jsonAction);
	}

	/** A call of the static method strMethod(BaseActivity, args...) of a server.*Ifc class; the first argument is the context. */
	static JSONObject rpc(String strClassName, String strMethod, JSONObject... arArgs) {
		try {
			JSONArray jsonArgs = new JSONArray();
			for (JSONObject jsonArg : arArgs) {
				jsonArgs.put(jsonArg);
			}
			JSONObject jsonAction = new JSONObject();
			jsonAction.put("cname", strClassName);
			jsonAction.put("mname", strMethod);
			jsonAction.put("args", jsonArgs);
			return bridge("rpc", jsonAction);
		} catch (JSONException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static JSONObject bridge(String strType, JSONObject jsonAction) throws JSONException {
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("type", strType);
		jsonParams.put("action", jsonAction);
		return jsonParams;
	}

	/** Typed values (TypeKeyValueMsgElement): t 0 String, 1 int, 2 long, 4 boolean; "s" marks an array. */
	static JSONObject arg(String strKey, Object objValue) {
		JSONObject jsonArg = value(objValue);
		try {
			jsonArg.put("k", strKey);
		} catch (JSONException ex) {
			throw new IllegalStateException(ex);
		}
		return jsonArg;
	}

	static JSONObject value(Object objValue) {
		try {
			JSONObject jsonValue = new JSONObject();
			int nType = (objValue instanceof Boolean) ? 4 : (objValue instanceof Long) ? 2 : (objValue instanceof Integer) ? 1 : 0;
			jsonValue.put("t", nType);
			jsonValue.put("v", objValue);
			return jsonValue;
		} catch (JSONException ex) {
			throw new IllegalStateException(ex);
		}
	}

	static JSONObject values(String... arValues) {
		try {
			JSONArray jsonValues = new JSONArray();
			for (String strValue : arValues) {
				jsonValues.put(strValue);
			}
			JSONObject jsonValue = new JSONObject();
			jsonValue.put("t", 0);
			jsonValue.put("s", arValues.length);
			jsonValue.put("v", jsonValues);
			return jsonValue;
		} catch (JSONException ex) {
			throw new IllegalStateException(ex);
		}
	}

	static String esc(String strText) {
		return (strText == null) ? "" : strText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
