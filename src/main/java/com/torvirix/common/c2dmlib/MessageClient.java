/*
 * Talks to a message server over HTTP GET. It registers a user id with a registration id, reports
 * an invalid user id, and downloads a JSON array of messages, fetching each message's asset URLs
 * into byte arrays. Every request goes through fetchWithRetries, which calls
 * HttpGetHelper.getBlocking with a 15000 ms timeout and the retry count given to the constructor,
 * and turns a null response into an IOException. On the read path, fetchMessageList gets the
 * parsed array from fetchJSONMessageList and builds one Message per element through
 * createMessageAndFetchAssets.
 */
package com.torvirix.common.c2dmlib;

import android.util.Pair;

import com.torvirix.common.http.HttpGetHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MessageClient {

	public static final String MODULE_NAME = "C2DM";
	private static final int LOG_BITMASK = 0;

	private static final String SERVER_PARAM_USER_ID = "uid";
	private static final String SERVER_PARAM_REGISTRATION_ID = "rid";
	private static final String SERVER_PARAM_USER_ID_INVALID = "invalid_uid";
	private static final String SERVER_PARAM_ASSETS = "assets";

	/**
	 * Retry count handed to HttpGetHelper.getBlocking for every request, and also quoted in the
	 * failure message.
	 */
	protected int mnMaxRetries;
	
	public MessageClient(int nMaxRetries) {
        mnMaxRetries = nMaxRetries;
	}
	
	public void register(String strUrl, String strUserId, String strRegistrationId) throws IOException {
		// Params
		String params = URLEncodedUtils.format(
				Arrays.asList(		
						(NameValuePair)new BasicNameValuePair(SERVER_PARAM_USER_ID, strUserId),
						(NameValuePair)new BasicNameValuePair(SERVER_PARAM_REGISTRATION_ID, strRegistrationId)),
						"utf-8");
		// Url
		if (strUrl.contains("?")) {
			// The URL already carries a query string, so the new parameters are joined to it with
			// "&" instead of starting a second "?".
			strUrl = strUrl + "&" + params;
		} else {
			strUrl = strUrl + "?" + params;
		}
		// Execute
		fetchWithRetries("", strUrl);
	}

	/**
	 * Upload a given invalid user id to the server. 
	 */
	public void notifyInvalidUserId(String strUrl, String strUserId, String strUserIdInvalid) throws IOException {
		// Params
		String params = URLEncodedUtils.format(
				Arrays.asList(		
						(NameValuePair)new BasicNameValuePair(SERVER_PARAM_USER_ID, strUserId),
						(NameValuePair)new BasicNameValuePair(SERVER_PARAM_USER_ID_INVALID, strUserIdInvalid)),
						"utf-8");
		// Url
		if (strUrl.contains("?")) {
			// Same joining rule as in register: "&" when a query string is present, otherwise "?".
			strUrl = strUrl + "&" + params;
		} else {
			strUrl = strUrl + "?" + params;
		}
		// Execute
		fetchWithRetries("", strUrl);
	}

	/**
	 * Each array element must be a JSON object. If asset fetching fails for an element, it is
	 * dropped, so the returned list can be shorter than the server's array.
	 */
	public ArrayList<Message> fetchMessageList(String messageListUrl) throws IOException {
		JSONArray jsonMessages = fetchJSONMessageList(messageListUrl);
		ArrayList<Message> messages = new ArrayList<Message>();
		try {
			int nMessageCount = jsonMessages.length();
			for (int i=0; i<nMessageCount; i++) {
				JSONObject jsonMessage = jsonMessages.getJSONObject(i);
				Message msg = createMessageAndFetchAssets(jsonMessage);
				if (msg != null) {
					messages.add(msg);
				}
			}
		} catch (Exception ex) {
			// Any failure, including a non-object element, is rethrown as IOException so callers
			// handle a single exception type; messages built so far are discarded.
			throw new IOException("JSON parsing error: " + ex);
		}
		return messages;
	}
	
	/**
	 * The whole response body must parse as a JSON array. A JSON object or an empty body ends in
	 * an IOException, not an empty array.
	 */
	protected JSONArray fetchJSONMessageList(String strUrlPath) throws IOException {
		HttpResponse res = fetchWithRetries("", strUrlPath);
		String strResponseContent = HttpGetHelper.getResponseContent(res);
		try {
			return new JSONArray(strResponseContent);
		} catch (Exception ex) {
			throw new IOException("JSON parsing error: " + ex);
		}
	}
	
	/**
	 * Each key under "assets" maps to a URL. That URL is fetched and its bytes are stored under
	 * the same key; a body whose raw content is null is skipped without error. Any exception, such
	 * as a fetch that still fails after the retries or a non-string value, makes the whole message
	 * null. A message without "assets" gets an empty map. The passed JSONObject is modified in
	 * place.
	 */
	protected Message createMessageAndFetchAssets(JSONObject message) {
		HashMap<String, byte[]> assets = new HashMap<String, byte[]>(); 
		if (message.has(SERVER_PARAM_ASSETS)) {
			JSONObject jsonAssets;
			try {
				jsonAssets = message.getJSONObject(SERVER_PARAM_ASSETS);
				Iterator<?> keys = jsonAssets.keys();
				while( keys.hasNext() ){
					String strKey = (String)keys.next();
					String strUrlPath = jsonAssets.getString(strKey);
					HttpResponse res = fetchWithRetries("", strUrlPath);
					Pair<byte[], String> pairRawContent = HttpGetHelper.getRawResponseContent(res);
					if (pairRawContent.first != null) {
						assets.put(strKey, pairRawContent.first);
					}
				}
				// Remove the url fields from the message
				message.remove(SERVER_PARAM_ASSETS);
			} catch (Exception ex) {
				// Returning null lets fetchMessageList skip this one message instead of failing
				// the whole list.
				ex.printStackTrace();
				return null;
			}
		}
		return new Message(message, assets);
	}

	protected HttpResponse fetchWithRetries(String strServerName, String strUrlPath) throws IOException {
		HttpResponse res = HttpGetHelper.getBlocking(strServerName, strUrlPath, 15000, mnMaxRetries, true);
		if (res == null) {
			String strDescription = String.format("Failed to fetch %s after %d tries", strUrlPath, mnMaxRetries);
			throw new IOException(strDescription);
		}
		return res;
	}
	
}
