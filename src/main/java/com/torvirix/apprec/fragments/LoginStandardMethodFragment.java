/*
 * Builds the login-flow profile screen, where the user enters a nickname, may pick an avatar image
 * from another app and rotate it, and must tick the legal-terms box before finishing. setupWidgets
 * wires the listeners. For an already registered user it also prefills the nickname and avatar,
 * forces the terms box on and hides the legal panel. Two dirty flags, kept across instance-state
 * saves, record whether the nickname or avatar changed since the screen opened. onDone uses them
 * to choose which values go to generateProfileForSignup, which fills the shared signup-profile
 * item, and then steps the login state machine taken from SplashActivity.
 */
package com.torvirix.apprec.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.SplashActivity;
import com.torvirix.apprec.model.BaseLoginStateMachine;
import com.torvirix.apprec.model.MemoryDatabase;
import com.torvirix.apprec.model.SettingsUser;
import com.torvirix.apprec.model.UserMe;
import com.torvirix.apprec.model.UserProfileForSignup;
import com.torvirix.appreclib.ReferrerReceiver;
import com.torvirix.common.TiMemoryDatabase;
import com.torvirix.common.http.HttpPostHelper;
import com.torvirix.common.util.CacheWiper;
import com.torvirix.common.util.ViewUtils;
import com.torvirix.common.view.RemoteImageView;
import com.torvirix.common.view.TiEditText;

import java.io.File;

/**
 * This fragment creates a profile.
 */

public class LoginStandardMethodFragment extends BaseFragment {

	private static final String MODULE_NAME = "LoginStandardMethodFragment";

	/**
	 * Degrees handed to rotateAvatarBitmap by the rotate button; each press turns the current
	 * image a further quarter turn clockwise.
	 */
	private static final int ROTATE_CLOCKWISE_90 = 90;
	/**
	 * Bundle keys under which onSaveInstanceState stores the two dirty flags, so that setupWidgets
	 * can restore them after recreation.
	 */
	private static final String BUNDLE_KEY_IS_DIRTY_AVATAR   = "is_dirty_avatar";
	private static final String BUNDLE_KEY_IS_DIRTY_NICKNAME = "is_dirty_nickname";

	private TiEditText mtextNickname;
	private TextView  mtvDone;
	private View     mviewFocusSink;
	private RemoteImageView mrivProfileAvatar;

	/**
	 * Login flow driver obtained from the hosting SplashActivity; onDone fetches it again if it is
	 * still null.
	 */
	private BaseLoginStateMachine msmLogin;

	/**
	 * True once a picked or rotated bitmap replaces the avatar shown; it decides the avatar code
	 * and bitmap sent in onDone.
	 */
	private boolean mbIsDirtyAvatar;
	/**
	 * Set by the text watcher on any nickname change; for registered users, a false value makes
	 * onDone send a null nickname.
	 */
	private boolean mbIsDirtyNickname;

	/**
	 * The caller's module id travels in the arguments bundle under the "_module_id" key.
	 */
	public static LoginStandardMethodFragment newInstance(String strModuleId) {
		LoginStandardMethodFragment this_ = new LoginStandardMethodFragment();
		Bundle bundleArguments = new Bundle();
		bundleArguments.putString("_module_id", strModuleId);
		this_.setArguments(bundleArguments);
		return this_;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			                 ViewGroup container,
			                 Bundle savedInstanceState) {
		View view = null;
		// Inflates only when a parent container is supplied; with no container this returns null
		// and the fragment has no view.
		if (container != null) {
			view = inflater.inflate(R.layout.nui_include_create_profile_standard, container, false);
		}
		return view;
	}

