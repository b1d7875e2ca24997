/*
 * Shows the detail screen for one app, identified by a package name passed in the invocation
 * arguments. During creation, the like, addictive and hidden flags come from the saved bundle and
 * are then overridden from the local database when the app is installed. A response cache is built
 * from those values, and the header and tabs are drawn from the invocation data first and redrawn
 * when the app-info response (id 0) arrives. Like, hide, install and add-to-cart actions change
 * the shared flags and fields, and broadcasts keep this screen and others in step.
 */
package com.torvirix.apprec.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.cart.AppsCart;
import com.torvirix.apprec.dialogs.ScreenshotsViewerDialog;
import com.torvirix.apprec.model.AnalyticsIds;
import com.torvirix.apprec.model.App;
import com.torvirix.apprec.model.AppActivityResponseCache;
import com.torvirix.apprec.model.AppInstallerData;
import com.torvirix.apprec.model.AppInstallerRunnable;
import com.torvirix.apprec.model.AppUtils;
import com.torvirix.apprec.model.PanoramaTabInfo;
import com.torvirix.apprec.model.adapters.PanoramaAppAdapter;
import com.torvirix.apprec.msgs.elements.AppInfoMsgElement;
import com.torvirix.apprec.msgs.elements.AppMsgElement;
import com.torvirix.apprec.msgs.resps.AppInfoResponseMsg;
import com.torvirix.apprec.service.ServiceAPI;
import com.torvirix.apprec.service.ServiceAPIImpl;
import com.torvirix.apprec.view.GenericDataPaneStateView;
import com.torvirix.appreclib.Database;
import com.torvirix.appreclib.DatabaseInstance;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.util.ArrayMap;
import com.torvirix.common.util.GenericServerResponseCacheContainer;
import com.torvirix.common.util.LocalBroadcasts;
import com.torvirix.common.util.TiArrays;
import com.torvirix.common.util.TiLog;
import com.torvirix.common.view.RemoteImageView;
import com.torvirix.common.view.TiBaseDataPaneStateView;
import com.torvirix.common.widgets.PanoramaBaseAdapter;

import java.util.ArrayList;

/**
 * Panorama activity whose fields are written both by the creation path and by the cached-response
 * callback. The UI updates that follow a response are posted with runOnUiThread.
 */
public class ApplicationActivity extends BasePanoramaActivity
{
	public static final String	MODULE_NAME							= "ApplicationActivity";
	public static final String	PREF_KEY_THANK_YOU_NOTES_COUNT		= "thank_you_notes_count";
	public static final String	PREF_KEY_SENT_THANK_YOU_NOTES_COUNT	= "sent_thank_you_notes_count";
	public static final String	PREF_KEY_DID_LAST_SEND_THANK_YOU_NOTE = "did_last_send_thank_you_note";
	public static final String	PREF_KEY_OTHER_USER_APP_INSTALLATIONS_COUNT = "other_user_app_installations_count";
	public static final String	PREF_KEY_NOT_DISPLAYED_THANK_YOU_NOTES_COUNT = "not_displayed_thank_you_notes_count";

	private static final String	BUNDLE_KEY_IS_LIKED					= "is_liked";
	private static final String	BUNDLE_KEY_IS_ADDICTIVE				= "is_addictive";
	private static final String	BUNDLE_KEY_IS_HIDDEN				= "is_hidden";

	/**
	 * Log mask passed to TiLog.p in onAppInfoFetchError.
	 */
	private static final int	LOG_BITMASK							= TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

	/**
	 * Time in milliseconds when installApp launched the installer. A value of 0 means no install
	 * is waiting to be measured, which is why onActivityResult resets it after reporting.
	 */
	private long					mMarketStartTime;

	// initialization params
	private String					mstrAppPackageName;
	private String					mstrAppName;
	private String					mstrAppUrlIcon;
	private String					mstrAppPrice;
	private String					mstrAppUrlDownload;
	private String					mstrAppUrlDownloadFallback;
	private int						mnAppDownloadMode;
	private String					mstrAppCategory;
	private float					mnAppRating;
	private boolean					mbIsLiked;
	private boolean					mbIsAddictive;
	private boolean					mbIsHidden;
	private boolean					mbShowTutorialIfNeeded;

