/*
 * Keeps the current user's identity (id, nickname, avatar URL, invite URLs, Facebook flag) in
 * memory and mirrors it in a private, versioned preferences store that the constructor reads once.
 * Signup and profile changes are read from a temporary signup profile held in MemoryDatabase,
 * packed into request messages and sent through GenericController.fetch. The response callbacks
 * write the returned values back through the update methods, notify the caller's listener and
 * clear the temporary profile. Each update method either writes into an editor the caller
 * supplies, leaving the commit to the caller, or opens and commits its own, so several updates can
 * be saved in one commit.
 */
package com.torvirix.apprec.model;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.torvirix.apprec.msgs.elements.UserAttributesMsgElement;
import com.torvirix.apprec.msgs.elements.UserFacebookAuthMsgElement;
import com.torvirix.apprec.msgs.elements.UserPreferencesMsgElement;
import com.torvirix.apprec.msgs.elements.UserProfileUploadMsgElement;
import com.torvirix.apprec.msgs.reqs.RegisterUserRequestMsg;
import com.torvirix.apprec.msgs.reqs.RegisterUserUpdateRequestMsg;
import com.torvirix.apprec.msgs.resps.RegisterUserResponseMsg;
import com.torvirix.apprec.msgs.resps.RegisterUserUpdateResponseMsg;
import com.torvirix.common.GenericController;
import com.torvirix.common.TiBaseApplication;
import com.torvirix.common.TiMemoryDatabase;
import com.torvirix.common.http.Base64;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.util.SharedPreferencesWrapper;

import java.io.ByteArrayOutputStream;

public class UserMe
{
	/**
	 * getEncodedAvatar sends image data only for AVATAR_ID_UPLOADED and a builtin marker only for
	 * AVATAR_ID_DEFAULT, so AVATAR_ID_INVALID or any other id sends a null avatar.
	 */
	public static final int 		AVATAR_ID_INVALID = -2;
	public static final int 		AVATAR_ID_UPLOADED = -1;
	public static final int 		AVATAR_ID_DEFAULT = 0;
	
	public static final String LEGACY_AVATAR_FILENAME = "my_avatar.png";

	private static final String PREFS_USER_DATA = "user_data";
	
	// Legacy pref keys to do migration
	private static final String LEGACY_PREF_KEY_FLAGS = 		"flags";
	
	/**
	 * Bit 0 of the legacy flags int: onUpgrade reads flags 0x03 as a Facebook user and 0x02 as not
	 * one.
	 */
	private static final int LEGACY_FLAGS_FACEBOOK = 0x01;
	
	private static final String LEGACY_PREF_KEY_FB_FLAGS = 	"fb_flags";
	private static final String LEGACY_PREF_KEY_FB_AUTH = 	"username";
	
	private static final String PREF_KEY_UID = 					"uid";
	private static final String PREF_KEY_NICKNAME = 			"nickname";
	private static final String PREF_KEY_URL_AVATAR = 			"avatar";
	private static final String PREF_KEY_URL_INVITE_SMS = 		"url_invite_sms";
	private static final String PREF_KEY_URL_INVITE_EMAIL = 	"url_invite_email";
	private static final String PREF_KEY_IS_FACEBOOK_USER =		"is_facebook";	// Whether is Facebook user
	
	public static final String NICKNAME_ANONYMOUS = "Anonymous";
	
	private static final int VER_02 = 2;
	/**
	 * Evaluates to 3 and is handed to the wrapper as the store version; onUpgrade migrates stores
	 * whose old version is VER_02 or lower.
	 */
	private static final int PREFS_VERSION = VER_02 + 1; 
	
	/**
	 * Null until a user id is stored, and getIsRegistered depends on that.
	 */
	private String mstrUserId;
	private String mstrNickname;
	private String mstrUrlAvatar;
	private String mstrUrlInviteEmail;
	private String mstrUrlInviteSms;
	private boolean mbIsFacebookUser;
	