	@Override
	protected void setupWidgets(Bundle savedInstanceState) {
		Activity activity = mActivity;
		Resources res = mContext.getResources();

		mrivProfileAvatar = (RemoteImageView)findViewById(R.id.img_profile_avatar);
		View rlProfileAvatar = findViewById(R.id.rl_profile_photo);
		// The whole photo area, not only the image, opens the image picker.
		rlProfileAvatar.setOnClickListener(mOnClickListener);

		View btnRotateClockwise = findViewById(R.id.btn_rotate_clockwise);
		btnRotateClockwise.setOnClickListener(mOnClickListener);
		// Rotation stays hidden until onActivityResult has loaded a picked bitmap into the avatar
		// view.
		btnRotateClockwise.setVisibility(View.INVISIBLE);

		mtvDone = (TextView) findViewById(R.id.btn_done);
		String strDone = res.getString(R.string.word_done);
		mtvDone.setText(strDone.toUpperCase());
		mtvDone.setOnClickListener(mOnClickListener);

		mviewFocusSink = findViewById(R.id.focus_sink);

		mtextNickname = (TiEditText) findViewById(R.id.text_nickname);
		mtextNickname.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		mtextNickname.setOnEditorActionListener(mOnEditorActionListener);
		mtextNickname.addTextChangedListener(mTextWatcher);

		View viewRoot = getView();
		ViewTreeObserver vto = viewRoot.getViewTreeObserver();
		// The layout listener keeps the form scrolled to the bottom while the keyboard is in use.
		vto.addOnGlobalLayoutListener(mOnGlobalLayoutListener);

		String strServerName = HttpPostHelper.getServerName(activity);
		String strTermsAndConditionsLabel = getString(R.string.label_terms_of_service);
		String strPrivacyPolicyLabel = getString(R.string.label_privacy_policy);
		// The href is the server name from HttpPostHelper followed by "/terms_conds.html", and the
		// localized label is the link text; the privacy link below is built the same way with
		// "/priv_policy.html".
		String strTermsAndConditionsLink =
			String.format(
				"<a href=\"%1$s\">%2$s</a>",
				(strServerName + "/terms_conds.html"),
				strTermsAndConditionsLabel);
		String strPrivacyPolicyLink =
			String.format(
				"<a href=\"%1$s\">%2$s</a>",
				(strServerName + "/priv_policy.html"),
				strPrivacyPolicyLabel);
		// strLegalLinks embeds both anchors and goes into the separate links label, while strLegal
		// uses only the plain labels and becomes the checkbox text.
		String strLegalLinks = getString(R.string.label_legal_links, strTermsAndConditionsLink, strPrivacyPolicyLink);
		String strLegal      = getString(R.string.label_legal, strTermsAndConditionsLabel, strPrivacyPolicyLabel);

		CheckBox chkAgreedToLegalTerms = (CheckBox)findViewById(R.id.chk_legal_terms);
		Typeface typeface = Typeface.createFromAsset(res.getAssets(), "fonts/Lato-Regular.ttf");
		chkAgreedToLegalTerms.setTypeface(typeface);
		chkAgreedToLegalTerms.setMovementMethod(LinkMovementMethod.getInstance());
		chkAgreedToLegalTerms.setText(Html.fromHtml(strLegal), TextView.BufferType.SPANNABLE);
		chkAgreedToLegalTerms.setOnCheckedChangeListener(mOnCheckedChangeListener);

		TextView labelLegalTermsLinks = (TextView)findViewById(R.id.label_legal_terms_links);
		labelLegalTermsLinks.setMovementMethod(LinkMovementMethod.getInstance());
		labelLegalTermsLinks.setText(Html.fromHtml(strLegalLinks), TextView.BufferType.SPANNABLE);

		if (mUserMe.getIsRegistered()) {
			// Give him a nice edit-profile user interface
			TextView textTitle = (TextView) findViewById(R.id.label_title);
			textTitle.setText(R.string.title_edit_profile);

			String strNickname = mUserMe.getNickname();
			// A missing nickname becomes the empty string, so the field is cleared and Done stays
			// disabled.
			if (strNickname == null) strNickname = "";
			mtextNickname.setText(strNickname);
			// Selecting the old nickname lets the first keystroke replace it.
			mtextNickname.selectAll();

			String strUrlAvatar = mUserMe.getUrlAvatar();
			// The "prf_" cache prefix is the one removeProfileAvatarAsync wipes when a new avatar
			// is submitted.
			mrivProfileAvatar.setImageUrl(R.drawable.some_user_grey, strUrlAvatar, "prf_");

			mtvDone.setEnabled(!TextUtils.isEmpty(strNickname));

			// Disable modification of legal terms
			chkAgreedToLegalTerms.setChecked(true);
			// The box is forced on first, so the terms checks in onDone and onNicknameEditDone
			// pass even though the user never sees the panel.
			ViewGroup panelLegalTerms = (ViewGroup)findViewById(R.id.panel_legal_terms);
			panelLegalTerms.setVisibility(View.GONE);
			labelLegalTermsLinks.setVisibility(View.GONE);
		}
		else {
			mrivProfileAvatar.setImageResource(R.drawable.some_user_grey);
			// New users start with Done disabled; the text watcher enables it once the nickname is
			// non-empty.
			mtvDone.setEnabled(false);
		}

		// This runs after the nickname prefill, whose setText fires the text watcher and sets the
		// nickname flag, so resetting or restoring here keeps the prefill from counting as an
		// edit.
		if (savedInstanceState != null) {
			mbIsDirtyAvatar = savedInstanceState.getBoolean(BUNDLE_KEY_IS_DIRTY_AVATAR);
			mbIsDirtyNickname = savedInstanceState.getBoolean(BUNDLE_KEY_IS_DIRTY_NICKNAME);
		}
		else {
			mbIsDirtyAvatar = false;
			mbIsDirtyNickname = false;
		}
	}