	// other app's data
	private boolean					mbIsInstalled;
	/**
	 * Stays null until onAppInfoFetchResponse runs, so onAddToCart can hand a null description to
	 * the cart before the response arrives.
	 */
	private String					mstrAppDescription;	// loaded from
														// response

	private AppsCart				mCart;

	/**
	 * Routes cache notifications by response id. Only id 0, the app-info response, is handled;
	 * other ids are ignored.
	 */
	private GenericServerResponseCacheContainer.OnCachedResponseUpdate	mOnCachedResponseUpdate				= new GenericServerResponseCacheContainer.OnCachedResponseUpdate()
																		{
																			@Override
																			public void onResponseUpdated(final String strResponseCacheId,
																											final int nResponseId)
																			{
																				// The response is read without triggering a reload,
																				// so handling an update cannot start another fetch
																				// from inside the callback.
																				BaseRemoteMsg response =
																											mResponseCache.getResponseNoReload(nResponseId);

																				// A missing response on the update path is ignored,
																				// leaving the pane in its current state.
																				if (null != response)
																				{
																					switch (nResponseId)
																					{
																					case 0:
																						onAppInfoFetchResponse((BaseRemoteResponseMsg)response);
																						break;

																					default:
																						break;
																					}
																				}
																			}

																			@Override
																			public void onResponseError(final String strResponseCacheId,
																										final int nResponseId)
																			{
																				// On the error path the response may be null, and
																				// the null is passed on; onAppInfoFetchError checks
																				// for it before logging.
																				BaseRemoteMsg response =
																											mResponseCache.getResponseNoReload(nResponseId);

																				switch (nResponseId)
																				{
																				case 0:
																					onAppInfoFetchError((BaseRemoteResponseMsg)response);
																					break;

																				default:
																					break;
																				}
																			}
																		};

	/**
	 * One listener shared by the like button, the download button and the error panel, dispatched
	 * on the view id.
	 */
	private View.OnClickListener		mOnClickListener					= new View.OnClickListener()
																		{
																			@Override
																			public void onClick(final View view)
																			{
																				final int nViewId = view.getId();

																				if (R.id.tb_like_unlike == nViewId)
																				{
																					// The flag flips before the service call and the
																					// broadcast, so both carry the new value. The label
																					// and badge change only when updateLikedApp runs,
																					// which onReceiveBroadcast does for a LIKE_APP
																					// broadcast naming this package.
																					mbIsLiked = !mbIsLiked;
																					setAppLikeStatus(ApplicationActivity.this, mstrAppPackageName, mbIsLiked);
																					sendAppLikeBroadcast(mstrAppPackageName, mbIsLiked);
																				}
																				else if (R.id.btn_download == nViewId)
																				{
																					// Installed apps have their download button hidden
																					// by setMoreAppData, and this guard also ignores a
																					// click if the flag is already true.
																					if (!mbIsInstalled)
																					{
																						installApp();
																					}
																				}
																				else if (R.id.panel_comm_error == nViewId)
																				{
																					// Puts the pane back into the loading state before retrying
																					// the fetch from the error panel.
																					mpsvPanorama.setState(TiBaseDataPaneStateView.STATE_LOADING);
																					getAppInfoResponse();
																				}
																			}
																		};

	/**
	 * Handed to AppInstallerData in installApp together with mrunDisableUi; these two runnables
	 * turn the top panel on and off.
	 */
	private AppInstallerRunnable	mrunEnableUi						= new AppInstallerRunnable()
																		{
																			@Override
																			public void runWithClosure(final AppInstallerData aid)
																			{
																				findViewById(R.id.panel_top).setEnabled(true);
																			};
																		};

	private AppInstallerRunnable	mrunDisableUi						= new AppInstallerRunnable()
																		{
																			@Override
																			public void runWithClosure(final AppInstallerData aid)
																			{
																				findViewById(R.id.panel_top).setEnabled(false);
																			};
																		};

	public ApplicationActivity()
	{
		super(MODULE_NAME);
	}