	/**
	 * Each instance loads a snapshot of the stored values when it is built; later changes made
	 * through another instance are not reloaded.
	 */
	public UserMe()
	{
		restoreInstanceState();
	}
	
	/**
	 * Keys that are absent give null strings and false for the Facebook flag.
	 */
	private synchronized void restoreInstanceState()
	{
		Context context = TiBaseApplication.getApplicationContextStatic();
		UserSharedPreferences usp = new UserSharedPreferences(context);
		SharedPreferences sp = usp.getSharedPreferences();
		
		mstrUserId = sp.getString(PREF_KEY_UID, null);
		mstrNickname = sp.getString(PREF_KEY_NICKNAME, null);
		mstrUrlAvatar = sp.getString(PREF_KEY_URL_AVATAR, null);
		mstrUrlInviteEmail = sp.getString(PREF_KEY_URL_INVITE_EMAIL, null);
		mstrUrlInviteSms = sp.getString(PREF_KEY_URL_INVITE_SMS, null);
		mbIsFacebookUser = sp.getBoolean(PREF_KEY_IS_FACEBOOK_USER, false);
	}
	
	public synchronized String getUserId()
	{
		return mstrUserId;
	}
	
	public synchronized String getNickname()
	{
		return mstrNickname;
	}
	
	public synchronized String getUrlAvatar()
	{
		return mstrUrlAvatar;
	}
	
	public synchronized String getUrlInviteEmail()
	{
		return mstrUrlInviteEmail;
	}
	
	public synchronized String getUrlInviteSms()
	{
		return mstrUrlInviteSms;
	}
	
	public synchronized boolean getIsFacebookUser()
	{
		return mbIsFacebookUser;
	}
	
	/**
	 * updateBasicInformation skips null or empty ids, so once an id is stored this stays true.
	 */
	public synchronized boolean getIsRegistered()
	{
		return mstrUserId != null;
	}
	
	/**
	 * A fresh, uncommitted editor on the same store; nothing written through it is saved until
	 * commit is called.
	 */
	private synchronized SharedPreferences.Editor getSharedPreferencesEditor()
	{
		Context context = TiBaseApplication.getApplicationContextStatic();
		UserSharedPreferences usp = new UserSharedPreferences(context);
		SharedPreferences sp = usp.getSharedPreferences();
		SharedPreferences.Editor editor = sp.edit();
		return editor;
	}
	
	/**
	 * Null or empty arguments leave both the field and the stored value unchanged, so a call like
	 * (null, "Bob", null, null) changes only the nickname. With a null editor the method opens and
	 * commits its own; with a supplied editor the caller must commit.
	 */
	synchronized void updateBasicInformation(
			String strUserId,
			String strNickname, 
			String strUrlAvatar,
			SharedPreferences.Editor editor)
	{
		boolean bShouldCommit = false;
		
		if (editor == null)
		{
			bShouldCommit = true;
			editor = getSharedPreferencesEditor();
		}
		
		if (!TextUtils.isEmpty(strUserId))
		{
			mstrUserId = strUserId;
			editor.putString(PREF_KEY_UID, mstrUserId);			
		}
		
		if (!TextUtils.isEmpty(strNickname))
		{
			mstrNickname = strNickname;
			editor.putString(PREF_KEY_NICKNAME, mstrNickname);
		}
		
		if (!TextUtils.isEmpty(strUrlAvatar))
		{
			mstrUrlAvatar = strUrlAvatar;
			editor.putString(PREF_KEY_URL_AVATAR, mstrUrlAvatar);			
		}
		
		if (bShouldCommit)
		{
			editor.commit();
		}
	}
	
