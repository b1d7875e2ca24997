package com.torvirix.backend;

/*
 * Stand-in for the app's backend server, which cannot be had: the API and web server that
 * HttpPostHelper.getServerName() names (production "http://client.example/ap", overridden by the
 * default-preferences key "text_server"), and the host of the server-down message
 * "http://staging.backend.example/downmsg.txt" (PingController.BACKUP_SERVER).
 *
 * It answers every request the app sends (POST JSON under /m/..., reply {"status":"ok","data":{...}}
 * or {"status":"error","error":"..."}), the GETs of the push code (/m/c2dm/...), the icons, avatars
 * and screenshots the replies name, and the plain HTML pages whose URLs it hands out (login choice,
 * home feed, app and user tabs, charts, search), whose links are torvirix://onClick?params=<Base64
 * JSON> as NativeBridgeWebViewClient reads them. Replies are computed from what clients sent and
 * from the data file catalogue.json (made-up apps and users); all state is kept in memory.
 * Facebook parameters (user.fb_params, user.skey) are decrypted with pkmusic_private.der, the
 * private half of res/raw/pkmusic.
 *
 * In-process: new BackendServer().start(0), then put getBaseUrl() into the default preference
 * "text_server" before the app starts; stop() at the end. Start command: java ... BackendServer
 * [port]. The server-down host is served by startBackupHost() on BACKUP_HOST_ADDRESS:80, reached
 * through the JVM's host mapping (-Djdk.net.hosts.file=stubs/resources/com/torvirix/backend/hosts).
 */

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer implements HttpHandler {

	/** Loopback address the server-down host name maps to in the hosts file shipped beside the data. */
	public static final String BACKUP_HOST_ADDRESS = "127.0.0.2";
	public static final int BACKUP_HOST_PORT = 80;
	/** Marker PingController looks for in downmsg.txt; the text after it is the message shown. */
	public static final String DOWN_MSG_HEADER = "APPREC_DOWN_MSG_HEADER";

	private static final String DATA_CATALOGUE = "/com/torvirix/backend/catalogue.json";
	private static final String DATA_PRIVATE_KEY = "/com/torvirix/backend/pkmusic_private.der";

	static final String CATEGORY_UNKNOWN = "unknown";
	static final String PRICE_FREE = "FREE";
	static final long DAY_MS = 24L * 60 * 60 * 1000;

	private static final int ADDICTIVE_RUN_COUNT = 20;
	private static final long WIDGET_LIST_EXPIRES_IN_SECS = 6 * 60 * 60;
	private static final int MESSAGE_TYPE_SILENT_SYNC = 9;
	private static final int MESSAGE_TYPE_NEW_FOLLOWER = 2;
	private static final int MESSAGE_TYPE_SHARED_APP = 4;
	private static final List<String> DANGEROUS_PERMISSIONS = Arrays.asList(
			"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
			"android.permission.READ_CONTACTS", "android.permission.RECORD_AUDIO", "android.permission.CAMERA",
			"android.permission.SEND_SMS", "android.permission.READ_SMS", "android.permission.CALL_PHONE");

	//------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------- State
	//------------------------------------------------------------------------------------------

	/** One user of the service, as clients registered it (or as the data file seeds it). */
	static class User {
		String mstrUid;
		String mstrName;
		String mstrInstallId;
		String mstrReferrer;
		byte[] marAvatarPng;
		int mnBuiltinAvatar;
		boolean mbIsFacebook;
		String mstrFacebookId;
		String mstrFacebookToken;
		/** Expiry of the Facebook token in ms; 0 when the token does not expire. */
		long mnFacebookExpiresAt;
		boolean mbVisible = true;
		boolean mbFacebookPublish;
		boolean mbChartsHome;
		long mnSessionCount;
		JSONObject mjsonDevice;
		/** Package name -> app record {package_name, rc, is_favorite, not_shared, uninstalled, comment, via_us, installed_at, version_code, ai_flags, context, at}. */
		final LinkedHashMap<String, JSONObject> mmapApps = new LinkedHashMap<String, JSONObject>();
		boolean mbAppsReceived;
		boolean mbFullSyncRequested;
		final LinkedHashSet<String> msetFollowing = new LinkedHashSet<String>();
		/** Thanks received: {uid, package_name, at}. */
		final ArrayList<JSONObject> marThanks = new ArrayList<JSONObject>();
		final HashMap<String, Integer> mmapRejected = new HashMap<String, Integer>();
		final ArrayList<JSONObject> marMarketReports = new ArrayList<JSONObject>();
		final ArrayList<String> marInvitedFacebookIds = new ArrayList<String>();
		final HashMap<String, Long> mmapFriendCheckTimes = new HashMap<String, Long>();
		String mstrRegistrationId;
		final ArrayList<JSONObject> marMessages = new ArrayList<JSONObject>();
		long mnCreatedAt;
	}

	static class ApiException extends Exception {
		final boolean mbRelogin;

		ApiException(String strMessage) {
			this(strMessage, false);
		}

		ApiException(String strMessage, boolean bRelogin) {
			super(strMessage);
			mbRelogin = bRelogin;
		}
	}

	private HttpServer mServer;
	private HttpServer mBackupServer;
	private ExecutorService mExecutor;
	private PrivateKey mPrivateKey;
	private final BackendPages mPages = new BackendPages(this);

	final LinkedHashMap<String, JSONObject> mmapCatalogue = new LinkedHashMap<String, JSONObject>();
	final LinkedHashMap<String, User> mmapUsers = new LinkedHashMap<String, User>();
	/** Install id -> account {install_id, referrer, device, created_at} from /m/account/create. */
	private final HashMap<String, JSONObject> mmapAccounts = new HashMap<String, JSONObject>();
	/** Every request received: {path, body} (GET query parameters as the body). */
	private final ArrayList<JSONObject> marReceived = new ArrayList<JSONObject>();
	/** Share pages handed out by /m/share/share_url: {id, uid, package_names, at}. */
	final ArrayList<JSONObject> marShares = new ArrayList<JSONObject>();
	private final HashMap<String, StringBuilder> mmapLogs = new HashMap<String, StringBuilder>();
	private final HashMap<String, byte[]> mmapScreenshots = new HashMap<String, byte[]>();
	private String mstrDownMessage;
	private int mnNextUid = 2001;
	private int mnNextFacebookId = 200001;
	private int mnNextListId = 1;

	public BackendServer() {
		try {
			loadData();
		} catch (Exception ex) {
			throw new IllegalStateException("Cannot load the backend data", ex);
		}
	}

	//------------------------------------------------------------------------------------------
	//------------------------------------------------------- Starting, stopping, addresses
	//------------------------------------------------------------------------------------------

	/** Starts answering on the loopback address; port 0 takes a free port. */
	public synchronized BackendServer start(int nPort) throws IOException {
		mExecutor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "backend");
			thread.setDaemon(true);
			return thread;
		});
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
		mServer.createContext("/", this);
		mServer.setExecutor(mExecutor);
		mServer.start();
		return this;
	}

	/**
	 * Also answers as the server-down host: BACKUP_HOST_ADDRESS port 80, which the hosts file maps
	 * staging.backend.example to. Binding port 80 needs the rights to do so.
	 */
	public synchronized void startBackupHost() throws IOException {
		mBackupServer = HttpServer.create(
				new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 2 }), BACKUP_HOST_PORT), 0);
		mBackupServer.createContext("/", this);
		mBackupServer.setExecutor(mExecutor);
		mBackupServer.start();
	}

	public synchronized int getPort() {
		return mServer.getAddress().getPort();
	}

	/** The value for the "text_server" preference, e.g. http://127.0.0.1:41234 */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/** The push collapse key for a user: the URL of the messages queued for them. */
	public String getMessagesUrl(String strUid) {
		return getBaseUrl() + "/m/c2dm/messages?uid=" + strUid;
	}

	public synchronized void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
		if (mBackupServer != null) {
			mBackupServer.stop(0);
			mBackupServer = null;
		}
		if (mExecutor != null) {
			mExecutor.shutdownNow();
			mExecutor = null;
		}
	}

	public static void main(String[] args) throws Exception {
		int nPort = (args.length > 0) ? Integer.parseInt(args[0]) : 0;
		BackendServer server = new BackendServer().start(nPort);
		System.out.println("Backend replacement at " + server.getBaseUrl() + " (set the preference text_server to it)");
		try {
			server.startBackupHost();
			System.out.println("Server-down host at http://" + BACKUP_HOST_ADDRESS + ":" + BACKUP_HOST_PORT + "/downmsg.txt");
		} catch (IOException ex) {
			System.out.println("Server-down host not started: " + ex);
		}
		Thread.currentThread().join();
	}

	//------------------------------------------------------------------------------------------
	//--------------------------------------------------- Operator actions and what was received
	//------------------------------------------------------------------------------------------

	/**
	 * Takes the service down (a message) or up again (null): while down every API request is
	 * answered with an error carrying the message, and downmsg.txt carries it after the marker.
	 */
	public synchronized void setDownMessage(String strMessage) {
		mstrDownMessage = strMessage;
	}

	/** Marks a user's Facebook token as expired: hello asks for a relogin, Facebook requests fail with relogin. */
	public synchronized void expireFacebookToken(String strUid) {
		User user = mmapUsers.get(strUid);
		if (user != null) {
			user.mnFacebookExpiresAt = System.currentTimeMillis();
		}
	}

	/** Asks a user's device for its full app list: hello says full_sync, and a silent push message (type 9) is queued. */
	public synchronized void requestSync(String strUid) {
		User user = mmapUsers.get(strUid);
		if (user != null) {
			user.mbFullSyncRequested = true;
			user.marMessages.add(newPushMessage(MESSAGE_TYPE_SILENT_SYNC, null, null, null, null, null));
		}
	}

	/** The bodies of the requests received on a path (GETs: their query parameters), oldest first. */
	public synchronized List<JSONObject> getReceived(String strPath) {
		ArrayList<JSONObject> arBodies = new ArrayList<JSONObject>();
		for (JSONObject jsonReceived : marReceived) {
			if (strPath.equals(jsonReceived.optString("path"))) {
				arBodies.add(jsonReceived.optJSONObject("body"));
			}
		}
		return arBodies;
	}

	/** What the server holds about a user, or null for an unknown user. */
	public synchronized JSONObject getUser(String strUid) {
		User user = mmapUsers.get(strUid);
		if (user == null) {
			return null;
		}
		try {
			JSONObject jsonUser = new JSONObject();
			jsonUser.put("uid", user.mstrUid);
			jsonUser.put("name", user.mstrName);
			jsonUser.put("install_id", user.mstrInstallId);
			jsonUser.put("referrer", user.mstrReferrer);
			jsonUser.put("is_facebook", user.mbIsFacebook);
			jsonUser.put("fb_id", user.mstrFacebookId);
			jsonUser.put("fb_token", user.mstrFacebookToken);
			jsonUser.put("fb_expires_at", user.mnFacebookExpiresAt);
			jsonUser.put("visible", user.mbVisible);
			jsonUser.put("fb_publish_actions", user.mbFacebookPublish);
			jsonUser.put("charts_homescreen", user.mbChartsHome);
			jsonUser.put("has_avatar_image", user.marAvatarPng != null);
			jsonUser.put("session_count", user.mnSessionCount);
			jsonUser.put("rid", user.mstrRegistrationId);
			JSONArray jsonApps = new JSONArray();
			for (JSONObject jsonApp : user.mmapApps.values()) {
				jsonApps.put(new JSONObject(jsonApp.toString()));
			}
			jsonUser.put("apps", jsonApps);
			jsonUser.put("following", new JSONArray(user.msetFollowing));
			jsonUser.put("followers", new JSONArray(getFollowers(user)));
			jsonUser.put("thanks", new JSONArray(user.marThanks));
			jsonUser.put("rejected", new JSONObject(user.mmapRejected));
			jsonUser.put("market_reports", new JSONArray(user.marMarketReports));
			jsonUser.put("invited_fb_ids", new JSONArray(user.marInvitedFacebookIds));
			jsonUser.put("queued_messages", user.marMessages.size());
			return jsonUser;
		} catch (JSONException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** The log text uploaded for an installation, or null. */
	public synchronized String getUploadedLog(String strInstallId) {
		StringBuilder sb = mmapLogs.get(strInstallId);
		return (sb != null) ? sb.toString() : null;
	}

	/** The last screenshot (JPEG bytes) uploaded for an installation, or null. */
	public synchronized byte[] getUploadedScreenshot(String strInstallId) {
		return mmapScreenshots.get(strInstallId);
	}

	//------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------- HTTP
	//------------------------------------------------------------------------------------------

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String strPath = exchange.getRequestURI().getPath();
			String strBase = getBaseUrl(exchange);
			if ("POST".equals(exchange.getRequestMethod())) {
				JSONObject jsonRequest = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
				String strReply = answerApi(strBase, strPath, jsonRequest);
				if (strReply == null) {
					send(exchange, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
				} else {
					sendJson(exchange, strReply);
				}
			} else {
				Map<String, String> mapQuery = parseQuery(exchange.getRequestURI().getRawQuery());
				answerGet(exchange, strBase, strPath, mapQuery);
			}
		} catch (JSONException ex) {
			send(exchange, 400, "text/plain", ("bad request: " + ex.getMessage()).getBytes(StandardCharsets.UTF_8));
		} catch (Exception ex) {
			send(exchange, 500, "text/plain", ("server error: " + ex).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	/** The base the client used (its Host header), so that URLs handed out lead back here. */
	private String getBaseUrl(HttpExchange exchange) {
		String strHost = exchange.getRequestHeaders().getFirst("Host");
		if (strHost == null || strHost.isEmpty()) {
			InetSocketAddress address = exchange.getLocalAddress();
			strHost = address.getAddress().getHostAddress() + ":" + address.getPort();
		}
		return "http://" + strHost;
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] arBuffer = new byte[8192];
		int nRead;
		while ((nRead = is.read(arBuffer)) > 0) {
			baos.write(arBuffer, 0, nRead);
		}
		return baos.toByteArray();
	}

	private static Map<String, String> parseQuery(String strRawQuery) {
		LinkedHashMap<String, String> mapQuery = new LinkedHashMap<String, String>();
		if (strRawQuery != null) {
			for (String strPair : strRawQuery.split("&")) {
				int nIndexEquals = strPair.indexOf('=');
				String strKey = (nIndexEquals >= 0) ? strPair.substring(0, nIndexEquals) : strPair;
				String strValue = (nIndexEquals >= 0) ? strPair.substring(nIndexEquals + 1) : "";
				if (!strKey.isEmpty()) {
					mapQuery.put(URLDecoder.decode(strKey, StandardCharsets.UTF_8), URLDecoder.decode(strValue, StandardCharsets.UTF_8));
				}
			}
		}
		return mapQuery;
	}

	private void sendJson(HttpExchange exchange, String strJson) throws IOException {
		byte[] arBody = strJson.getBytes(StandardCharsets.UTF_8);
		String strAcceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		// The app asks for gzip on its POSTs and unzips when the reply says so.
		if (strAcceptEncoding != null && strAcceptEncoding.contains("gzip")) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gzos = new GZIPOutputStream(baos);
			gzos.write(arBody);
			gzos.close();
			arBody = baos.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		send(exchange, 200, "application/json", arBody);
	}

	static void send(HttpExchange exchange, int nStatus, String strContentType, byte[] arBody) throws IOException {
		Headers headers = exchange.getResponseHeaders();
		headers.set("Content-Type", strContentType);
		exchange.sendResponseHeaders(nStatus, (arBody.length > 0) ? arBody.length : -1);
		if (arBody.length > 0) {
			OutputStream os = exchange.getResponseBody();
			os.write(arBody);
			os.close();
		}
	}

	private void redirect(HttpExchange exchange, String strLocation) throws IOException {
		exchange.getResponseHeaders().set("Location", strLocation);
		send(exchange, 302, "text/plain", new byte[0]);
	}

	private synchronized void record(String strPath, JSONObject jsonBody) {
		try {
			JSONObject jsonReceived = new JSONObject();
			jsonReceived.put("path", strPath);
			jsonReceived.put("body", jsonBody);
			marReceived.add(jsonReceived);
		} catch (JSONException ex) {
			throw new IllegalStateException(ex);
		}
	}

	//------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------- API (POST)
	//------------------------------------------------------------------------------------------

	/** The reply text for an API request, or null for a path the service does not have. */
	synchronized String answerApi(String strBase, String strPath, JSONObject req) throws JSONException {
		record(strPath, req);
		JSONObject jsonReply = new JSONObject();
		try {
			if (mstrDownMessage != null) {
				throw new ApiException(mstrDownMessage);
			}
			JSONObject jsonData = answerEndpoint(strBase, strPath, req);
			if (jsonData == null) {
				return null;
			}
			jsonReply.put("status", "ok");
			jsonReply.put("data", jsonData);
		} catch (ApiException ex) {
			jsonReply.put("status", "error");
			jsonReply.put("error", ex.getMessage());
			if (ex.mbRelogin) {
				jsonReply.put("relogin", true);
			}
		}
		return jsonReply.toString();
	}

	private JSONObject answerEndpoint(String strBase, String strPath, JSONObject req) throws JSONException, ApiException {
		switch (strPath) {
		case "/m/account/create":
			return createAccount(strBase, req);
		case "/m/user/hello":
			return hello(strBase, req);
		case "/m/user/newuser":
			return newUser(strBase, req);
		case "/m/user/update":
			return updateUser(strBase, req);
		case "/m/applist/updateapplist":
			return syncApps(req);
		case "/m/applist/widget":
			return widgetList(strBase, req);
		case "/m/appinfo/getinfo":
			return appInfo(strBase, req);
		case "/m/appinfo/permissions":
			return permissions(req);
		case "/m/appinfo/reject":
			return reject(req);
		case "/m/appinfo/report_market":
			return reportMarket(req);
		case "/m/appinfo/share":
			return shareWithPeer(strBase, req);
		case "/m/applist/otheruserinfo":
			return otherUserInfo(strBase, req);
		case "/m/user/attributes":
			return userAttributes(strBase, req);
		case "/m/charts/index":
			return charts(strBase, req);
		case "/m/user/follow":
			return follow(strBase, req);
		case "/m/user/remove_follower":
			return removeFollower(req);
		case "/m/user/update_friend_checktime":
			return friendCheckTime(req);
		case "/m/fb/get_candidates":
			return candidates(strBase, req);
		case "/m/fb/share_app":
			return facebookShareApp(strBase, req);
		case "/m/fb/invited":
			return facebookInvited(req);
		case "/m/fb/report_fb_response":
			requireFacebookUser(req.optString("uid", null));
			return new JSONObject();
		case "/m/share/share_url":
			return shareUrl(strBase, req);
		case "/m/stats/report_click":
		case "/m/stats/tab_viewed":
		case "/m/stats/report_sponsored":
		case "/m/ping":
			// Kept in the list of received requests; nothing else follows from them.
			return new JSONObject();
		case "/m/log/index":
			return uploadLog(req);
		case "/m/ss/index":
			return uploadScreenshot(req);
		case "/m/recom/get":
			return recommendationsForAnyone(strBase, req);
		case "/m/fh/gf":
			return friendsOf(strBase, requireUser(req.optString("uid", null)));
		case "/m/fh/is":
			return candidates(strBase, req);
		case "/m/fh/s":
		case "/m/fh/it":
			requireUser(req.optString("uid", null));
			return new JSONObject();
		default:
			return null;
		}
	}

	//---------------------------------------------------------------- account, hello, profile

	private JSONObject createAccount(String strBase, JSONObject req) throws JSONException {
		String strInstallId = req.optString("install_id", null);
		JSONObject jsonAccount = new JSONObject();
		jsonAccount.put("install_id", strInstallId);
		jsonAccount.put("referrer", req.optString("referrer", null));
		jsonAccount.put("device", req.optJSONObject("device"));
		jsonAccount.put("created_at", System.currentTimeMillis());
		if (strInstallId != null) {
			mmapAccounts.put(strInstallId, jsonAccount);
		}

		JSONObject jsonUser = new JSONObject();
		jsonUser.put("fb_params", facebookParameters(null));
		JSONObject jsonData = new JSONObject();
		jsonData.put("user", jsonUser);
		jsonData.put("default_settings", defaultSettings(strBase, null, strInstallId));
		return jsonData;
	}

	private JSONObject hello(String strBase, JSONObject req) throws JSONException, ApiException {
		JSONObject jsonUser = req.optJSONObject("user");
		String strUid = (jsonUser != null) ? jsonUser.optString("uid", null) : req.optString("uid", null);
		User user = requireUser(strUid);
		JSONObject jsonSession = req.optJSONObject("session");
		if (jsonSession != null) {
			user.mnSessionCount = jsonSession.optLong("session_count", user.mnSessionCount);
			if (user.mstrInstallId == null) {
				user.mstrInstallId = jsonSession.optString("install_id", null);
			}
		}
		if (req.optJSONObject("device") != null) {
			user.mjsonDevice = req.optJSONObject("device");
		}

		JSONObject jsonInviteUrls = new JSONObject();
		jsonInviteUrls.put("email", strBase + "/pages/invite?from=" + enc(user.mstrUid) + "&via=email");
		jsonInviteUrls.put("sms", strBase + "/pages/invite?from=" + enc(user.mstrUid) + "&via=sms");
		// HelloResponseMsg reads pic_url from invite_urls; it is also given in user.
		jsonInviteUrls.put("pic_url", avatarUrl(strBase, user));

		JSONObject jsonReplyUser = new JSONObject();
		jsonReplyUser.put("relogin", isFacebookTokenExpired(user));
		jsonReplyUser.put("c2dm_expired", user.mstrRegistrationId == null);
		jsonReplyUser.put("full_sync", !user.mbAppsReceived || user.mbFullSyncRequested);
		user.mbFullSyncRequested = false;
		jsonReplyUser.put("invite_urls", jsonInviteUrls);
		jsonReplyUser.put("pic_url", avatarUrl(strBase, user));
		jsonReplyUser.put("fb_params", facebookParameters(user));

		JSONObject jsonData = new JSONObject();
		jsonData.put("user", jsonReplyUser);
		jsonData.put("default_settings", defaultSettings(strBase, user, user.mstrInstallId));
		return jsonData;
	}

	private JSONObject newUser(String strBase, JSONObject req) throws JSONException, ApiException {
		JSONObject jsonProfile = req.optJSONObject("user");
		if (jsonProfile == null) {
			throw new ApiException("no user profile");
		}
		String strUid = jsonProfile.optString("uid", "");
		User user;
		if (!strUid.isEmpty()) {
			// A relogin or an upgrade to Facebook of a user the server knows.
			user = requireUser(strUid);
		} else {
			user = new User();
			user.mstrUid = "u" + (mnNextUid++);
			user.mstrName = "User " + user.mstrUid;
			user.mnCreatedAt = System.currentTimeMillis();
		}
		applyProfile(user, jsonProfile);
		if (!req.optString("referrer", "").isEmpty()) {
			user.mstrReferrer = req.optString("referrer");
		} else if (user.mstrReferrer == null && user.mstrInstallId != null && mmapAccounts.containsKey(user.mstrInstallId)) {
			user.mstrReferrer = mmapAccounts.get(user.mstrInstallId).optString("referrer", null);
		}
		mmapUsers.put(user.mstrUid, user);

		JSONObject jsonData = new JSONObject();
		jsonData.put("user", userAttributes(strBase, user, user));
		return jsonData;
	}

	private JSONObject updateUser(String strBase, JSONObject req) throws JSONException, ApiException {
		JSONObject jsonProfile = req.optJSONObject("user");
		if (jsonProfile == null) {
			throw new ApiException("no user profile");
		}
		String strUid = jsonProfile.optString("uid", req.optString("uid", ""));
		User user = mmapUsers.get(strUid);
		if (user == null && !jsonProfile.optString("install_id", "").isEmpty()) {
			user = findUserByInstallId(jsonProfile.optString("install_id"));
		}
		if (user == null) {
			throw new ApiException("unknown user");
		}
		applyProfile(user, jsonProfile);

		JSONObject jsonData = new JSONObject();
		jsonData.put("user", userAttributes(strBase, user, user));
		return jsonData;
	}

	/** Takes over what a profile upload (UserProfileUploadMsgElement) carries. */
	private void applyProfile(User user, JSONObject jsonProfile) throws JSONException, ApiException {
		String strName = jsonProfile.optString("name", "");
		if (strName.length() > 40) {
			throw new ApiException("nickname too long");
		}
		if (!jsonProfile.optString("install_id", "").isEmpty()) {
			user.mstrInstallId = jsonProfile.optString("install_id");
		}
		String strAvatar = jsonProfile.optString("avatar", "");
		if (strAvatar.startsWith("builtin:")) {
			user.mnBuiltinAvatar = Integer.parseInt(strAvatar.substring("builtin:".length()));
			user.marAvatarPng = null;
		} else if (!strAvatar.isEmpty()) {
			user.marAvatarPng = Base64.getMimeDecoder().decode(strAvatar);
		}
		if (!jsonProfile.optString("fb_params", "").isEmpty() && !jsonProfile.optString("skey", "").isEmpty()) {
			JSONObject jsonFacebookAuth = decryptFacebookAuth(jsonProfile.getString("skey"), jsonProfile.getString("fb_params"));
			user.mbIsFacebook = true;
			user.mstrFacebookToken = jsonFacebookAuth.optString("auth", null);
			// expires_in is in seconds from the time of sending; 0 or none means no expiry.
			long nExpiresIn = jsonFacebookAuth.optLong("expires_in", 0);
			user.mnFacebookExpiresAt = (nExpiresIn > 0) ? System.currentTimeMillis() + nExpiresIn * 1000 : 0;
			if (user.mstrFacebookId == null) {
				user.mstrFacebookId = String.valueOf(mnNextFacebookId++);
			}
		}
		if (!strName.isEmpty()) {
			user.mstrName = strName;
		}
		JSONObject jsonSettings = jsonProfile.optJSONObject("settings");
		if (jsonSettings != null) {
			user.mbVisible = jsonSettings.optBoolean("visible", user.mbVisible);
			user.mbFacebookPublish = jsonSettings.optBoolean("fb_publish_actions", user.mbFacebookPublish);
			user.mbChartsHome = jsonSettings.optBoolean("charts_homescreen", user.mbChartsHome);
		}
	}

	/** skey = RSA(key || iv) with the public key raw/pkmusic; fb_params = AES/CBC(key, iv, JSON). */
	private JSONObject decryptFacebookAuth(String strSessionKey, String strEncrypted) throws JSONException, ApiException {
		try {
			Cipher cipherRsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipherRsa.init(Cipher.DECRYPT_MODE, mPrivateKey);
			byte[] arKeyAndIv = cipherRsa.doFinal(Base64.getMimeDecoder().decode(strSessionKey));
			Cipher cipherAes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipherAes.init(Cipher.DECRYPT_MODE,
					new SecretKeySpec(Arrays.copyOfRange(arKeyAndIv, 0, 16), "AES"),
					new IvParameterSpec(Arrays.copyOfRange(arKeyAndIv, 16, 32)));
			byte[] arPlain = cipherAes.doFinal(Base64.getMimeDecoder().decode(strEncrypted));
			return new JSONObject(new String(arPlain, StandardCharsets.UTF_8));
		} catch (JSONException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ApiException("cannot decrypt fb_params: " + ex.getClass().getSimpleName());
		}
	}

	private JSONObject facebookParameters(User user) throws JSONException {
		boolean bPublish = (user != null) && user.mbFacebookPublish;
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("fb_auth_mode", bPublish ? "publish" : "read");
		jsonParams.put("fb_permissions", bPublish
				? new JSONArray(Arrays.asList("publish_actions"))
				: new JSONArray(Arrays.asList("read_stream", "user_birthday")));
		return jsonParams;
	}

	private JSONObject defaultSettings(String strBase, User user, String strInstallId) throws JSONException {
		String strWho = (user != null) ? "uid=" + enc(user.mstrUid) : "install_id=" + enc(strInstallId);
		JSONArray jsonStrings = new JSONArray();
		jsonStrings.put(pair("_url_home", strBase + "/pages/home?" + strWho));
		jsonStrings.put(pair("_url_login", strBase + "/pages/login?" + strWho));
		JSONArray jsonBooleans = new JSONArray();
		jsonBooleans.put(pair("_login_screenshot", false));
		JSONObject jsonSettings = new JSONObject();
		jsonSettings.put("strings", jsonStrings);
		jsonSettings.put("booleans", jsonBooleans);
		return jsonSettings;
	}

	private static JSONObject pair(String strName, Object objValue) throws JSONException {
		JSONObject jsonPair = new JSONObject();
		jsonPair.put("n", strName);
		jsonPair.put("v", objValue);
		return jsonPair;
	}

	//------------------------------------------------------------------------ app lists

	private JSONObject syncApps(JSONObject req) throws JSONException, ApiException {
		User user = requireUser(req.optString("uid", null));
		JSONArray jsonApps = req.getJSONArray("applist");
		long nNow = System.currentTimeMillis();
		JSONArray jsonReplyApps = new JSONArray();
		for (int i = 0; i < jsonApps.length(); i++) {
			JSONObject jsonSent = jsonApps.getJSONObject(i);
			String strPackageName = jsonSent.getString("package_name");
			JSONObject jsonApp = user.mmapApps.get(strPackageName);
			boolean bIsNew = (jsonApp == null) || jsonApp.optBoolean("uninstalled");
			if (jsonApp == null) {
				jsonApp = new JSONObject();
				jsonApp.put("package_name", strPackageName);
				user.mmapApps.put(strPackageName, jsonApp);
			}
			boolean bWasFavorite = jsonApp.optBoolean("is_favorite");
			jsonApp.put("rc", jsonApp.optInt("rc") + jsonSent.optInt("rc_delta"));
			jsonApp.put("is_favorite", jsonSent.optBoolean("is_favorite"));
			jsonApp.put("not_shared", jsonSent.optBoolean("not_shared"));
			jsonApp.put("uninstalled", jsonSent.optBoolean("uninstalled", false));
			if (jsonSent.has("comment")) {
				jsonApp.put("comment", jsonSent.getString("comment"));
			}
			if (jsonSent.optBoolean("via_us", false)) {
				jsonApp.put("via_us", true);
			}
			jsonApp.put("installed_at", jsonSent.optLong("installed_at"));
			jsonApp.put("version_code", jsonSent.optInt("version_code"));
			jsonApp.put("ai_flags", jsonSent.optInt("ai_flags"));
			if (jsonSent.has("context")) {
				jsonApp.put("context", jsonSent.getString("context"));
			}
			// The time of the last event others see (a new app or a new favourite) for feeds and timelines.
			if (bIsNew || (!bWasFavorite && jsonApp.optBoolean("is_favorite"))) {
				jsonApp.put("at", nNow);
			}
			if (bIsNew && jsonSent.optBoolean("via_us", false)) {
				addThanks(user, strPackageName, jsonSent.optString("context", null));
			}

			JSONObject jsonReply = new JSONObject();
			jsonReply.put("package_name", strPackageName);
			jsonReply.put("category", getCategory(strPackageName));
			jsonReply.put("is_addictive", jsonApp.optInt("rc") >= ADDICTIVE_RUN_COUNT);
			jsonReply.put("not_shared", jsonApp.optBoolean("not_shared"));
			jsonReplyApps.put(jsonReply);
		}
		user.mbAppsReceived = true;

		JSONObject jsonData = new JSONObject();
		jsonData.put("applist", jsonReplyApps);
		return jsonData;
	}

	private JSONObject widgetList(String strBase, JSONObject req) throws JSONException, ApiException {
		User user = requireUser(req.optString("uid", null));
		int nMax = req.optInt("max_apps_per_list", 20);
		JSONArray jsonList = new JSONArray();
		for (JSONObject jsonCatalogueApp : getRecommendations(user)) {
			if (jsonList.length() >= nMax) {
				break;
			}
			jsonList.put(appInfo(strBase, jsonCatalogueApp, user, context("ID_SCREEN_WIDGET", "ID_OPEN_APP", jsonCatalogueApp.getString("package"))));
		}
		JSONObject jsonAppList = new JSONObject();
		jsonAppList.put("list_id", "recoms-" + user.mstrUid + "-" + (mnNextListId++));
		jsonAppList.put("list_type", "recoms");
		jsonAppList.put("list_name", "Picked for " + user.mstrName);
		jsonAppList.put("list_description", "Apps that people here use and you don't have yet");
		jsonAppList.put("list_expires_in", WIDGET_LIST_EXPIRES_IN_SECS);
		jsonAppList.put("list_data_status", 1);
		jsonAppList.put("list_data", jsonList);
		JSONObject jsonData = new JSONObject();
		jsonData.put("app_list", jsonAppList);
		return jsonData;
	}

	private JSONObject recommendationsForAnyone(String strBase, JSONObject req) throws JSONException {
		int nMax = req.optInt("n", 20);
		JSONArray jsonApps = new JSONArray();
		for (JSONObject jsonCatalogueApp : getChart("top_rated")) {
			if (jsonApps.length() >= nMax) {
				break;
			}
			jsonApps.put(appInfo(strBase, jsonCatalogueApp, null, context("ID_SCREEN_RECOMMS", "ID_OPEN_APP", jsonCatalogueApp.getString("package"))));
		}
		JSONObject jsonData = new JSONObject();
		jsonData.put("apps", jsonApps);
		return jsonData;
	}

	//------------------------------------------------------------------------ app info

	private JSONObject appInfo(String strBase, JSONObject req) throws JSONException, ApiException {
		User user = mmapUsers.get(req.optString("uid", ""));
		String strPackageName = req.optString("package_name", "");
		JSONObject jsonCatalogueApp = mmapCatalogue.get(strPackageName);
		if (jsonCatalogueApp == null) {
			throw new ApiException("unknown app " + strPackageName);
		}
		int nMask = req.optInt("mask_info", 0x01);
		int nClientState = req.optInt("client_state", 0);
		String strContext = req.optString("context", context("ID_SCREEN_APP", "ID_VIEW", strPackageName));

		JSONObject jsonData = appInfo(strBase, jsonCatalogueApp, user, strContext);
		JSONObject jsonApp = jsonData.getJSONObject("app");
		// What the device says of the app (installed, liked, hidden) counts with what was synced.
		int nAction = jsonApp.optInt("action");
		if ((nClientState & 0x01) != 0) nAction |= 0x01;
		if ((nClientState & 0x02) != 0) nAction |= 0x02;
		jsonApp.put("action", nAction);
		jsonApp.put("hide", jsonApp.optBoolean("hide") || (nClientState & 0x04) != 0);

		if ((nMask & 0x02) != 0) {
			JSONArray jsonUsers = new JSONArray();
			for (User other : getUsersWithApp(strPackageName, user)) {
				JSONObject jsonWrapper = new JSONObject();
				jsonWrapper.put("context", context("ID_SCREEN_APP", "ID_OPEN_USER", other.mstrUid));
				jsonWrapper.put("user", userAttributes(strBase, other, user));
				jsonUsers.put(jsonWrapper);
			}
			jsonData.put("users", jsonUsers);
		}
		if ((nMask & 0x04) != 0) {
			jsonData.put("comments", comments(strBase, strPackageName));
		}
		if ((nMask & 0x20) != 0) {
			JSONArray jsonRelated = new JSONArray();
			for (JSONObject jsonOther : getRelated(jsonCatalogueApp)) {
				jsonRelated.put(appInfo(strBase, jsonOther, user, context("ID_SCREEN_APP", "ID_OPEN_RELATED", jsonOther.getString("package"))));
			}
			JSONObject jsonRelatedApps = new JSONObject();
			jsonRelatedApps.put("apps", jsonRelated);
			jsonData.put("related", jsonRelatedApps);
		}

		String strWho = whoQuery(user);
		// Installs from the tabs thank the user whose page led to this app.
		String strFromUid = getFromUid(strContext);
		if (strFromUid != null) {
			strWho += "&from=" + enc(strFromUid);
		}
		JSONArray jsonTabs = new JSONArray();
		jsonTabs.put(webTab("ID_OVERVIEW", "Overview", strBase + "/pages/app?tab=overview&pkg=" + enc(strPackageName) + strWho, context("ID_SCREEN_APP", "ID_TAB_OVERVIEW", strPackageName)));
		jsonTabs.put(webTab("ID_COMMUNITY", "Community", strBase + "/pages/app?tab=community&pkg=" + enc(strPackageName) + strWho, context("ID_SCREEN_APP", "ID_TAB_COMMUNITY", strPackageName)));
		jsonTabs.put(webTab("ID_RELATED", "Related", strBase + "/pages/app?tab=related&pkg=" + enc(strPackageName) + strWho, context("ID_SCREEN_APP", "ID_TAB_RELATED", strPackageName)));
		jsonData.put("tabs", jsonTabs);
		return jsonData;
	}

	private JSONArray comments(String strBase, String strPackageName) throws JSONException {
		JSONArray jsonComments = new JSONArray();
		for (User other : mmapUsers.values()) {
			JSONObject jsonApp = other.mmapApps.get(strPackageName);
			if (jsonApp != null && !jsonApp.optString("comment", "").isEmpty()) {
				JSONObject jsonComment = new JSONObject();
				jsonComment.put("uid", other.mstrUid);
				jsonComment.put("uname", other.mstrName);
				jsonComment.put("user_icon", avatarUrl(strBase, other));
				jsonComment.put("rating", jsonApp.optBoolean("is_favorite") ? 5 : 3);
				jsonComment.put("comment", jsonApp.getString("comment"));
				jsonComments.put(jsonComment);
			}
		}
		return jsonComments;
	}

	private JSONObject permissions(JSONObject req) throws JSONException {
		JSONArray jsonPackageNames = req.optJSONArray("package_names");
		JSONArray jsonApps = new JSONArray();
		for (int i = 0; (jsonPackageNames != null) && i < jsonPackageNames.length(); i++) {
			String strPackageName = jsonPackageNames.getString(i);
			JSONObject jsonCatalogueApp = mmapCatalogue.get(strPackageName);
			JSONArray jsonPermissions = new JSONArray();
			JSONArray jsonIds = (jsonCatalogueApp != null) ? jsonCatalogueApp.optJSONArray("permissions") : null;
			for (int j = 0; (jsonIds != null) && j < jsonIds.length(); j++) {
				JSONObject jsonPermission = new JSONObject();
				jsonPermission.put("id", jsonIds.getString(j));
				jsonPermission.put("alert_user", DANGEROUS_PERMISSIONS.contains(jsonIds.getString(j)));
				jsonPermissions.put(jsonPermission);
			}
			JSONObject jsonApp = new JSONObject();
			jsonApp.put("package_name", strPackageName);
			jsonApp.put("permissions", jsonPermissions);
			jsonApps.put(jsonApp);
		}
		JSONObject jsonData = new JSONObject();
		jsonData.put("apps", jsonApps);
		return jsonData;
	}

	private JSONObject reject(JSONObject req) throws JSONException, ApiException {
		User user = requireUser(req.optString("uid", null));
		String strPackageName = req.optString("package_name", "");
		if (strPackageName.isEmpty()) {
			throw new ApiException("no package_name");
		}
		user.mmapRejected.put(strPackageName, req.optInt("reason"));
		return new JSONObject();
	}

	private JSONObject reportMarket(JSONObject req) throws JSONException, ApiException {
		User user = requireUser(req.optString("uid", null));
		JSONObject jsonReport = new JSONObject();
		jsonReport.put("package_name", req.optString("package_name", null));
		jsonReport.put("context", req.optString("context", null));
		if (req.has("time_in_market")) {
			jsonReport.put("time_in_market", req.getLong("time_in_market"));
		}
		jsonReport.put("at", System.currentTimeMillis());
		user.marMarketReports.add(jsonReport);
		// The report on the way to the Market (no time yet) thanks the user whose page led there.
		if (!req.has("time_in_market")) {
			addThanks(user, req.optString("package_name", null), req.optString("context", null));
		}
		return new JSONObject();
	}

	private JSONObject shareWithPeer(String strBase, JSONObject req) throws JSONException, ApiException {
		User user = requireUser(req.optString("uid", null));
		User other = requireUser(req.optString("other_uid", null));
		JSONObject jsonCatalogueApp = mmapCatalogue.get(req.optString("package_name", ""));
		if (jsonCatalogueApp == null) {
			throw new ApiException("unknown app " + req.optString("package_name", ""));
		}
		other.marMessages.add(sharedAppMessage(strBase, user, jsonCatalogueApp));
		return new JSONObject();
	}

	//------------------------------------------------------------------------ people

	private JSONObject otherUserInfo(String strBase, JSONObject req) throws JSONException, ApiException {
		User user = mmapUsers.get(req.optString("uid", ""));
		User peer = requireUser(req.optString("other_uid", null));
		String strContext = req.optString("context", context("ID_SCREEN_PEER", "ID_VIEW", peer.mstrUid));
		long nNow = System.currentTimeMillis();

		JSONArray jsonApps = new JSONArray();
		LinkedHashMap<Integer, JSONArray> mapUpdates = new LinkedHashMap<Integer, JSONArray>();
		for (JSONObject jsonApp : getSharedApps(peer)) {
			String strPackageName = jsonApp.getString("package_name");
			JSONObject jsonInfo = appInfo(strBase, catalogueOrUnknown(strPackageName), user,
					context("ID_SCREEN_PEER", "ID_OPEN_APP", strPackageName, peer.mstrUid));
			jsonApps.put(jsonInfo);
			long nDays = (nNow - jsonApp.optLong("at", nNow)) / DAY_MS;
			int nTimespan = (nDays < 1) ? 1 : (nDays < 7) ? 7 : (nDays < 30) ? 30 : 999;
			if (!mapUpdates.containsKey(nTimespan)) {
				mapUpdates.put(nTimespan, new JSONArray());
			}
			mapUpdates.get(nTimespan).put(jsonInfo);
		}
		JSONObject jsonAppsElement = new JSONObject();
		jsonAppsElement.put("context", context("ID_SCREEN_PEER", "ID_OPEN_APP", "", peer.mstrUid));
		jsonAppsElement.put("apps", jsonApps);
		JSONObject jsonUpdates = new JSONObject();
		for (Map.Entry<Integer, JSONArray> entry : mapUpdates.entrySet()) {
			jsonUpdates.put(String.valueOf(entry.getKey()), entry.getValue());
		}
		JSONObject jsonThanks = new JSONObject();
		jsonThanks.put("value", peer.marThanks.size());
		JSONObject jsonStats = new JSONObject();
		jsonStats.put("thanks_received", jsonThanks);

		String strQuery = "peer=" + enc(peer.mstrUid) + whoQuery(user);
		JSONArray jsonTabs = new JSONArray();
		jsonTabs.put(webTab("ID_OVERVIEW", "Overview", strBase + "/pages/user?tab=overview&" + strQuery, context("ID_SCREEN_PEER", "ID_TAB_OVERVIEW", peer.mstrUid)));
		jsonTabs.put(webTab("ID_APPS", "Apps", strBase + "/pages/user?tab=apps&" + strQuery, context("ID_SCREEN_PEER", "ID_TAB_APPS", peer.mstrUid)));

		JSONObject jsonData = new JSONObject();
		jsonData.put("context", strContext);
		jsonData.put("user", peerAttributes(strBase, peer, user));
		jsonData.put("apps", jsonAppsElement);
		jsonData.put("updates", jsonUpdates);
		jsonData.put("stats", jsonStats);
		jsonData.put("tabs", jsonTabs);
		return jsonData;
	}

	private JSONObject userAttributes(String strBase, JSONObject req) throws JSONException, ApiException {
		User user = requireUser(req.optString("uid", null));
		String strWho = whoQuery(user);
		JSONArray jsonLists = new JSONArray();
		jsonLists.put(userList(strBase, user, "ID_FOLLOWING", "Following", usersOf(user.msetFollowing)));
		jsonLists.put(userList(strBase, user, "ID_FOLLOWERS", "Followers", getFollowers(user)));
		jsonLists.put(userList(strBase, user, "ID_THANKERS", "Thanks", getThankers(user)));
		JSONArray jsonTabs = new JSONArray();
		jsonTabs.put(webTab("ID_FOLLOWING", "Following", strBase + "/pages/me?list=following" + strWho, context("ID_SCREEN_ME", "ID_TAB_FOLLOWING")));
		jsonTabs.put(webTab("ID_FOLLOWERS", "Followers", strBase + "/pages/me?list=followers" + strWho, context("ID_SCREEN_ME", "ID_TAB_FOLLOWERS")));
		jsonTabs.put(webTab("ID_THANKERS", "Thanks", strBase + "/pages/me?list=thankers" + strWho, context("ID_SCREEN_ME", "ID_TAB_THANKERS")));

		JSONObject jsonData = new JSONObject();
		jsonData.put("user", userAttributes(strBase, user, user));
		jsonData.put("lists", jsonLists);
		jsonData.put("tabs", jsonTabs);
		return jsonData;
	}

	private JSONObject userList(String strBase, User user, String strId, String strTitle, List<User> arUsers) throws JSONException {
		JSONArray jsonPeers = new JSONArray();
		for (User other : arUsers) {
			JSONObject jsonPeer = new JSONObject();
			jsonPeer.put("context", context("ID_SCREEN_ME", "ID_OPEN_USER", other.mstrUid));
			jsonPeer.put("user", peerAttributes(strBase, other, user));
			jsonPeers.put(jsonPeer);
		}
		JSONObject jsonContent = new JSONObject();
		jsonContent.put("text", arUsers.size() + " " + strTitle.toLowerCase());
		jsonContent.put("users", jsonPeers);
		JSONObject jsonList = new JSONObject();
		jsonList.put("list_id", strId);
		jsonList.put("title", strTitle);
		jsonList.put("size", arUsers.size());
		jsonList.put("data", jsonContent);
		return jsonList;
	}

	private JSONObject follow(String strBase, JSONObject req) throws JSONException, ApiException {
		User user = requireUser(req.optString("uid", null));
		User peer = requireUser(req.optString("fuid", null));
		if (peer == user) {
			throw new ApiException("cannot follow yourself");
		}
		if (req.optBoolean("follow")) {
			if (user.msetFollowing.add(peer.mstrUid)) {
				peer.marMessages.add(newFollowerMessage(strBase, user));
			}
		} else {
			user.msetFollowing.remove(peer.mstrUid);
		}
		return new JSONObject();
	}

	private JSONObject removeFollower(JSONObject req) throws JSONException, ApiException {
		User user = requireUser(req.optString("uid", null));
		User follower = requireUser(req.optString("fuid", null));
		if (!follower.msetFollowing.remove(user.mstrUid)) {
			throw new ApiException(follower.mstrUid + " does not follow " + user.mstrUid);
		}
		return new JSONObject();
	}

	private JSONObject friendCheckTime(JSONObject req) throws JSONException, ApiException {
		User user = requireUser(req.optString("uid", null));
		User friend = requireUser(req.optString("fuid", null));
		user.mmapFriendCheckTimes.put(friend.mstrUid, req.optLong("timestamp"));
		return new JSONObject();
	}

	//------------------------------------------------------------------------ Facebook, sharing

	private JSONObject candidates(String strBase, JSONObject req) throws JSONException, ApiException {
		User user = requireFacebookUser(req.optString("uid", null));
		int nMax = req.optInt("max_num", 32);
		JSONArray jsonFriends = new JSONArray();
		for (User other : mmapUsers.values()) {
			if (other != user && other.mbIsFacebook && jsonFriends.length() < nMax) {
				jsonFriends.put(facebookFriend(strBase, other));
			}
		}
		JSONObject jsonCandidates = new JSONObject();
		jsonCandidates.put("friends", jsonFriends);
		JSONObject jsonData = new JSONObject();
		jsonData.put("candidates", jsonCandidates);
		return jsonData;
	}

	private JSONObject friendsOf(String strBase, User user) throws JSONException {
		LinkedHashSet<User> setFriends = new LinkedHashSet<User>(usersOf(user.msetFollowing));
		setFriends.addAll(getFollowers(user));
		JSONArray jsonFriends = new JSONArray();
		for (User other : setFriends) {
			jsonFriends.put(facebookFriend(strBase, other));
		}
		JSONObject jsonData = new JSONObject();
		jsonData.put("friends", jsonFriends);
		return jsonData;
	}

	private JSONObject facebookFriend(String strBase, User other) throws JSONException {
		JSONObject jsonFriend = new JSONObject();
		jsonFriend.put("friend_id", other.mbIsFacebook ? other.mstrFacebookId : other.mstrUid);
		jsonFriend.put("friend_name", other.mstrName);
		jsonFriend.put("friend_icon_url", avatarUrl(strBase, other));
		jsonFriend.put("is_facebook", other.mbIsFacebook);
		return jsonFriend;
	}

	private JSONObject facebookShareApp(String strBase, JSONObject req) throws JSONException, ApiException {
		User user = requireFacebookUser(req.optString("uid", null));
		String strFriendFacebookId = req.optString("friend_fb_id", null);
		User friend = (strFriendFacebookId != null) ? findUserByFacebookId(strFriendFacebookId) : null;
		JSONArray jsonPackageNames = req.optJSONArray("package_name");
		for (int i = 0; (friend != null) && (jsonPackageNames != null) && i < jsonPackageNames.length(); i++) {
			JSONObject jsonCatalogueApp = mmapCatalogue.get(jsonPackageNames.getString(i));
			if (jsonCatalogueApp != null) {
				friend.marMessages.add(sharedAppMessage(strBase, user, jsonCatalogueApp));
			}
		}
		return new JSONObject();
	}

	private JSONObject facebookInvited(JSONObject req) throws JSONException, ApiException {
		User user = requireFacebookUser(req.optString("uid", null));
		JSONArray jsonFriends = req.optJSONArray("friends");
		for (int i = 0; (jsonFriends != null) && i < jsonFriends.length(); i++) {
			user.marInvitedFacebookIds.add(jsonFriends.getString(i));
		}
		return new JSONObject();
	}

	private JSONObject shareUrl(String strBase, JSONObject req) throws JSONException, ApiException {
		User user = requireUser(req.optString("uid", null));
		JSONArray jsonPackageNames = req.optJSONArray("package_name");
		if (jsonPackageNames == null || jsonPackageNames.length() == 0) {
			throw new ApiException("no package_name");
		}
		JSONObject jsonShare = new JSONObject();
		jsonShare.put("id", marShares.size() + 1);
		jsonShare.put("uid", user.mstrUid);
		jsonShare.put("package_names", jsonPackageNames);
		jsonShare.put("at", System.currentTimeMillis());
		marShares.add(jsonShare);
		JSONObject jsonData = new JSONObject();
		jsonData.put("url", strBase + "/pages/share?id=" + jsonShare.getInt("id"));
		return jsonData;
	}

	//------------------------------------------------------------------------ uploads

	private JSONObject uploadLog(JSONObject req) throws JSONException, ApiException {
		String strInstallId = req.optString("install_id", "");
		if (strInstallId.isEmpty()) {
			throw new ApiException("no install_id");
		}
		String strLog = new String(Base64.getMimeDecoder().decode(req.optString("log", "")), StandardCharsets.UTF_8);
		if (!mmapLogs.containsKey(strInstallId)) {
			mmapLogs.put(strInstallId, new StringBuilder());
		}
		mmapLogs.get(strInstallId).append(strLog);
		return new JSONObject();
	}

	private JSONObject uploadScreenshot(JSONObject req) throws JSONException, ApiException {
		String strInstallId = req.optString("install_id", "");
		if (strInstallId.isEmpty() || !req.has("img")) {
			throw new ApiException("no install_id or img");
		}
		mmapScreenshots.put(strInstallId, Base64.getMimeDecoder().decode(req.getString("img")));
		return new JSONObject();
	}

	//------------------------------------------------------------------------ charts

	private JSONObject charts(String strBase, JSONObject req) throws JSONException {
		User user = mmapUsers.get(req.optString("uid", ""));
		JSONArray jsonTabs = new JSONArray();
		for (String strChart : BackendPages.CHARTS) {
			if (!getChart(strChart).isEmpty()) {
				JSONObject jsonTab = webTab(BackendPages.chartTabId(strChart), BackendPages.chartTitle(strChart),
						strBase + "/pages/chart?list=" + strChart + whoQuery(user),
						context("ID_SCREEN_CHARTS", "ID_TAB_" + strChart.toUpperCase()));
				// The service asks for a screenshot of the first chart as the device shows it (WebTab "sss").
				if (jsonTabs.length() == 0) {
					jsonTab.put("sss", true);
				}
				jsonTabs.put(jsonTab);
			}
		}
		JSONObject jsonData = new JSONObject();
		jsonData.put("tabs", jsonTabs);
		return jsonData;
	}

	//------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------- GETs
	//------------------------------------------------------------------------------------------

	private void answerGet(HttpExchange exchange, String strBase, String strPath, Map<String, String> mapQuery) throws IOException, JSONException {
		record(strPath, new JSONObject(mapQuery));
		if (strPath.equals("/downmsg.txt")) {
			String strMessage;
			synchronized (this) {
				strMessage = (mstrDownMessage != null) ? DOWN_MSG_HEADER + mstrDownMessage : "";
			}
			send(exchange, 200, "text/plain; charset=utf-8", strMessage.getBytes(StandardCharsets.UTF_8));
		} else if (strPath.equals("/robots.txt")) {
			send(exchange, 200, "text/plain", "User-agent: *\nDisallow: /\n".getBytes(StandardCharsets.UTF_8));
		} else if (strPath.startsWith("/m/c2dm/")) {
			answerPush(exchange, strPath, mapQuery);
		} else if (strPath.equals("/sponsor")) {
			// A sponsor's tracking link: redirects (hops times) and ends on the Market page.
			String strPackageName = mapQuery.getOrDefault("pkg", "");
			int nHops = Integer.parseInt(mapQuery.getOrDefault("hops", "1"));
			if (nHops > 1) {
				redirect(exchange, strBase + "/sponsor?pkg=" + enc(strPackageName) + "&hops=" + (nHops - 1));
			} else {
				redirect(exchange, "https://play.google.com/store/apps/details?id=" + enc(strPackageName));
			}
		} else if (strPath.endsWith(".png")) {
			byte[] arPng = getImage(strPath);
			if (arPng != null) {
				send(exchange, 200, "image/png", arPng);
			} else {
				send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
			}
		} else {
			String strHtml;
			synchronized (this) {
				strHtml = mPages.getPage(strBase, strPath, mapQuery);
			}
			if (strHtml != null) {
				send(exchange, 200, "text/html; charset=utf-8", strHtml.getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/** The plain GETs of the push code: register an id, fetch the queued messages, report a wrong user. */
	private synchronized void answerPush(HttpExchange exchange, String strPath, Map<String, String> mapQuery) throws IOException, JSONException {
		User user = mmapUsers.get(mapQuery.getOrDefault("uid", ""));
		if (user == null) {
			send(exchange, 404, "text/plain", "unknown user".getBytes(StandardCharsets.UTF_8));
		} else if (strPath.equals("/m/c2dm/register") && mapQuery.containsKey("rid")) {
			user.mstrRegistrationId = mapQuery.get("rid");
			send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
		} else if (strPath.equals("/m/c2dm/messages")) {
			JSONArray jsonMessages = new JSONArray(user.marMessages);
			user.marMessages.clear();
			send(exchange, 200, "application/json", jsonMessages.toString().getBytes(StandardCharsets.UTF_8));
		} else if (strPath.equals("/m/c2dm/invalid_uid")) {
			send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
		}
	}

	//------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------ Push messages
	//------------------------------------------------------------------------------------------

	private JSONObject newFollowerMessage(String strBase, User follower) throws JSONException {
		JSONArray jsonArgs = new JSONArray();
		jsonArgs.put(BackendPages.arg("_peer_uid", follower.mstrUid));
		jsonArgs.put(BackendPages.arg("_peer_nickname", follower.mstrName));
		jsonArgs.put(BackendPages.arg("_peer_url_avatar", avatarUrl(strBase, follower)));
		jsonArgs.put(BackendPages.arg("_peer_is_fb_user", follower.mbIsFacebook));
		jsonArgs.put(BackendPages.arg("_scontext", context("ID_PUSH", "ID_OPEN_USER", follower.mstrUid)));
		return newPushMessage(MESSAGE_TYPE_NEW_FOLLOWER, "New follower",
				follower.mstrName + " follows you",
				follower.mstrName + " now sees the apps you share.",
				avatarUrl(strBase, follower),
				BackendPages.activity(".activities.UserPeerActivity", jsonArgs));
	}

	private JSONObject sharedAppMessage(String strBase, User from, JSONObject jsonCatalogueApp) throws JSONException {
		return newPushMessage(MESSAGE_TYPE_SHARED_APP, "App from " + from.mstrName,
				from.mstrName + " shared " + jsonCatalogueApp.getString("name"),
				jsonCatalogueApp.getString("category") + ", " + jsonCatalogueApp.getString("price"),
				strBase + jsonCatalogueApp.getString("icon"),
				BackendPages.appActivity(this, strBase, jsonCatalogueApp, context("ID_PUSH", "ID_OPEN_APP", jsonCatalogueApp.getString("package"), from.mstrUid)));
	}

	/**
	 * One message of the list /m/c2dm/messages serves, as NotificationFeedResponseMsg reads it: the
	 * reply envelope with the message in "data"; "assets" (key -> URL) are fetched by the device and
	 * "data.images" names them.
	 */
	private JSONObject newPushMessage(int nType, String strHeader, String strTitle, String strText, String strImageUrl,
			JSONObject jsonIntent) {
		try {
			JSONObject jsonData = new JSONObject();
			jsonData.put("type_id", nType);
			if (strHeader != null) {
				jsonData.put("notification_header", strHeader);
				jsonData.put("header_text", strTitle);
				jsonData.put("text", strText);
			}
			JSONObject jsonMessage = new JSONObject();
			if (strImageUrl != null) {
				JSONObject jsonAssets = new JSONObject();
				jsonAssets.put("image0", strImageUrl);
				jsonMessage.put("assets", jsonAssets);
				jsonData.put("images", new JSONArray(Arrays.asList("image0")));
			}
			if (jsonIntent != null) {
				jsonData.put("intent_url", jsonIntent);
			}
			jsonMessage.put("status", "ok");
			jsonMessage.put("data", jsonData);
			return jsonMessage;
		} catch (JSONException ex) {
			throw new IllegalStateException(ex);
		}
	}

	//------------------------------------------------------------------------------------------
	//------------------------------------------------------------------- Shared computations
	//------------------------------------------------------------------------------------------

	User requireUser(String strUid) throws ApiException {
		User user = (strUid != null) ? mmapUsers.get(strUid) : null;
		if (user == null) {
			throw new ApiException("unknown user " + strUid);
		}
		return user;
	}

	private User requireFacebookUser(String strUid) throws ApiException {
		User user = requireUser(strUid);
		if (!user.mbIsFacebook) {
			throw new ApiException("not a Facebook user");
		}
		if (isFacebookTokenExpired(user)) {
			throw new ApiException("Facebook token expired", true);
		}
		return user;
	}

	static boolean isFacebookTokenExpired(User user) {
		return user.mbIsFacebook && user.mnFacebookExpiresAt != 0 && user.mnFacebookExpiresAt <= System.currentTimeMillis();
	}

	User findUserByInstallId(String strInstallId) {
		for (User user : mmapUsers.values()) {
			if (strInstallId != null && strInstallId.equals(user.mstrInstallId)) {
				return user;
			}
		}
		return null;
	}

	private User findUserByFacebookId(String strFacebookId) {
		for (User user : mmapUsers.values()) {
			if (strFacebookId.equals(user.mstrFacebookId)) {
				return user;
			}
		}
		return null;
	}

	/** The user a page is for: ?uid= or, before sign-up, ?install_id=. */
	User getPageUser(Map<String, String> mapQuery) {
		User user = mmapUsers.get(mapQuery.getOrDefault("uid", ""));
		return (user != null) ? user : findUserByInstallId(mapQuery.get("install_id"));
	}

	static String whoQuery(User user) {
		return (user != null) ? "&uid=" + enc(user.mstrUid) : "";
	}

	List<User> usersOf(Iterable<String> uids) {
		ArrayList<User> arUsers = new ArrayList<User>();
		for (String strUid : uids) {
			if (mmapUsers.containsKey(strUid)) {
				arUsers.add(mmapUsers.get(strUid));
			}
		}
		return arUsers;
	}

	List<User> getFollowers(User user) {
		ArrayList<User> arFollowers = new ArrayList<User>();
		for (User other : mmapUsers.values()) {
			if (other.msetFollowing.contains(user.mstrUid)) {
				arFollowers.add(other);
			}
		}
		return arFollowers;
	}

	List<User> getThankers(User user) {
		LinkedHashSet<String> setUids = new LinkedHashSet<String>();
		for (JSONObject jsonThanks : user.marThanks) {
			setUids.add(jsonThanks.optString("uid"));
		}
		return usersOf(setUids);
	}

	/** The user a context handed out in a link names as "from_uid" (the user whose page it was), or null. */
	private String getFromUid(String strContext) {
		try {
			String strFromUid = (strContext != null) ? new JSONObject(strContext).optString("from_uid", "") : "";
			return mmapUsers.containsKey(strFromUid) ? strFromUid : null;
		} catch (JSONException ex) {
			// A context that is not one of ours names nobody.
			return null;
		}
	}

	/** An install through a link from another user's page thanks that user. */
	private void addThanks(User user, String strPackageName, String strContext) {
		User from = mmapUsers.get(String.valueOf(getFromUid(strContext)));
		if (from != null && from != user && strPackageName != null) {
			try {
				JSONObject jsonThanks = new JSONObject();
				jsonThanks.put("uid", user.mstrUid);
				jsonThanks.put("package_name", strPackageName);
				jsonThanks.put("at", System.currentTimeMillis());
				from.marThanks.add(jsonThanks);
			} catch (JSONException ex) {
				throw new IllegalStateException(ex);
			}
		}
	}

	/** The apps of a user that others may see: installed, not hidden. */
	List<JSONObject> getSharedApps(User user) {
		ArrayList<JSONObject> arApps = new ArrayList<JSONObject>();
		for (JSONObject jsonApp : user.mmapApps.values()) {
			if (!jsonApp.optBoolean("uninstalled") && !jsonApp.optBoolean("not_shared")) {
				arApps.add(jsonApp);
			}
		}
		Collections.sort(arApps, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject json1, JSONObject json2) {
				return Long.compare(json2.optLong("at"), json1.optLong("at"));
			}
		});
		return arApps;
	}

	boolean hasInstalled(User user, String strPackageName) {
		JSONObject jsonApp = (user != null) ? user.mmapApps.get(strPackageName) : null;
		return jsonApp != null && !jsonApp.optBoolean("uninstalled");
	}

	/** Other users who show the app (installed, not hidden), visible ones only. */
	List<User> getUsersWithApp(String strPackageName, User except) {
		ArrayList<User> arUsers = new ArrayList<User>();
		for (User other : mmapUsers.values()) {
			JSONObject jsonApp = other.mmapApps.get(strPackageName);
			if (other != except && other.mbVisible && jsonApp != null && !jsonApp.optBoolean("uninstalled") && !jsonApp.optBoolean("not_shared")) {
				arUsers.add(other);
			}
		}
		return arUsers;
	}

	int countLikes(String strPackageName) {
		int nLikes = 0;
		for (User other : mmapUsers.values()) {
			JSONObject jsonApp = other.mmapApps.get(strPackageName);
			if (jsonApp != null && !jsonApp.optBoolean("uninstalled") && jsonApp.optBoolean("is_favorite")) {
				nLikes++;
			}
		}
		return nLikes;
	}

	String getCategory(String strPackageName) {
		JSONObject jsonCatalogueApp = mmapCatalogue.get(strPackageName);
		return (jsonCatalogueApp != null) ? jsonCatalogueApp.optString("category") : CATEGORY_UNKNOWN;
	}

	/** The catalogue entry of a package, or a bare one (category "unknown") for a package the catalogue lacks. */
	JSONObject catalogueOrUnknown(String strPackageName) throws JSONException {
		JSONObject jsonCatalogueApp = mmapCatalogue.get(strPackageName);
		if (jsonCatalogueApp == null) {
			jsonCatalogueApp = new JSONObject();
			jsonCatalogueApp.put("package", strPackageName);
			jsonCatalogueApp.put("name", strPackageName);
			jsonCatalogueApp.put("category", CATEGORY_UNKNOWN);
			jsonCatalogueApp.put("price", PRICE_FREE);
			jsonCatalogueApp.put("rating", 0);
			jsonCatalogueApp.put("description", "");
			jsonCatalogueApp.put("icon", "/icons/unknown.png");
		}
		return jsonCatalogueApp;
	}

	/** Catalogue apps the user has not got and has not rejected, most liked by people they follow and by everyone first. */
	List<JSONObject> getRecommendations(final User user) {
		ArrayList<JSONObject> arApps = new ArrayList<JSONObject>();
		for (JSONObject jsonCatalogueApp : mmapCatalogue.values()) {
			String strPackageName = jsonCatalogueApp.optString("package");
			if (!hasInstalled(user, strPackageName) && !user.mmapRejected.containsKey(strPackageName)) {
				arApps.add(jsonCatalogueApp);
			}
		}
		final HashMap<String, Double> mapScores = new HashMap<String, Double>();
		for (JSONObject jsonCatalogueApp : arApps) {
			String strPackageName = jsonCatalogueApp.optString("package");
			double nScore = jsonCatalogueApp.optDouble("rating", 0) + getUsersWithApp(strPackageName, user).size() + countLikes(strPackageName);
			for (User followed : usersOf(user.msetFollowing)) {
				JSONObject jsonApp = followed.mmapApps.get(strPackageName);
				if (jsonApp != null && jsonApp.optBoolean("is_favorite")) {
					nScore += 2;
				}
			}
			mapScores.put(strPackageName, nScore);
		}
		Collections.sort(arApps, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject json1, JSONObject json2) {
				return Double.compare(mapScores.get(json2.optString("package")), mapScores.get(json1.optString("package")));
			}
		});
		return arApps;
	}

	/** A chart of the catalogue: top_free and top_paid by how many users have the app, top_rated by rating. */
	List<JSONObject> getChart(final String strChart) {
		ArrayList<JSONObject> arApps = new ArrayList<JSONObject>();
		for (JSONObject jsonCatalogueApp : mmapCatalogue.values()) {
			boolean bIsFree = PRICE_FREE.equals(jsonCatalogueApp.optString("price"));
			if (strChart.equals("top_rated") || (strChart.equals("top_free") == bIsFree)) {
				arApps.add(jsonCatalogueApp);
			}
		}
		Collections.sort(arApps, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject json1, JSONObject json2) {
				double nScore1 = json1.optDouble("rating", 0);
				double nScore2 = json2.optDouble("rating", 0);
				if (!strChart.equals("top_rated")) {
					nScore1 += getUsersWithApp(json1.optString("package"), null).size();
					nScore2 += getUsersWithApp(json2.optString("package"), null).size();
				}
				return Double.compare(nScore2, nScore1);
			}
		});
		return arApps;
	}

	/** Other catalogue apps of the same category, then the best rated others; at most four. */
	List<JSONObject> getRelated(JSONObject jsonCatalogueApp) {
		ArrayList<JSONObject> arRelated = new ArrayList<JSONObject>();
		for (JSONObject jsonOther : mmapCatalogue.values()) {
			if (jsonOther != jsonCatalogueApp && jsonOther.optString("category").equals(jsonCatalogueApp.optString("category"))) {
				arRelated.add(jsonOther);
			}
		}
		for (JSONObject jsonOther : getChart("top_rated")) {
			if (arRelated.size() < 4 && jsonOther != jsonCatalogueApp && !arRelated.contains(jsonOther)) {
				arRelated.add(jsonOther);
			}
		}
		return arRelated;
	}

	/** AppInfo element {context, app{...}} as AppInfoMsgElement reads it, seen by user (may be null). */
	JSONObject appInfo(String strBase, JSONObject jsonCatalogueApp, User user, String strContext) throws JSONException {
		String strPackageName = jsonCatalogueApp.getString("package");
		JSONObject jsonUserApp = (user != null) ? user.mmapApps.get(strPackageName) : null;
		int nAction = 0;
		if (hasInstalled(user, strPackageName)) {
			nAction |= 0x01;
			if (jsonUserApp.optBoolean("is_favorite")) nAction |= 0x02;
			if (jsonUserApp.optInt("rc") >= ADDICTIVE_RUN_COUNT) nAction |= 0x04;
		}
		int nUsers = getUsersWithApp(strPackageName, null).size();
		String strDescription = jsonCatalogueApp.optString("description");
		int nIndexSentence = strDescription.indexOf(". ");

		JSONObject jsonApp = new JSONObject();
		jsonApp.put("package_name", strPackageName);
		jsonApp.put("name", jsonCatalogueApp.optString("name"));
		jsonApp.put("category", jsonCatalogueApp.optString("category"));
		jsonApp.put("publisher", jsonCatalogueApp.optString("publisher"));
		jsonApp.put("teaser", (nIndexSentence > 0) ? strDescription.substring(0, nIndexSentence + 1) : strDescription);
		jsonApp.put("description", strDescription);
		jsonApp.put("whats_new", jsonCatalogueApp.optString("whats_new"));
		jsonApp.put("price", jsonCatalogueApp.optString("price", PRICE_FREE));
		jsonApp.put("rating", jsonCatalogueApp.optDouble("rating", 0));
		jsonApp.put("icon_url", strBase + jsonCatalogueApp.optString("icon"));
		int nDownloadMode = jsonCatalogueApp.optInt("download_mode", 0);
		String strMarketUrl = "market://details?id=" + strPackageName;
		if (nDownloadMode == 0) {
			// The Market's web address, as listings give it; the app rewrites it to market://.
			jsonApp.put("download_url", "https://play.google.com/store/apps/details?id=" + enc(strPackageName));
		} else {
			jsonApp.put("download_url", strBase + "/sponsor?pkg=" + enc(strPackageName) + "&hops=" + nDownloadMode);
			jsonApp.put("default_download_url", strMarketUrl);
		}
		jsonApp.put("download_mode", nDownloadMode);
		jsonApp.put("size", jsonCatalogueApp.optLong("size", -1));
		JSONObject jsonInstalls = new JSONObject();
		jsonInstalls.put("min", nUsers * 100);
		jsonInstalls.put("max", (nUsers + 1) * 500);
		jsonApp.put("num_market_installs", jsonInstalls);
		jsonApp.put("is_promo", nDownloadMode != 0);
		jsonApp.put("hide", jsonUserApp != null && jsonUserApp.optBoolean("not_shared"));
		jsonApp.put("action", nAction);

		JSONObject jsonInfo = new JSONObject();
		jsonInfo.put("context", strContext);
		jsonInfo.put("app", jsonApp);
		return jsonInfo;
	}

	/** UserAttributes {uid, uname, icon_url, is_facebook, action}; action tells what seer and user share (unused: 0). */
	JSONObject userAttributes(String strBase, User user, User seer) throws JSONException {
		JSONObject jsonUser = new JSONObject();
		jsonUser.put("uid", user.mstrUid);
		jsonUser.put("uname", user.mstrName);
		jsonUser.put("icon_url", avatarUrl(strBase, user));
		jsonUser.put("is_facebook", user.mbIsFacebook);
		jsonUser.put("action", 0);
		return jsonUser;
	}

	/** Peer element: the attributes plus how peer and seer (may be null) relate. */
	JSONObject peerAttributes(String strBase, User peer, User seer) throws JSONException {
		JSONObject jsonPeer = userAttributes(strBase, peer, seer);
		jsonPeer.put("is_my_follower", seer != null && peer.msetFollowing.contains(seer.mstrUid));
		jsonPeer.put("is_following", seer != null && seer.msetFollowing.contains(peer.mstrUid));
		jsonPeer.put("can_follow", seer != null && seer != peer);
		if (peer.mstrFacebookId != null) {
			jsonPeer.put("fb_id", peer.mstrFacebookId);
		}
		jsonPeer.put("num_following", peer.msetFollowing.size());
		jsonPeer.put("num_followers", getFollowers(peer).size());
		return jsonPeer;
	}

	static String avatarUrl(String strBase, User user) {
		if (user.marAvatarPng != null) {
			return strBase + "/avatars/" + user.mstrUid + ".png";
		}
		return strBase + "/avatars/builtin_" + user.mnBuiltinAvatar + ".png";
	}

	static JSONObject webTab(String strId, String strTitle, String strUrl, String strContext) throws JSONException {
		JSONObject jsonTab = new JSONObject();
		jsonTab.put("id", strId);
		jsonTab.put("title", strTitle);
		jsonTab.put("url", strUrl);
		jsonTab.put("context", strContext);
		return jsonTab;
	}

	/** A click context as the app passes it on: a JSON text {"name":screen,"action":action,...}. */
	static String context(String strScreen, String strAction) {
		return context(strScreen, strAction, null, null);
	}

	static String context(String strScreen, String strAction, String strSubject) {
		return context(strScreen, strAction, strSubject, null);
	}

	static String context(String strScreen, String strAction, String strSubject, String strFromUid) {
		try {
			JSONObject jsonContext = new JSONObject();
			jsonContext.put("name", strScreen);
			jsonContext.put("action", strAction);
			if (strSubject != null && !strSubject.isEmpty()) {
				jsonContext.put("subject", strSubject);
			}
			if (strFromUid != null) {
				jsonContext.put("from_uid", strFromUid);
			}
			return jsonContext.toString();
		} catch (JSONException ex) {
			throw new IllegalStateException(ex);
		}
	}

	static String enc(String strValue) {
		return URLEncoder.encode((strValue != null) ? strValue : "", StandardCharsets.UTF_8);
	}

	//------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------- Images
	//------------------------------------------------------------------------------------------

	/** Icons, avatars, screenshots and wallpapers: plain images in a colour of their own. */
	private synchronized byte[] getImage(String strPath) {
		if (strPath.startsWith("/avatars/") && !strPath.startsWith("/avatars/builtin_")) {
			User user = mmapUsers.get(strPath.substring("/avatars/".length(), strPath.length() - ".png".length()));
			return (user == null) ? null : (user.marAvatarPng != null) ? user.marAvatarPng : solidPng(48, 48, strPath.hashCode());
		}
		if (strPath.startsWith("/icons/")) {
			return (strPath.equals("/icons/unknown.png") || isCatalogueIcon(strPath)) ? solidPng(48, 48, strPath.hashCode()) : null;
		}
		if (strPath.startsWith("/avatars/builtin_")) {
			return solidPng(48, 48, strPath.hashCode());
		}
		if (strPath.startsWith("/screenshots/")) {
			return strPath.endsWith("_thumb.png") ? solidPng(60, 100, strPath.hashCode()) : solidPng(240, 400, strPath.hashCode());
		}
		if (strPath.startsWith("/wallpapers/")) {
			return solidPng(320, 240, strPath.hashCode());
		}
		return null;
	}

	private boolean isCatalogueIcon(String strPath) {
		for (JSONObject jsonCatalogueApp : mmapCatalogue.values()) {
			if (strPath.equals(jsonCatalogueApp.optString("icon"))) {
				return true;
			}
		}
		return false;
	}

	/** A PNG of one colour (RGB, 8 bits), taken from the seed. */
	static byte[] solidPng(int nWidth, int nHeight, int nSeed) {
		try {
			byte nRed = (byte) (0x40 | (nSeed & 0xBF)), nGreen = (byte) (0x40 | ((nSeed >> 8) & 0xBF)), nBlue = (byte) (0x40 | ((nSeed >> 16) & 0xBF));
			byte[] arRaw = new byte[nHeight * (1 + 3 * nWidth)];
			for (int y = 0, i = 0; y < nHeight; y++) {
				arRaw[i++] = 0;
				for (int x = 0; x < nWidth; x++) {
					arRaw[i++] = nRed;
					arRaw[i++] = nGreen;
					arRaw[i++] = nBlue;
				}
			}
			Deflater deflater = new Deflater();
			deflater.setInput(arRaw);
			deflater.finish();
			ByteArrayOutputStream baosData = new ByteArrayOutputStream();
			byte[] arBuffer = new byte[8192];
			while (!deflater.finished()) {
				baosData.write(arBuffer, 0, deflater.deflate(arBuffer));
			}
			deflater.end();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
			ByteArrayOutputStream baosHeader = new ByteArrayOutputStream();
			writeInt(baosHeader, nWidth);
			writeInt(baosHeader, nHeight);
			baosHeader.write(new byte[] { 8, 2, 0, 0, 0 });
			writeChunk(baos, "IHDR", baosHeader.toByteArray());
			writeChunk(baos, "IDAT", baosData.toByteArray());
			writeChunk(baos, "IEND", new byte[0]);
			return baos.toByteArray();
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static void writeChunk(ByteArrayOutputStream baos, String strType, byte[] arData) throws IOException {
		byte[] arType = strType.getBytes(StandardCharsets.US_ASCII);
		writeInt(baos, arData.length);
		baos.write(arType);
		baos.write(arData);
		CRC32 crc = new CRC32();
		crc.update(arType);
		crc.update(arData);
		writeInt(baos, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream baos, int nValue) {
		baos.write(nValue >>> 24);
		baos.write(nValue >>> 16);
		baos.write(nValue >>> 8);
		baos.write(nValue);
	}

	//------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------ Data file
	//------------------------------------------------------------------------------------------

	private void loadData() throws Exception {
		JSONObject jsonData;
		InputStream is = BackendServer.class.getResourceAsStream(DATA_CATALOGUE);
		try {
			jsonData = new JSONObject(new String(readAll(is), StandardCharsets.UTF_8));
		} finally {
			is.close();
		}
		JSONArray jsonApps = jsonData.getJSONArray("apps");
		for (int i = 0; i < jsonApps.length(); i++) {
			JSONObject jsonCatalogueApp = jsonApps.getJSONObject(i);
			mmapCatalogue.put(jsonCatalogueApp.getString("package"), jsonCatalogueApp);
		}

		long nNow = System.currentTimeMillis();
		JSONArray jsonUsers = jsonData.getJSONArray("users");
		for (int i = 0; i < jsonUsers.length(); i++) {
			JSONObject jsonUser = jsonUsers.getJSONObject(i);
			User user = new User();
			user.mstrUid = jsonUser.getString("uid");
			user.mstrName = jsonUser.getString("name");
			user.mbIsFacebook = jsonUser.optBoolean("is_facebook");
			user.mstrFacebookId = jsonUser.optString("fb_id", null);
			user.mnBuiltinAvatar = i + 1;
			user.mnCreatedAt = nNow;
			user.mbAppsReceived = true;
			JSONArray jsonFollowing = jsonUser.getJSONArray("following");
			for (int j = 0; j < jsonFollowing.length(); j++) {
				user.msetFollowing.add(jsonFollowing.getString(j));
			}
			JSONArray jsonUserApps = jsonUser.getJSONArray("apps");
			for (int j = 0; j < jsonUserApps.length(); j++) {
				JSONObject jsonApp = new JSONObject(jsonUserApps.getJSONObject(j).toString());
				jsonApp.put("at", nNow - jsonApp.optLong("days_ago") * DAY_MS - 60 * 1000);
				jsonApp.remove("days_ago");
				user.mmapApps.put(jsonApp.getString("package_name"), jsonApp);
			}
			mmapUsers.put(user.mstrUid, user);
		}

		is = BackendServer.class.getResourceAsStream(DATA_PRIVATE_KEY);
		try {
			mPrivateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(readAll(is)));
		} finally {
			is.close();
		}
	}
}