	@Override
	protected void onCreateSafe(final Bundle savedInstanceState)
	{
		// The super call must come first, and the bundle is restored before initAppData. As a
		// result, database values for an installed app win over restored ones.
		super.onCreateSafe(savedInstanceState);

		if (null != savedInstanceState)
		{
			mbIsLiked = savedInstanceState.getBoolean(BUNDLE_KEY_IS_LIKED);
			mbIsAddictive = savedInstanceState.getBoolean(BUNDLE_KEY_IS_ADDICTIVE);
			mbIsHidden = savedInstanceState.getBoolean(BUNDLE_KEY_IS_HIDDEN);
		}

		// Order matters here. initAppData sets mbIsInstalled and the flags, initCache copies them
		// into the cache, and initCommonUIComponents may then read the cache through
		// getAppInfoResponse.
		initAppData();
		initCache();
		initCommonUIComponents();
	}

	private void initCache()
	{
		// Passed as is to AppActivityResponseCache.
		final int nExtraFields = 39;

		// The cache receives copies of the flags as they are at this moment; later toggles in this
		// activity do not change these arguments.
		mResponseCache =
							new AppActivityResponseCache(mstrAppPackageName,
															nExtraFields,
															mbIsInstalled,
															mbIsLiked,
															mbIsHidden,
															mstrServerContext);
		mResponseCacheContainer =
									new GenericServerResponseCacheContainer(mResponseCache, mOnCachedResponseUpdate);
		mResponseCacheContainer.onCreate(mContext);
	}

	@Override
	protected void preInflate()
	{
		initialize(R.layout.nui_include_app_screen);
	}

	@Override
	protected void postInflate()
	{
		setPanorama(this, R.id.panorama);

		// mpsvPanorama is created here, and setErrorText and the fetch callbacks depend on it, so
		// this must run before any of them.
		mpsvPanorama = new GenericDataPaneStateView(this, mpanelTopContent, R.id.panorama);
		mpsvPanorama.setState(TiBaseDataPaneStateView.STATE_LOADING);

		// init error panel
		final ViewGroup paneError = (ViewGroup)mpanelTopContent.findViewById(R.id.panel_comm_error);
		paneError.setOnClickListener(mOnClickListener);
	}

	@Override
	protected void processInvocationArguments(final String strAction, final Bundle bundleArguments)
	{
		// Keys that are missing yield null strings and a rating of 0.0 (Bundle defaults). A zero
		// rating later hides the rating bar.
		super.processInvocationArguments(strAction, bundleArguments);

		if (null != bundleArguments)
		{
			mstrAppPackageName = bundleArguments.getString("_app_pname");
			mstrAppName = bundleArguments.getString("_app_name");
			mstrAppUrlIcon = bundleArguments.getString("_app_url_icon");
			mstrAppPrice = bundleArguments.getString("_app_price");
			mstrAppCategory = bundleArguments.getString("_app_category");
			mnAppRating = (float)bundleArguments.getDouble("_app_rating");
		}
	}

	@Override
	public void onStartSafe()
	{
		super.onStartSafe();

		// A screen view is reported on every start, including returns from other screens.
		AnalyticsIds.sendScreenView(this, null);
	}

	private void initAppData()
	{
		// Requires mstrAppPackageName to be set already, because it is the name looked up in the
		// package manager and the database.
		mbIsInstalled = isAppInstalled();

		if (mbIsInstalled)
		{
			final App appMine = Database.readApp(DatabaseInstance.getDB(this), mstrAppPackageName);

			// With no database row, the flags keep the values restored from the bundle, or false
			// when there was no bundle.
			if (null != appMine)
			{
				mbIsLiked = appMine.isFavorite;
				mbIsAddictive = appMine.isAddictive;
				mbIsHidden = appMine.isHidden;
			}
		}

		// init cart
		mCart = new AppsCart(this);
		// The cart is loaded from the database so that updateCartAppsCount and onAddToCart work on
		// the stored contents.
		mCart.restoreCartFromDB();
	}

	/**
	 * Shows the like button, attaches its listener and sets its label. setMoreAppData calls this
	 * only for installed apps.
	 */
	public void initLikeUnlikeButton()
	{
		final TextView tbLikeUnlike = (TextView)findViewById(R.id.tb_like_unlike);
		String strLikeUnlike;

		if (mbIsLiked)
		{
			// The label names the action rather than the state: a liked app shows "unlike".
			strLikeUnlike = getString(R.string.word_unlike);
		}
		else
		{
			strLikeUnlike = getString(R.string.word_like);
		}

		tbLikeUnlike.setText(strLikeUnlike);
		tbLikeUnlike.setVisibility(View.VISIBLE);
		tbLikeUnlike.setOnClickListener(mOnClickListener);
	}