	/**
	 * Works like updateBasicInformation but also skips a value equal to the current one, so
	 * repeating the same URLs writes nothing.
	 */
	public synchronized void updateInviteUrls(
			String strUrlInviteEmail, 
			String strUrlInviteSms,
			SharedPreferences.Editor editor)
	{
		boolean bShouldCommit = false;
		
		if (editor == null)
		{
			bShouldCommit = true;
			editor = getSharedPreferencesEditor();
		}
		
		if (!TextUtils.isEmpty(strUrlInviteEmail) &&
				!TextUtils.equals(mstrUrlInviteEmail, strUrlInviteEmail))
		{
			mstrUrlInviteEmail = strUrlInviteEmail;
			editor.putString(PREF_KEY_URL_INVITE_EMAIL, mstrUrlInviteEmail);
		}
		
		if (!TextUtils.isEmpty(strUrlInviteSms) &&
				!TextUtils.equals(mstrUrlInviteSms, strUrlInviteSms))
		{
			mstrUrlInviteSms = strUrlInviteSms;
			editor.putString(PREF_KEY_URL_INVITE_SMS, mstrUrlInviteSms);
		}
		
		if (bShouldCommit)
		{
			editor.commit();
		}
	}
	
	/**
	 * Writes to the editor only when the flag actually changes; the commit rule for a null editor
	 * is the same as in updateBasicInformation.
	 */
	public synchronized void updateIsFacebookUser(
			boolean bIsFacebookUser,
			SharedPreferences.Editor editor)
	{
		boolean bShouldCommit = false;
		
		if (editor == null)
		{
			bShouldCommit = true;
			editor = getSharedPreferencesEditor();
		}
		
		if (mbIsFacebookUser != bIsFacebookUser)
		{
			mbIsFacebookUser = bIsFacebookUser;
			editor.putBoolean(PREF_KEY_IS_FACEBOOK_USER, mbIsFacebookUser);
		}

		if (bShouldCommit)
		{
			editor.commit();
		}		
	}
	
	/**
	 * Returns Base64 PNG data for an uploaded avatar, the builtin marker for the default avatar,
	 * and null otherwise, including an uploaded id with a null bitmap.
	 */
	private static String getEncodedAvatar(
			int nBuiltinAvatarId, 
			Bitmap bmpAvatar)
	{
		String strEncodedAvatar = null;
		
		if (nBuiltinAvatarId == AVATAR_ID_UPLOADED)
		{
			if (bmpAvatar != null)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG is lossless, so Android ignores the quality argument of 96 here.
				bmpAvatar.compress(Bitmap.CompressFormat.PNG, 96, baos);
				strEncodedAvatar = Base64.encodeBytes(baos.toByteArray());
			}
		}
		else if (nBuiltinAvatarId == AVATAR_ID_DEFAULT)
		{
			strEncodedAvatar = "builtin:0";
		}
		