	/**
	 * Giving focus to the sink view takes it off the nickname field; the layout listener stops
	 * auto-scrolling while the sink holds focus.
	 */
	private void clearFocus() {
		if (mviewFocusSink != null) {
			mviewFocusSink.requestFocus();
		}
	}

	@Override
	public void loadData() {
	}

	@Override
	protected void processInvocationArguments(Bundle bundleArguments) {
		super.processInvocationArguments(bundleArguments);
		// Requires the host activity to be SplashActivity, otherwise the cast throws.
		msmLogin = ((SplashActivity)mActivity).getLoginStateMachine();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch( requestCode )
		{
		// Code 300 is the one the photo-area click uses to launch the image picker.
		case 300:
			if (resultCode == Activity.RESULT_OK && null != data) {
				Uri uri = data.getData();
				Bitmap bmp;
				// Passed to loadUriBitmap as both the maximum width and the maximum height.
				final int nMaxDisplaySize = 96;
				try {
					bmp = ViewUtils.loadUriBitmap(mActivity, uri, nMaxDisplaySize, nMaxDisplaySize);
					if (bmp != null) {
						mrivProfileAvatar.setImageBitmap(bmp);
						// Enable the rotate button.
						findViewById(R.id.btn_rotate_clockwise).setVisibility(View.VISIBLE);
						mbIsDirtyAvatar = true;
					}
				}
				catch (Throwable t) {
					// Any failure while decoding, including running out of memory, leaves the
					// current avatar, the rotate button and the dirty flag unchanged.
					t.printStackTrace();
					System.gc();
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Clears cached images stored under the "prf_" prefix, the same prefix used to load the avatar
	 * URL, on a separate thread instead of the UI thread.
	 */
	private void removeProfileAvatarAsync() {
		Thread th =
			new Thread (
				new Runnable() {
					@Override
					public void run() {
						CacheWiper.wipeAllMatchingPrefix(
							mActivity, false, new String[]{"prf_"});
					}
				});
		th.start();
	}

	/**
	 * One handler serves the photo area, the rotate button and the done button, and chooses its
	 * action by view id.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			final int nViewId = view.getId();
			if (nViewId == R.id.rl_profile_photo) {
				// Pick an image from existing applications
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, 300);
			}
			else if (nViewId == R.id.btn_rotate_clockwise) {
				rotateAvatarBitmap(ROTATE_CLOCKWISE_90);
			}
			else if (nViewId == R.id.btn_done) {
				// The keyboard is hidden before onDone, because onDone may hand control to the
				// next login step.
				ViewUtils.hideKeyboard(mContext, mtextNickname);
				onDone();
			}
		}
	};

	/**
	 * Runs on every layout pass: while the input method is active and the focus sink is not
	 * focused, the ScrollView is pushed to its bottom.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			if (mContext != null) {
				InputMethodManager imm =
					(InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null && imm.isActive() && mviewFocusSink != null) {
					if (!mviewFocusSink.isFocused()) {
						ScrollView sv = (ScrollView)findViewById(R.id.sv_container);
						if (sv != null) {
							sv.fullScroll(View.FOCUS_DOWN);
						}
					}
				}
			}
		}
	};

	/**
	 * Ticking the terms box switches the nickname keyboard action from Next to Done, and
	 * restartInput makes an already open keyboard pick up the new action.
	 */
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton view, boolean bIsChecked) {
			final int nViewId = view.getId();
			if (nViewId == R.id.chk_legal_terms) {
				mtextNickname.setImeOptions(
					bIsChecked ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
				InputMethodManager imm =
					(InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.restartInput(mtextNickname);
				}
			}
		}
	};

	/**
	 * Enter on a hardware keyboard arrives as IME_NULL with a key event. Acting only on the key-up
	 * event keeps one press from finishing twice. Returning true tells the editor the action was
	 * handled.
	 */
	private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			boolean bDoNotHideKeyboard = false;
			switch (actionId) {
				case EditorInfo.IME_NULL:
					// Stupid plugged-in hardware keyboard.
					bDoNotHideKeyboard = true;
					if (   event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
						onNicknameEditDone(view);
					}
					break;
				case EditorInfo.IME_ACTION_NEXT:
				case EditorInfo.IME_ACTION_DONE:
					// Virtual keyboard
					onNicknameEditDone(view);
					bDoNotHideKeyboard = true;
					break;
			}
			return bDoNotHideKeyboard;
		}
	};

	/**
	 * Text watcher to watch on the nickname field
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Done follows whether the field is empty, and any change marks the nickname as dirty.
			mtvDone.setEnabled(!TextUtils.isEmpty(s));
			mbIsDirtyNickname = true;
		}
	};

	/**
	 * Used when the user finishes from the keyboard: the focus and keyboard go away, and the form
	 * is submitted only if the terms are already accepted.
	 */
	private void onNicknameEditDone(TextView view) {
		clearFocus();
		ViewUtils.hideKeyboard(mContext, view);
		CheckBox chkAgreedToLegalTerms = (CheckBox) findViewById(R.id.chk_legal_terms);
		if (chkAgreedToLegalTerms.isChecked()) {
			onDone();
		}
	}

	@Deprecated
	private void openCameraSnapActivity() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String strPath = Environment.getExternalStorageDirectory().getPath();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(strPath + "/apprec/snapshot.img")));
		startActivityForResult(intent, 302);
	}

	/**
	 * Rotates about the centre with filtering; the output swaps width and height, so a 96x64
	 * bitmap turned 90 degrees becomes 64x96. The avatar drawable must be a BitmapDrawable,
	 * otherwise the cast throws.
	 */
	private void rotateAvatarBitmap(float nRotationDegrees) {
		Bitmap bmpAvatar = ((BitmapDrawable)mrivProfileAvatar.getDrawable()).getBitmap();
		int nWidth  = bmpAvatar.getWidth();
		int nHeight = bmpAvatar.getHeight();

		Matrix matrix = new Matrix();
		matrix.postRotate(nRotationDegrees);

		Bitmap bmpRotated = Bitmap.createBitmap(bmpAvatar, 0, 0, nWidth, nHeight, matrix, true); 
		// The original is released as soon as the rotated copy exists, so it must not be drawn
		// again, and the view is switched to the copy right away.
		bmpAvatar.recycle();

		mrivProfileAvatar.setImageBitmap(bmpRotated);

		mbIsDirtyAvatar = true;
	}

	private void onDone() {
		// At this point, prevent multiple clicks.
		mtvDone.setEnabled(false);
		CheckBox chkAgreedToLegalTerms = (CheckBox) findViewById(R.id.chk_legal_terms);
		// Without consent, the checkbox plays an attention animation and Done becomes clickable
		// again.
		if (!chkAgreedToLegalTerms.isChecked()) {
			Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.fade_draw_attention);
			chkAgreedToLegalTerms.startAnimation(animation);
			mtvDone.setEnabled(true); //enable button again
		}
		else {
			String strNickname = mtextNickname.getText().toString();
			// The avatar code starts at -2 and becomes -1 with the shown bitmap attached when a
			// new image was set. A registered user with no new image keeps -2, and an unchanged
			// nickname becomes null. A new user with no new image gets 0 and always sends the
			// nickname. For example, a registered user who changed only the nickname sends that
			// nickname, -2 and a null bitmap.
			int nBuiltinAvatarId = -2;
			Bitmap bmpAvatar = null;
			if (mbIsDirtyAvatar) {
				nBuiltinAvatarId = -1; //even though we may have not attached the avatar yet.
				// The bitmap currently shown is sent, so any rotations are included.
				bmpAvatar = ((BitmapDrawable)mrivProfileAvatar.getDrawable()).getBitmap();
				removeProfileAvatarAsync();
			}

			// Nullify things that has not been changed.
			if (mUserMe.getIsRegistered()) {
				if (!mbIsDirtyNickname) {
					strNickname = null;
				}
				if (!mbIsDirtyAvatar) {
					nBuiltinAvatarId = -2;
				}
			}
			else {
				if (!mbIsDirtyAvatar) {
					nBuiltinAvatarId = 0;
				}
			}

			generateProfileForSignup(
				mContext, strNickname, nBuiltinAvatarId, bmpAvatar);

			// Covers the case where processInvocationArguments has not yet set the field.
			if (msmLogin == null) {
				msmLogin = ((SplashActivity)mActivity).getLoginStateMachine();
			}
			// The state machine decides the next screen from the success input while keeping the
			// current state.
			msmLogin.step(BaseLoginStateMachine.State.STATE_KEEP_CURRENT,
				BaseLoginStateMachine.InputCode.INPUT_SUCCESS);
		}
	}

	/**
	 * Static, so it works without a fragment. It takes the user id from the shared UserMe and the
	 * visibility and Facebook sharing flags from reloaded user settings. It writes these, with the
	 * nickname, avatar code, bitmap and install referrer, into the shared signup-profile item.
	 */
	public static void generateProfileForSignup(
			Context context,
			String strNickname,
			int nBuiltinAvatarId,
			Bitmap bmpAvatar) {
		UserMe userMe = (UserMe)TiMemoryDatabase.getItemInstance(MemoryDatabase.ID_USER, UserMe.class);
		String strInstallReferrer = ReferrerReceiver.getInstallReferrer(context);

		// Registration Time Settings
		String strUserId = userMe.getUserId();
		SettingsUser settings =
				(SettingsUser) TiMemoryDatabase.getItemInstance(MemoryDatabase.ID_SETTINGS_USER, SettingsUser.class);
		// Reloading before the reads makes the two flags reflect the latest stored settings rather
		// than a stale copy.
		settings.forceReload();
		boolean bIsVisible = settings.getIsSocialVisible();
		boolean bFacebookPublishActions = settings.getIsFacebookShareActivity();
		UserProfileForSignup upfs =
				(UserProfileForSignup) TiMemoryDatabase.getItemInstance(MemoryDatabase.ID_PROFILE_FOR_SIGNUP, UserProfileForSignup.class);
		upfs.setBasicProfile(strUserId, strNickname, nBuiltinAvatarId, bmpAvatar);
		upfs.setUrlInstallReferrer(strInstallReferrer);
		upfs.setIsVisible(bIsVisible);
		upfs.setFacebookPublishActions(bFacebookPublishActions);
	}

	/**
	 * The saved flags are restored in setupWidgets on recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(BUNDLE_KEY_IS_DIRTY_AVATAR, mbIsDirtyAvatar);
		outState.putBoolean(BUNDLE_KEY_IS_DIRTY_NICKNAME, mbIsDirtyNickname);
	}
}