	/**
	 * Changes only the label; visibility and listener stay as initLikeUnlikeButton set them.
	 */
	public void updateLikeUnlikeButton()
	{
		final TextView tbLikeUnlike = (TextView)findViewById(R.id.tb_like_unlike);
		String strLikeUnlike;

		if (mbIsLiked)
		{
			strLikeUnlike = getString(R.string.word_unlike);
		}
		else
		{
			strLikeUnlike = getString(R.string.word_like);
		}

		tbLikeUnlike.setText(strLikeUnlike);
	}

	public void updateLikedApp()
	{
		updateLikeUnlikeButton();
		updateAppFavoriteBadge();
	}

	/**
	 * Sends the like flag for one package through the service API. It is static so that callers
	 * without this activity can use it.
	 */
	public static void setAppLikeStatus(final Context context, final String strPackageName, final boolean bIsLiked)
	{
		final ServiceAPI sapi = new ServiceAPIImpl(context);
		sapi.updateAppMetadata(strPackageName, 1, 1, bIsLiked, null);
	}

	private void sendAppLikeBroadcast(final String strPackageName, final boolean bIsLiked)
	{
		final String[] arrAppPackage = new String[] { strPackageName };
		// Single-element parallel arrays, the same shape onReceiveBroadcast reads back with index
		// i in both arrays.
		final boolean[] arrUpdateFlag = new boolean[] { bIsLiked };

		LocalBroadcasts.sendLikeAppsBroadcast(mContext, arrAppPackage, arrUpdateFlag);
	}

	/**
	 * Makes one service call for each package, all with the same like value; an empty array makes
	 * no calls.
	 */
	public static void setAppLikeStatus(final Context context, final String[] arPackageNames, final boolean bIsLiked)
	{
		final ServiceAPI sapi = new ServiceAPIImpl(context);

		for (int i = 0; i < arPackageNames.length; i++)
		{
			sapi.updateAppMetadata(arPackageNames[i], 1, 1, bIsLiked, null);
		}
	}

