package com.torvirix.common;

import android.app.Activity;
import android.content.Context;

import com.torvirix.common.http.HttpPostCallback;
import com.torvirix.common.http.HttpPostHelper;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.util.TiLog;

import org.acra.ACRA;
import org.json.JSONObject;

/**
 * Performs remote requests and returns results back to caller.
 */
public class GenericController {

	////////////////////////////////////
	// STATIC DECLARATIONS
	////////////////////////////////////
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
	private static final String
		MODULE_NAME = "Comm";
	
	public interface OnFetchResponse {
		/** Called when the server returns a response whose request status is 1 (success). */
		public void onResponse(BaseRemoteResponseMsg respMsg, BaseRemoteRequestMsg reqMsg);
		
		/** Called when encoding, sending or decoding fails, or the server reports a failed status.
		 * The response is null unless the server returned a decodable response.
		 */
		public void onError(BaseRemoteResponseMsg respMsg, BaseRemoteRequestMsg reqMsg);
	}
	//////////////////////////////////////
	// STATIC Calls to Remote Servers
	//////////////////////////////////////
	/** Make the remote call and service the request. */
	public static void fetch(final Context context,
			final Activity activity, final String strMessage,
			final BaseRemoteRequestMsg msgRequest,
			final OnFetchResponse handler) {
		JSONObject jsonMsg	= null;
		
		try {
			jsonMsg = (JSONObject) msgRequest.encode();
		} catch (Exception ex) {
			ACRA.getErrorReporter().handleSilentException(ex);
			TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME, "Exception thrown while encoding request");
			handler.onError(null, msgRequest);
			// Returning here keeps a request that failed to encode from being posted; the caller
			// has already had onError with a null response.
			return;
		}
		String 
			strRequestUrl	= msgRequest.getRequestUrl();
		int 
			nTimeout		= msgRequest.getTimeout(),
			nBackoffTimeout	= msgRequest.getBackoffTimeout(),
			nRetryCount		= msgRequest.getRetryCount();
			
		// Perform the fetch.
		(new HttpPostHelper(context)).post(context,
				activity, strMessage, strRequestUrl, jsonMsg,
				nTimeout, nBackoffTimeout, nRetryCount, new HttpPostCallback() {
			@Override
			public void processResult() {
				boolean bDelivered = false;
				try {
					// Decode the server's reply and check its status.
					final BaseRemoteResponseMsg msgResponse = msgRequest.newResponseMsg();
					// When newResponseMsg() returns null no reply can be decoded, so onError gets
					// a null response.
					if (msgResponse != null) {
						// A null mRes leaves nothing to decode, so the server name is logged and
						// onError gets a null response.
						if (mRes != null) {
							msgResponse.decode(mRes, null);
							// Only status 1 counts as success; any other status reaches onError
							// with the decoded response, so the caller can read its status and
							// description.
							if (msgResponse.getRequestStatus() == 1) {
								bDelivered = true;
								handler.onResponse(msgResponse, msgRequest);
							} else {
								TiLog.p(LOG_BITMASK,
										TiLog.E, MODULE_NAME,
										"fetch(): nStatus=%s strDescription=%s",
										msgResponse.getRequestStatusAsString(),
										msgResponse.getRequestErrorDescription());
								handler.onError(msgResponse, msgRequest);
							}
						} else {
							TiLog.p(LOG_BITMASK, TiLog.E,
									MODULE_NAME, "fetch(): No response from server %s",
									HttpPostHelper.getServerName(context));
							handler.onError(null, msgRequest);
						}
					} else {
						TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME,
								"fetch(): Response message object is null [%s]",
								strRequestUrl);
						handler.onError(null, msgRequest);
					}
				} catch (Exception ex) {
					ACRA.getErrorReporter().handleSilentException(ex);
					TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME,
							"fetch(): Exception thrown while processing server response [%s]",
							strRequestUrl);
					if (!bDelivered) {
						handler.onError(null, msgRequest);
					}
				}
			}
		});
	}
}