		return strEncodedAvatar;
	}
	
	/**
	 * Sends a profile update built from the temporary signup profile, with no Facebook auth
	 * element and relogin always false. The reply is handled by mOnUpdateAvatarProfileResponse.
	 */
	public void updateUserProfile(
			Context context,
			OnUserProfileUploadedListener onUserProfileUploaded)
	{
		SessionManager sm = (SessionManager) MemoryDatabase.getItemInstance(
				MemoryDatabase.ID_SESSION_MANAGER, SessionManager.class);
		String strInstallationId = sm.getInstallationId();
		
		UserProfileForSignup upfs = 
				(UserProfileForSignup) MemoryDatabase.getItemInstance(MemoryDatabase.ID_PROFILE_FOR_SIGNUP,
				UserProfileForSignup.class);
		
		String strUserId = upfs.getUserId();
		
		String strNickname = upfs.getNickname();
		int nBuiltinAvatarId = upfs.getBuiltinAvatarId();
		Bitmap bmpAvatar = upfs.getBitmapAvatar();
		String strEncodedAvatar = getEncodedAvatar(nBuiltinAvatarId, bmpAvatar);
		boolean bIsVisible = upfs.getIsVisible();
		boolean bFacebookPublishActions = upfs.getFacebookPublishActions();
		boolean bUseChartsAsHomescreen = upfs.getUseChartsAsHomescreen();
		
		UserFacebookAuthMsgElement ufame = null;
		final boolean bIsRelogin = false;
		
		UserPreferencesMsgElement upme = new UserPreferencesMsgElement(
				bIsVisible, bFacebookPublishActions, bUseChartsAsHomescreen);

		UserProfileUploadMsgElement upume = new UserProfileUploadMsgElement(
				context, 
				strInstallationId,
				strUserId,
				strNickname,
				strEncodedAvatar,
				ufame,
				upme,
				bIsRelogin);

		RegisterUserUpdateRequestMsg msgRequest = new RegisterUserUpdateRequestMsg(
				upume,
				onUserProfileUploaded);
		
		GenericController.fetch(
				context,
				null,
				null,
				msgRequest,
				mOnUpdateAvatarProfileResponse);
	}
	
	/**
	 * Builds a signup from the temporary profile. A non-null Facebook token marks a Facebook user
	 * and adds the auth element. Facebook users and first-time signups get a register request; a
	 * relogin without a token gets an update request. For example, relogin=true with no token goes
	 * to the update path, and relogin=true with a token goes to the register path.
	 */
	public void generateNewUser(
			Context context,
			OnUserProfileUploadedListener onUserProfileUploaded)
	{
		SessionManager sm = (SessionManager) MemoryDatabase.getItemInstance(
				MemoryDatabase.ID_SESSION_MANAGER, SessionManager.class);
		String strInstallationId = sm.getInstallationId();
		
		UserProfileForSignup upfs = 
				(UserProfileForSignup) MemoryDatabase.getItemInstance(MemoryDatabase.ID_PROFILE_FOR_SIGNUP,
				UserProfileForSignup.class);
		
		String strUserId = upfs.getUserId();
		
		String strNickname = upfs.getNickname();
		int nBuiltinAvatarId = upfs.getBuiltinAvatarId();
		Bitmap bmpAvatar = upfs.getBitmapAvatar();
		boolean bIsRelogin = upfs.getIsRelogin();
		String strUrlInstallReferrer = upfs.getUrlInstallReferrer();
		
		String strEncodedAvatar = getEncodedAvatar(nBuiltinAvatarId, bmpAvatar);
		
		String strFbAccessToken = upfs.getFacebookToken();
		long nFbAccessTokenExpiry = upfs.getFacebookTokenExpiresInSec();
		long nFbTokenLastUpdate = upfs.getFacebookLastUpdateInSec();
		boolean bIsVisible = upfs.getIsVisible();
		boolean bFacebookPublishActions = upfs.getFacebookPublishActions();
		boolean bUseChartsAsHomescreen = upfs.getUseChartsAsHomescreen();
		
		boolean bIsFacebookUser = strFbAccessToken != null;
		
		UserFacebookAuthMsgElement ufame = null;
		if (bIsFacebookUser)
		{
			ufame = new UserFacebookAuthMsgElement(
					strFbAccessToken, 
					nFbAccessTokenExpiry,
					nFbTokenLastUpdate);
		}
		
		UserPreferencesMsgElement upme = new UserPreferencesMsgElement(
				bIsVisible, bFacebookPublishActions, bUseChartsAsHomescreen);

		UserProfileUploadMsgElement upume = new UserProfileUploadMsgElement(
				context, 
				strInstallationId,
				strUserId,
				strNickname,
				strEncodedAvatar,
				ufame,
				upme,
				bIsRelogin);
		
		// Sign up
		if (bIsFacebookUser || !bIsRelogin)
		{
			// The register request carries the install referrer and is given a timeout of 20000
			// with one retry before it is fetched.
			RegisterUserRequestMsg msgRequest = new RegisterUserRequestMsg(
					upume,
					strUrlInstallReferrer,
					onUserProfileUploaded);
			msgRequest.setTimeout(20000);
			msgRequest.setRetryCount(1);
			GenericController.fetch(
					context,
					null,
					null,
					msgRequest,
					mOnRegisterUserResponse);
		}
		// Re-login -- update
		else
		{
			// The relogin-without-Facebook path reuses the update request and its response
			// handler.
			RegisterUserUpdateRequestMsg msgRequest = new RegisterUserUpdateRequestMsg(
					upume,
					onUserProfileUploaded);
			
			GenericController.fetch(
					context,
					null,
					null,
					msgRequest,
					mOnUpdateAvatarProfileResponse);						
		}
	}
	
	/**
	 * Handles replies to update requests from updateUserProfile and from the relogin path of
	 * generateNewUser. The nickname comes from the request that was sent and the avatar URL from
	 * the server's attributes.
	 */
	private GenericController.OnFetchResponse mOnUpdateAvatarProfileResponse =
			new GenericController.OnFetchResponse()
	{
		@Override
		public void onResponse(BaseRemoteResponseMsg msgResponse,
				BaseRemoteRequestMsg msgRequest)
		{
			RegisterUserUpdateResponseMsg msgActualResponse = 
					(RegisterUserUpdateResponseMsg) msgResponse;
			RegisterUserUpdateRequestMsg msgActualRequest = 
					(RegisterUserUpdateRequestMsg) msgRequest;
			
			OnUserProfileUploadedListener onUserProfileUploaded = 
					msgActualRequest.getOnUserProfileUploadedListener();
			
			UserProfileUploadMsgElement upume = msgActualRequest.getUserProfileUpload();
			String strNickname = upume.getNickname();
			
			UserAttributesMsgElement uame = msgActualResponse.getUserAttributes();
			String strUrlAvatar = uame.getUrlAvatar();
			
			// A null user id keeps the stored id, and null or empty nickname or URL values are
			// skipped; the method commits by itself because the editor is null.
			updateBasicInformation(null, strNickname, strUrlAvatar, null);
			
			// Runs before the listener is told of success, so the listener already sees the
			// temporary profile cleared.
			clearTempProfileAfterSignup();
			
			if (onUserProfileUploaded != null)
			{
				onUserProfileUploaded.onUserProfileUploaded(true, OnUserProfileUploadedListener.ReasonCode.REASON_OK);
			}
		}

		@Override
		public void onError(BaseRemoteResponseMsg msgResponse,
				BaseRemoteRequestMsg msgRequest)
		{
			RegisterUserUpdateRequestMsg msgActualRequest = 
					(RegisterUserUpdateRequestMsg) msgRequest;
			
			OnUserProfileUploadedListener onUserProfileUploaded = 
					msgActualRequest.getOnUserProfileUploadedListener();
			
			if (onUserProfileUploaded != null)
			{
				onUserProfileUploaded.onUserProfileUploaded(false, OnUserProfileUploadedListener.ReasonCode.REASON_GENERAL_ERROR);
			}
		}
	};
	
	/**
	 * Handles register replies. A request status of 1 counts as success; any other status is a
	 * general error, and a null response is reported as the server not responding. The temporary
	 * profile is cleared after every outcome, including onError.
	 */
	private GenericController.OnFetchResponse mOnRegisterUserResponse =
			new GenericController.OnFetchResponse()
	{
		@Override
		public void onResponse(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest)
		{
			RegisterUserRequestMsg msgRequestActual = 
					(RegisterUserRequestMsg) msgRequest;
			OnUserProfileUploadedListener onUserProfileUploaded = 
					msgRequestActual.getOnUserProfileUploadedListener();
			
			RegisterUserResponseMsg msgResponseActual = (RegisterUserResponseMsg) msgResponse;
			
			if (msgResponseActual != null)
			{
				if (msgResponseActual.getRequestStatus() == 1)
				{
					UserAttributesMsgElement uame = msgResponseActual.getUserAttributes();
					
					String strUserId = uame.getUserId();
					String strNickname = uame.getNickname();
					String strUrlAvatar = uame.getUrlAvatar();
					boolean bIsFacebookUser = uame.getIsFacebookUser();
					
					// One shared editor makes both updates skip their own commits, so the id,
					// nickname, avatar URL and Facebook flag are saved together by the single
					// commit below.
					final SharedPreferences.Editor editor = getSharedPreferencesEditor();
					updateBasicInformation(strUserId, strNickname, strUrlAvatar, editor);
					updateIsFacebookUser(bIsFacebookUser, editor);
					editor.commit();
					
					if (onUserProfileUploaded != null)
					{
						onUserProfileUploaded.onUserProfileUploaded(true, OnUserProfileUploadedListener.ReasonCode.REASON_OK);
					}
				}
				else
				{
					if (onUserProfileUploaded != null)
					{
						onUserProfileUploaded.onUserProfileUploaded(false, OnUserProfileUploadedListener.ReasonCode.REASON_GENERAL_ERROR);
					}
				}
			}
			else
			{
				if (onUserProfileUploaded != null)
				{
					onUserProfileUploaded.onUserProfileUploaded(false, OnUserProfileUploadedListener.ReasonCode.REASON_SERVER_NOT_RESPONDING);
				}				
			}
						
			clearTempProfileAfterSignup();
		}

		@Override
		public void onError(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest)
		{
			RegisterUserRequestMsg msgRequestActual = 
					(RegisterUserRequestMsg) msgRequest;
			OnUserProfileUploadedListener onUserProfileUploaded = 
					msgRequestActual.getOnUserProfileUploadedListener();
			
			if (onUserProfileUploaded != null)
			{
				onUserProfileUploaded.onUserProfileUploaded(false, OnUserProfileUploadedListener.ReasonCode.REASON_GENERAL_ERROR);
			}
			
			clearTempProfileAfterSignup();
		}
	};
	
	/**
	 * Empties the temporary signup profile and removes it from the memory database.
	 */
	private void clearTempProfileAfterSignup()
	{
		UserProfileForSignup upfs = 
				(UserProfileForSignup) TiMemoryDatabase.getItemInstance(MemoryDatabase.ID_PROFILE_FOR_SIGNUP,
				UserProfileForSignup.class);		
		upfs.clear();
		TiMemoryDatabase.clearItemInstance(MemoryDatabase.ID_PROFILE_FOR_SIGNUP);			
	}

	/**
	 * Wraps the private "user_data" preferences at version PREFS_VERSION; onUpgrade migrates data
	 * stored at older versions.
	 */
	private class UserSharedPreferences extends SharedPreferencesWrapper
	{
		public UserSharedPreferences(Context context)
		{
			super(context, PREFS_USER_DATA, Context.MODE_PRIVATE, PREFS_VERSION);
		}

		/**
		 * For an old version of 2 or lower, it reads the legacy flags from the existing store
		 * (msp), removes the three legacy keys, points the avatar URL at the legacy file and
		 * stores the Facebook flag. A missing flags key reads as 0, which gives false.
		 */
		@Override
		public void onUpgrade(
				SharedPreferences.Editor editor, 
				int nOldVersion, 
				int nNewVersion)
		{
			boolean bIsFacebookUser = false;
			
			if (nOldVersion <= VER_02)
			{
				final int nFlags = msp.getInt(LEGACY_PREF_KEY_FLAGS, 0);
				bIsFacebookUser = (nFlags & LEGACY_FLAGS_FACEBOOK) != 0;
				editor.remove(LEGACY_PREF_KEY_FLAGS);
				
				editor.remove(LEGACY_PREF_KEY_FB_FLAGS);
				editor.remove(LEGACY_PREF_KEY_FB_AUTH);
				
				String strLegacyAvatarFilepaf = ContentResolver.SCHEME_FILE + "://" + LEGACY_AVATAR_FILENAME;
				editor.putString(PREF_KEY_URL_AVATAR, strLegacyAvatarFilepaf);
				
				editor.putBoolean(PREF_KEY_IS_FACEBOOK_USER, bIsFacebookUser);
			}
		}
	}

	/**
	 * Callbacks in this class pass true with REASON_OK on success and false with an error reason
	 * otherwise.
	 */
	public interface OnUserProfileUploadedListener
	{
		enum ReasonCode
		{
			REASON_OK,
			REASON_GENERAL_ERROR,
			REASON_PARAMS_UPDATED,
			REASON_SERVER_NOT_RESPONDING
		}
		
		void onUserProfileUploaded(boolean bIsLastChange, ReasonCode rc);
	}
}