	private void onAppInfoFetchResponse(final BaseRemoteResponseMsg msgResponse)
	{
		// The cast assumes that cache slot 0 always holds an AppInfoResponseMsg.
		AppInfoResponseMsg msg = (AppInfoResponseMsg)msgResponse;
		final AppInfoMsgElement appInfo = msg.getAppInfo();
		final AppMsgElement app = appInfo.getApp();

		// The fields are written on the calling thread and only the view work is posted. The app
		// name is not refreshed from the response; it keeps the invocation value.
		mstrAppDescription = app.getDescription();
		mstrAppPrice = app.getPrice();
		mstrAppUrlDownload = app.getUrlDownload();
		mstrAppUrlIcon = app.getUrlIcon();
		mstrAppUrlDownloadFallback = app.getUrlDownloadFallback();
		mnAppDownloadMode = app.getDownloadMode();
		mstrAppCategory = app.getCategory();
		mnAppRating = app.getRating();

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A placeholder of 0 is used here, whereas the first draw in
				// initCommonUIComponents uses app_no_image.
				setAppNameAndIcon(0);
				setMoreAppData();
				mpsvPanorama.setState(TiBaseDataPaneStateView.STATE_DISPLAY_DATA);
			}
		});
	}

	/**
	 * Logs the request status only when a response object exists, then moves the pane to the error
	 * state.
	 */
	private void onAppInfoFetchError(final BaseRemoteResponseMsg msgResponse)
	{
		final AppInfoResponseMsg airm = (AppInfoResponseMsg)msgResponse;

		if (null != airm)
		{
			TiLog.p(	LOG_BITMASK,
						TiLog.D,
						MODULE_NAME,
						"onAppInfoFetchError(): nRequestStatus=%d",
						airm.getRequestStatus());
		}

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mpsvPanorama.setState(TiBaseDataPaneStateView.STATE_COMM_ERROR);
			}
		});
	}

	public String getAppName()
	{
		return mstrAppName;
	}

	public String getAppIconUrl()
	{
		return mstrAppUrlIcon;
	}

	public String getAppDescription()
	{
		return mstrAppDescription;
	}

	public String getAppPrice()
	{
		return mstrAppPrice;
	}

	public String getAppUrlDownload()
	{
		return mstrAppUrlDownload;
	}

	public String getAppUrlDownloadFallback()
	{
		return mstrAppUrlDownloadFallback;
	}

	public int getAppDownloadMode()
	{
		return mnAppDownloadMode;
	}

	public boolean getIsLiked()
	{
		return mbIsLiked;
	}

	public boolean getIsAddictive()
	{
		return mbIsAddictive;
	}

	public boolean getIsHidden()
	{
		return mbIsHidden;
	}

	public AppsCart getAppsCart()
	{
		return mCart;
	}

	/**
	 * Any NameNotFoundException means the package is not installed, so the method returns false
	 * instead of throwing.
	 */
	public boolean isAppInstalled()
	{
		boolean installed = false;
		final PackageManager pm = getPackageManager();

		try
		{
			pm.getApplicationInfo(mstrAppPackageName, 0);
			installed = true;
		}
		catch (final PackageManager.NameNotFoundException e)
		{
		} // not installed

		return installed;
	}

	public void updateCartAppsCount()
	{
		// The count is refreshed in an AsyncTask rather than inline.
		final CartUpdateAppsCountAsyncTask task = new CartUpdateAppsCountAsyncTask(false);
		task.execute();
	}

	private void initCommonUIComponents()
	{
		Resources res = getResources();
		setAppNameAndIcon(R.drawable.app_no_image);
		setMoreAppData();

		// The hidden panel only applies to installed apps. For example, a bundle restoring
		// hidden=true for an app that is not installed still gets the tabs and the fetch.
		boolean hideApp = (mbIsInstalled && mbIsHidden);

		showAppHiddenPanel(res, hideApp);

		// A hidden app gets no tab adapter and no fetch, so the pane stays in the message state
		// that showAppHiddenPanel set.
		if (!hideApp)
		{
			FragmentManager fm = getSupportFragmentManager();
			ArrayMap<PanoramaTabInfo> amTabInfos = createTabInfos(res);
			PanoramaBaseAdapter pba = new PanoramaAppAdapter(fm);
			setPanoramAdapter(pba, amTabInfos);

			// mstrInitialTabId is selected only after the adapter is in place, because
			// setActiveTab works on the tabs created above.
			if (!TextUtils.isEmpty(mstrInitialTabId))
			{
				setActiveTab(mstrInitialTabId, false);
			}

			// load data if necessary
			mbShowTutorialIfNeeded = true;
			// Called again on the HIDE_APP path in onReceiveBroadcast, which rebuilds the adapter
			// and requests the info once more.
			getAppInfoResponse();
		}
	}

	private void showAppHiddenPanel(Resources res, boolean bIsHiddenApp)
	{
		View panelAppHidden = findViewById(R.id.panel_app_hidden);

		if (bIsHiddenApp)
		{
			String strAppName = res.getString(R.string.app_name);
			String strError = res.getString(R.string.error_hidden_app, strAppName);
			// Puts the pane into the message state with an empty message while the hidden panel shows its
			// own text.
			setErrorText("");
			
			// The explanation is shown in the hidden panel's own text view, built from the
			// app_name resource.
			TextView tvMsg = (TextView)findViewById(R.id.tv_hidden_msg);
			tvMsg.setText(strError);
			
			panelAppHidden.setVisibility(View.VISIBLE);
		}
		else
		{
			// GONE rather than INVISIBLE, so the panel takes no space when the app is visible.
			panelAppHidden.setVisibility(View.GONE);
		}		
	}

	/**
	 * Called from the first UI setup and from the error panel's retry. A cached response is
	 * handled at once; a null result changes nothing here.
	 */
	public void getAppInfoResponse()
	{
		final AppInfoResponseMsg msgResponse =
												(AppInfoResponseMsg)mResponseCache.getResponse(0);

		if (null != msgResponse)
		{
			onAppInfoFetchResponse(msgResponse);
		}
	}

	private ArrayMap<PanoramaTabInfo> createTabInfos(final Resources res)
	{
		// Every tab gets a null description.
		final String strDescription = null;
		// TAB_KEYS sets the tab count, and HEADERS_RES_IDS is read with the same index, so it must
		// be at least as long.
		final int nItemCount = PanoramaAppAdapter.TAB_KEYS.length;
		final ArrayMap<PanoramaTabInfo> amTabInfos = new ArrayMap<PanoramaTabInfo>(nItemCount);

		for (int i = 0; i < nItemCount; i++)
		{
			final String strKey = PanoramaAppAdapter.TAB_KEYS[i];
			final String strHeader = res.getString(PanoramaAppAdapter.HEADERS_RES_IDS[i]);
			final PanoramaTabInfo ti = new PanoramaTabInfo(strKey, strHeader, strDescription);

			amTabInfos.add(ti);
		}

		return amTabInfos;
	}

	/**
	 * Both overloads set the message before changing the state, so the message view already has
	 * its text when it appears.
	 */
	protected void setErrorText(final int nErrorTextResId)
	{
		mpsvPanorama.setMessage(nErrorTextResId);
		mpsvPanorama.setState(TiBaseDataPaneStateView.STATE_MESSAGE);
	}

	protected void setErrorText(final String strErrorText)
	{
		mpsvPanorama.setMessage(strErrorText);
		mpsvPanorama.setState(TiBaseDataPaneStateView.STATE_MESSAGE);
	}

	protected void setAppNameAndIcon(final int resPlaceHolder)
	{
		// app name
		final TextView tvAppName = (TextView)findViewById(R.id.label_app_name);
		// setSelected(true) is what lets a marquee-style TextView scroll a long name.
		tvAppName.setText(mstrAppName);
		tvAppName.setSelected(true);

		// app icon
		int nColor;
		final View vgUserIcon = findViewById(R.id.panel_app_icon);
		// A ViewStub disappears from the hierarchy once it is inflated, so this lookup finds it
		// only on the first call. Later redraws skip the inflate, and the overlay is added just
		// once.
		ViewStub stub = (ViewStub)vgUserIcon.findViewById(R.id.stub_rnd_overlay);
		final boolean bInflateOverlay = (null != stub);

		if (bInflateOverlay)
		{
			stub.setLayoutResource(R.layout.nui_include_rnd_img_overlay);
			stub.inflate();
		}

		Resources res = getResources();

		if (null != res)
		{
			nColor = res.getColor(R.color.orange_background);
			final RemoteImageView riv = (RemoteImageView)findViewById(R.id.img_app_icon);
			riv.setBackgroundColor(nColor);
			// The placeholder is the caller's resource id, and the icon URL is the current field
			// value, which a response may have replaced.
			riv.setImageUrl(resPlaceHolder, this.mstrAppUrlIcon, "app_");
		}
	}

	protected void setMoreAppData()
	{
		// app price
		final boolean bIsPaid = App.getIsPaid(mstrAppPrice);

		// app category
		final TextView tvLabelAppCategory = (TextView)findViewById(R.id.label_app_category);

		// Categories that are empty or contain "Unknown" are hidden with INVISIBLE, which keeps
		// the layout space.
		if (!TextUtils.isEmpty(mstrAppCategory) && !mstrAppCategory.contains("Unknown"))
		{
			tvLabelAppCategory.setText(mstrAppCategory);
			tvLabelAppCategory.setVisibility(View.VISIBLE);
		}
		else
		{
			tvLabelAppCategory.setVisibility(View.INVISIBLE);
		}

		// app favorite badge
		updateAppFavoriteBadge();

		// download button
		final TextView btnDownload = (TextView)findViewById(R.id.btn_download);

		if (!mbIsInstalled)
		{
			// Paid apps show their price string on the button, and free ones show word_free.
			// App.getIsPaid decides which applies from the price text.
			if (bIsPaid)
			{
				btnDownload.setText(mstrAppPrice);
			}
			else
			{
				btnDownload.setText(R.string.word_free);
			}

			btnDownload.setOnClickListener(mOnClickListener);
			btnDownload.setVisibility(View.VISIBLE);
		}
		else
		{
			btnDownload.setVisibility(View.INVISIBLE);
			initLikeUnlikeButton();
		}

		// app rating
		final RatingBar rb = (RatingBar)findViewById(R.id.rating_app);

		// Only positive ratings are shown. For example, 0.0 from missing arguments hides the bar,
		// and 3.5 shows three and a half stars.
		if (mnAppRating > 0)
		{
			rb.setRating(mnAppRating);
			rb.setVisibility(View.VISIBLE);
		}
		else
		{
			rb.setVisibility(View.INVISIBLE);
		}
	}

	public void updateAppFavoriteBadge()
	{
		final View panelTop = findViewById(R.id.panel_top);
		final ImageView imgBadgeTopRight = (ImageView)panelTop.findViewById(R.id.img_badge_top_right);

		// Liked takes precedence: an app that is both liked and addictive shows only the like
		// badge.
		if (mbIsLiked)
		{
			imgBadgeTopRight.setImageResource(R.drawable.a4_action_like);
			imgBadgeTopRight.setVisibility(View.VISIBLE);
		}
		else if (mbIsAddictive)
		{
			imgBadgeTopRight.setImageResource(R.drawable.a4_action_addict);
			imgBadgeTopRight.setVisibility(View.VISIBLE);
		}
		else
		{
			imgBadgeTopRight.setVisibility(View.GONE);
		}
	}

	private void installApp()
	{
		// The stamp is taken before the install starts, so the time reported in onActivityResult
		// covers the whole install request.
		mMarketStartTime = System.currentTimeMillis();
		// The request value 900 is the same one that onActivityResult handles.
		final AppInstallerData aid =
										new AppInstallerData(	ApplicationActivity.this,
																900,
																mrunEnableUi,
																mrunDisableUi,
																mstrServerContext,
																mUserMe.getUserId(),
																mstrAppPackageName,
																mstrAppUrlDownload,
																mstrAppUrlDownloadFallback,
																mnAppDownloadMode,
																true);

		AppUtils.launchInstallAsync(aid);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
		case 900:
			// The page's sponsored installs return here too; only an install that installApp
			// stamped has a start to measure from.
			if (0 == mMarketStartTime)
			{
				break;
			}
			// Elapsed time in whole seconds, truncated. For example, a start at 10,000 ms and a
			// return at 75,500 ms gives 65 seconds.
			final long timeSpentInMarket = ((System.currentTimeMillis() - mMarketStartTime) / 1000L);
			AppUtils.sendReportMarketRequest(	ApplicationActivity.this,
												mUserMe.getUserId(),
												mstrAppPackageName,
												mstrServerContext,
												timeSpentInMarket);
			// Resetting the stamp means a second result without a new install reports nothing.
			mMarketStartTime = 0;

			break;

		}
	}

	public void setShowTutorialIfNeeded(final boolean bShowTutorialIfNeeded)
	{
		mbShowTutorialIfNeeded = bShowTutorialIfNeeded;
	}

	public boolean getShowTutorialIfNeeded()
	{
		return mbShowTutorialIfNeeded;
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState)
	{
		// Only the three flags are saved. The rest is rebuilt from the invocation arguments, the
		// database and the cache.
		super.onSaveInstanceState(outState);

		final Bundle bundleOut = outState;
		bundleOut.putBoolean(BUNDLE_KEY_IS_LIKED, mbIsLiked);
		bundleOut.putBoolean(BUNDLE_KEY_IS_ADDICTIVE, mbIsAddictive);
		bundleOut.putBoolean(BUNDLE_KEY_IS_HIDDEN, mbIsHidden);
	}

	public void onAddToCart(final String strServerContext, final String strPackageName)
	{
		final String strAppName = getAppName();
		final String strAppIconUrl = getAppIconUrl();
		final String strAppDescription = getAppDescription();
		final String strAppPrice = getAppPrice();
		final String strAppUrlDownload = getAppUrlDownload();
		final String strAppUrlDownloadFallback = getAppUrlDownloadFallback();
		final int nAppDownloadMode = getAppDownloadMode();
		final ServiceAPI sapi = new ServiceAPIImpl(this);
		// The server is told about the add before the cart changes locally.
		sapi.updateAppMetadata(	strPackageName,
								4,
								0,
								false,
								strServerContext);
		// Everything comes from the current fields, so an add made before the info response
		// arrives stores the invocation values and null for the download URLs and description.
		mCart.addApp(	strServerContext,
						strAppName,
						strPackageName,
						strAppDescription,
						strAppIconUrl,
						strAppPrice,
						strAppUrlDownload,
						strAppUrlDownloadFallback,
						nAppDownloadMode);
		updateCartAppsCount();
	}

	/**
	 * Static helper that opens the screenshot dialog from any BaseActivity. The two arrays are
	 * converted to lists and passed with the starting index.
	 */
	public static void showScreenshotsViewer(	final BaseActivity activity,
												final String[] arScreenshotThumbnails,
												final String[] arScreenshotFull,
												final int nItemIndex)
	{
		FragmentManager fm = activity.getSupportFragmentManager();
		ArrayList<String> marScreenshotThumbnails = TiArrays.asArrayList(arScreenshotThumbnails);
		ArrayList<String> marScreenshotFull = TiArrays.asArrayList(arScreenshotFull);
		String strDialogTag = "dlg_screenshots_viewer";
		ScreenshotsViewerDialog d =
									ScreenshotsViewerDialog.newInstance(marScreenshotThumbnails,
																		marScreenshotFull,
																		nItemIndex);
		d.showPopup(fm, strDialogTag);
	}

	/**
	 * Toggles the hidden flag and changes only the header: the icon alpha and the top-left badge.
	 * It does not save the flag or rebuild the tabs.
	 */
	public void hideApplication()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// toggle mbIsHidden
				mbIsHidden = !mbIsHidden;

				final View vgTop = findViewById(R.id.panel_top);
				RemoteImageView rivApp = (RemoteImageView)vgTop.findViewById(R.id.img_app_icon);
				rivApp.setImageUrl(0, mstrAppUrlIcon, "app_");
				// ImageView alpha runs from 0 to 255, so hidden apps are drawn at 96/255, about
				// 38% opacity.
				rivApp.setAlpha(mbIsHidden ? 96 : 255);

				ImageView imgBadgetTopRight = (ImageView)vgTop.findViewById(R.id.img_badge_top_left);

				if (mbIsHidden)
				{
					imgBadgetTopRight.setImageResource(R.drawable.user_icon_hidden);
					imgBadgetTopRight.setVisibility(View.VISIBLE);
				}
				else
				{
					imgBadgetTopRight.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void addBroadcastFilters(final IntentFilter filter)
	{
		// These two actions are the ones onReceiveBroadcast handles.
		filter.addAction("com.torvirix.apprec.LIKE_APP");
		filter.addAction("com.torvirix.apprec.HIDE_APP");
	}

	@Override
	public void onReceiveBroadcast(	final Context context,
									final Intent intent,
									final String strAction,
									final Bundle bundleExtras)
	{
		if ("com.torvirix.apprec.LIKE_APP".equals(strAction))
		{
			// The package and flag arrays are read as parallel arrays with the same index.
			final String[] arrPackages = bundleExtras.getStringArray("packages_names");
			final boolean[] arrUpdateFlag = bundleExtras.getBooleanArray("app_flag");

			for (int i = 0; i < arrPackages.length; i++)
			{
				final String strPackageName = arrPackages[i];
				final boolean bisLiked = arrUpdateFlag[i];

				// Stops at the first entry for this package, so a later duplicate in the same
				// broadcast is never applied.
				if (strPackageName.equals(mstrAppPackageName))
				{
					mbIsLiked = bisLiked;
					updateLikedApp();
					break;
				}
			}
		}
		else if ("com.torvirix.apprec.HIDE_APP".equals(strAction))
		{
			final String strPackageName = bundleExtras.getString("package_name");

			// A HIDE_APP broadcast for this package rebuilds the whole screen with the new flag,
			// unlike hideApplication, which changes only the header.
			if (strPackageName.equals(mstrAppPackageName))
			{
				final boolean bhideFlag = bundleExtras.getBoolean("hide_flag");
				mbIsHidden = bhideFlag;
				initCommonUIComponents();

				// initCommonUIComponents can leave the pane in the message state through showAppHiddenPanel,
				// so the visible case resets it to 2.
				if (!mbIsHidden)
				{
					mpsvPanorama.setState(TiBaseDataPaneStateView.STATE_DISPLAY_DATA);
				}
			}

		}
	}

	@Override
	public String getScreenNameForServerContext()
	{
		// Fixed screen identifier returned for every instance of this activity.
		return "ID_SCREEN_APP";
	}
}
