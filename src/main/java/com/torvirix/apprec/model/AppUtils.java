/*
 * Static helpers that prepare server app and peer lists for display and start app installs. The
 * list helpers flag or drop apps whose package is on the device, the formatters turn byte sizes
 * and download counts into short labels, and the layout helpers work out row capacity from screen
 * and dimension resources. An install goes through launchInstallAsync. An AsyncTask disables the
 * UI, then resolves a download URL off the main thread, optionally reporting the market event and
 * following one HTTP redirect. It then re-enables the UI and either opens a market intent or adds
 * a sponsored web fragment.
 */
package com.torvirix.apprec.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.WindowManager;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.fragments.SponsoredDownloadWebFragment;
import com.torvirix.apprec.glev.BaseGLEV;
import com.torvirix.apprec.msgs.elements.AppInfoMsgElement;
import com.torvirix.apprec.msgs.elements.AppMsgElement;
import com.torvirix.apprec.msgs.elements.CaptionedAppsOrPeersMsgElement;
import com.torvirix.apprec.msgs.elements.LegacyUserWrapperMsgElement;
import com.torvirix.apprec.msgs.elements.PeerInfoMsgElement;
import com.torvirix.apprec.msgs.elements.PeerMsgElement;
import com.torvirix.apprec.msgs.elements.UserAttributesMsgElement;
import com.torvirix.apprec.msgs.reqs.ReportMarketRequestMsg;
import com.torvirix.apprec.service.ServiceAPIImpl;
import com.torvirix.common.GenericController;
import com.torvirix.common.http.HttpGetHelper;
import com.torvirix.common.util.TypedItemContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class AppUtils {
	
	public static final int RELEVANCE_STRONG = 30;
	public static final int RELEVANCE_GOOD = 20;
	public static final int RELEVANCE_TAKE_A_CHANCE = 10;
	
	/**
	 * Prefix that getCanonicalMarketUrl substitutes for any web market address matched by
	 * REGEX_MARKET_URI. A result is kept only if it starts with this prefix.
	 */
	private static final String URI_NATIVE_MARKET_PREFIX = "market://";
	private static final String REGEX_MARKET_URI = "^http(s)?://((market\\.android\\.com)|(play\\.google\\.com/store/apps))/";
	
	private static final long ONE_KB_POWER = 10;
	/**
	 * ONE_KB is 1 << 10 = 1024, so each shift by ONE_KB_POWER in formatAppSize divides by 1024.
	 */
	private static final long ONE_KB = 1 << ONE_KB_POWER;
	/**
	 * Highest app count with its own indicator drawable; any larger count maps to the final slot
	 * at index MAX_CART_INDICATOR_N + 1.
	 */
	private static final int MAX_CART_INDICATOR_N = 6;
	private static final int ONE_THOUSAND = 1000;
	private static final int TEN_THOUSAND = ONE_THOUSAND * 10;
	private static final int HUNDRED_THOUSAND = TEN_THOUSAND * 10;
	private static final int ONE_MILLION = HUNDRED_THOUSAND * 10;
	private static final int TEN_MILLION = ONE_MILLION * 10;
	
	/**
     * Converts arbitrary PeerInfo objects to User objects,
     * discarding extraneous data.
     */
    public static ArrayList<LegacyUserWrapperMsgElement> convertPeerInfoMsgToUserMsg(ArrayList<PeerInfoMsgElement> arPeerInfoMsg) {
       // The size is used only as the initial capacity. Each peer becomes one wrapper carrying its
       // context string, kept in input order.
       int nPeerCount = arPeerInfoMsg.size();
       ArrayList<LegacyUserWrapperMsgElement> arUserMsgElements =
          new ArrayList<LegacyUserWrapperMsgElement>(nPeerCount);
       
       for (PeerInfoMsgElement pime : arPeerInfoMsg) {
          PeerMsgElement pme = pime.getPeer();
          String strContext = pime.getContext();
          LegacyUserWrapperMsgElement user = new LegacyUserWrapperMsgElement(pme, strContext);
          arUserMsgElements.add(user);
       }
       
       return arUserMsgElements;
    }
    
	public static void markLocallyInstalledApps(Context context, ArrayList<? extends AppInfoMsgElement> arApps) {
		// Queries the PackageManager once per app, and a NameNotFoundException means the package
		// is absent. Unlike the set-based overload, this one also writes false, so flags left over
		// from an earlier pass are reset. A null list does nothing.
		PackageManager pm = context.getPackageManager();
		if (arApps != null) {
			for (AppInfoMsgElement aime : arApps) {
				boolean bIsLocallyInstalled = false;
				AppMsgElement app = aime.getApp();
				try {
					pm.getPackageInfo(app.getPackageName(), 0);
					bIsLocallyInstalled = true;
				}
				catch (PackageManager.NameNotFoundException e) {
					bIsLocallyInstalled = false;
				}
				app.setIsLocallyInstalled(bIsLocallyInstalled);
			}
		}
	}
   
 /** Marks the apps whose package is in the given set as locally installed.
    Needs to be called for each app list, since app packages can be present
    in several lists. */
   public static void markLocallyInstalledApps(ArrayList<AppInfoMsgElement> arApps,
                                          HashSet<String> setLocalApps) {
      if (arApps != null) {
         Iterator<AppInfoMsgElement> iterator = arApps.iterator();
         while (iterator.hasNext()) {
            AppInfoMsgElement aime = iterator.next();
            AppMsgElement ame = aime.getApp();
            String strPackageName = ame.getPackageName();
            // Only ever sets true and never clears the flag, so a true value from an earlier pass
            // survives.
            if (setLocalApps.contains(strPackageName)) {
               ame.setIsLocallyInstalled(true);
            }
         }
      }
   }
   
   public static void filterOutLocallyInstalledApps(ArrayList<AppInfoMsgElement> arApps,
                                                   HashSet<String> setLocalApps) {
      if (arApps != null) {
         // The iterator is used so that matching apps can be removed during the walk without a
         // ConcurrentModificationException. Apps that survive are explicitly marked as not
         // installed.
         Iterator<AppInfoMsgElement> iterator = arApps.iterator();
         while (iterator.hasNext()) {
            AppInfoMsgElement aime = iterator.next();
            AppMsgElement ame = aime.getApp();
            String strPackageName = ame.getPackageName();
            if (setLocalApps.contains(strPackageName)) {
               iterator.remove();
            } else {
               ame.setIsLocallyInstalled(false);
            }
         }
      }
   }
	   
	public static String formatAppSize(long nAppSize, Context context) {
		long nSize = nAppSize;
		Resources res = context.getResources();
		int nLogKilobyte = 0;
		// Each shift divides by 1024 and truncates. For example, 5,000,000 bytes becomes 4882,
		// then 4, with nLogKilobyte at 2, so the result is "4" plus the upper-cased megabyte
		// suffix.
		while (nSize >= ONE_KB) {
			nSize >>= ONE_KB_POWER;
			nLogKilobyte++;
		}
		String strUnitSuffix;
		switch (nLogKilobyte) {
			case 0:
				strUnitSuffix = res.getString(R.string.technical_unit_bytes);
				break;
			case 1:
				strUnitSuffix = res.getString(R.string.technical_unit_kilobytes);
				break;
			case 2:
				strUnitSuffix = res.getString(R.string.technical_unit_megabytes);
				break;
			case 3:
				strUnitSuffix = res.getString(R.string.technical_unit_gigabytes);
				break;
			// Reached at 2^40 bytes or more, where the number is printed with no unit.
			default:
				strUnitSuffix = "";
				break;
		}
		return new StringBuilder(String.valueOf(nSize)).append(strUnitSuffix.toUpperCase()).toString();
	}
	
	/**
	 * Only the low bound of the range is used. For example, a low bound of 5,000,000 gives "5"
	 * plus MILLION plus "+", 500,000 gives "500" plus the thousand unit plus "+", and anything
	 * under 10,000 gives the fixed "0-10" thousand label.
	 */
	public static String formatDownloadsRangeString(int nDownloadsRangeLow, int nDownloadsRangeHigh, Context context) {
		Resources res = context.getResources();
		int nNumber;
		String strUnit;
		if (nDownloadsRangeLow >= ONE_MILLION) {
			nNumber = nDownloadsRangeLow / ONE_MILLION;
			strUnit = res.getString(R.string.technical_unit_million).toUpperCase();
		} else if (nDownloadsRangeLow >= TEN_THOUSAND) {
			nNumber = nDownloadsRangeLow / ONE_THOUSAND;
			strUnit = res.getString(R.string.technical_unit_thousand).toUpperCase();
		} else {
			return "0-10" + res.getString(R.string.technical_unit_thousand).toUpperCase();
		}
		return new StringBuilder(Integer.toString(nNumber)).append(strUnit).append("+").toString();
	}
	
    /**
     * Walks each permission group and its permissions, and returns the label of the first
     * permission whose name equals the code. Returns null if none matches. Only permissions listed
     * under some group are searched.
     */
    public static String convertPermissionCodeToPermissionString(String strPermissionCode, Context context) {
    	String strLabel = null;
        PackageManager pm = context.getPackageManager();
        List<PermissionGroupInfo> lstGroups = pm.getAllPermissionGroups(0);

        groups:
        for (PermissionGroupInfo pgi : lstGroups) {
           pgi.loadLabel(pm);
           List<PermissionInfo> lstPermissions;
           try {
              lstPermissions = pm.queryPermissionsByGroup(pgi.name, 0);
              for (PermissionInfo pi : lstPermissions) {
                  CharSequence csPermissionLabel = pi.loadLabel(pm);
                  if (pi.name.equals(strPermissionCode)) {
                     strLabel = csPermissionLabel.toString();
                     // The labelled break leaves both loops as soon as a match is found.
                     break groups;
                  }
               }
           } catch (Exception ex) {
              ex.printStackTrace();
              // An exception stops the whole search, not just the current group, so the method
              // returns null.
              break;
           }
        }
        
        return strLabel;
    }
    
    /**
     * Counts non-empty sections, not items: each element adds one for a non-empty app list and one
     * for a non-empty peer list. The result therefore lies between 0 and twice the list size.
     */
    public static int getAppsAndPeersCount(ArrayList<CaptionedAppsOrPeersMsgElement> arCaptionedAppsOrPeers) {
       int nAppsAndPeersCount = 0;
       for (CaptionedAppsOrPeersMsgElement caopme : arCaptionedAppsOrPeers) {
          ArrayList<AppInfoMsgElement> arApps = caopme.getApps();
          if (arApps != null && !arApps.isEmpty()) {
             nAppsAndPeersCount++;
          }
          ArrayList<PeerInfoMsgElement> arPeers = caopme.getPeers();
          if (arPeers != null && !arPeers.isEmpty()) {
             nAppsAndPeersCount++;
          }
       }
       return nAppsAndPeersCount;
    }
    
	public static String convertRangeToPercentString(int curValue, int minVal, int maxVal) {
		// For example, 50 with range 0..200 gives 50 / 200 * 100 = 25, so the result is "25%". The
		// int cast truncates toward zero.
		double result = (double) curValue / ((double) (maxVal-minVal)) * 100;
		String s = String.valueOf((int) result);
		s += "%";
		return s;
	}
	
	public static UserAttributesMsgElement convertUserParcelableToUserMsgElement(UserParcelable up) {
      String strUserId = up.getUserId();
      String strNickname = up.getNickname();
      String strUrlAvatar = up.getUrlAvatar();
      boolean bIsFacebookUser = up.getIsFacebookUser();
	   UserAttributesMsgElement ume =
	      new UserAttributesMsgElement(strUserId, strNickname, strUrlAvatar, bIsFacebookUser, 0);
	   return ume;
	}
	   
	public static PeerMsgElement convertUserParcelableToPeerMsgElement(UserParcelable up) {
       String strUserId = up.getUserId();
       String strNickname = up.getNickname();
       String strUrlAvatar = up.getUrlAvatar();
       boolean bIsFacebookUser = up.getIsFacebookUser();
       PeerMsgElement pme =
          new PeerMsgElement(strUserId, strNickname, strUrlAvatar, bIsFacebookUser, 0, false, null);
       return pme;
	}
			
	public static int getItemCountInRow(Context context, int nPaddingLeftResId, int nPaddingRightResId,
			int nItemWidthResId, int nSpacingResId) {
		int nItemCount;
		Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		float nDisplayWidth = dm.widthPixels;
		float nPaddingLeft = res.getDimension(nPaddingLeftResId);
		float nPaddingRight = res.getDimension(nPaddingRightResId);
		float nItemWidth = res.getDimension(nItemWidthResId);
		// A spacing resource id of 0 means the items have no gap between them.
		float nSpacing = nSpacingResId != 0 ? res.getDimension(nSpacingResId) : 0;
		// Adding one spacing to the numerator reflects that n items need only n - 1 gaps. For
		// example, width 720, padding 16 + 16, item 100 and spacing 10 give floor(698 / 110) = 6.
		nItemCount = (int) FloatMath.floor((nDisplayWidth - nPaddingLeft - nPaddingRight + nSpacing) / (nItemWidth + nSpacing));
		return nItemCount;
	}
		
   public static int calculateSansPadding(Context context, int paddingRes) {
      Resources res = context.getResources();
      WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
      
      // The padding is subtracted from both edges of the default display width.
      int nPadding = res.getDimensionPixelOffset(paddingRes);
      int nwidth = wm.getDefaultDisplay().getWidth();
      return (nwidth - nPadding * 2);
   }
   
   /**
    * Runs the install flow in three steps. The disable-UI callback runs before the background
    * work, the URL is resolved in doInBackground because it may block on network calls, and the
    * enable-UI callback and launch run afterwards on the main thread.
    */
   private static class InstallAsyncTask extends AsyncTask<Void, Void, String> {
      private AppInstallerData mAppInstallerData;
      
      public InstallAsyncTask(AppInstallerData aid) {
         mAppInstallerData = aid;
      }
      
      @Override
      protected void onPreExecute() {
         super.onPreExecute();
         AppInstallerRunnable air = mAppInstallerData.getDisableUiRunnable();
         if (air != null) {
            air.runWithClosure(mAppInstallerData);
         }
      }
      
      @Override
      protected String doInBackground(Void... params) {
         return getInstallAppUrl(mAppInstallerData);
      }
      
      @Override
      protected void onPostExecute(String strActualUrlDownload) {
         super.onPostExecute(strActualUrlDownload);
         
         AppInstallerRunnable air = mAppInstallerData.getEnableUiRunnable();
         if (air != null) {
            air.runWithClosure(mAppInstallerData);
         }
         
         BaseActivity activity = mAppInstallerData.getActivity();
         int nActivityRequestCode = mAppInstallerData.getActivityRequestCode();
         
         if (mAppInstallerData.getDownloadMode() == 2) {
            if (strActualUrlDownload.startsWith("market://")) {
               SponsoredDownloadWebFragment.installApp(activity, strActualUrlDownload);
            } else {
               FragmentManager fm = activity.getSupportFragmentManager();
               Fragment fragment = SponsoredDownloadWebFragment.newInstance("ID_DOWNLOAD_SPONSORED", strActualUrlDownload,
               		mAppInstallerData.getServerContext(),
               		mAppInstallerData.getAppPackageName());
               FragmentTransaction transaction = fm.beginTransaction();
               // The fragment is tagged with the class simple name, which is the tag
               // removeSponsoredDownloadFragment looks up.
               transaction.add(
            		   R.id.panel_top_content, fragment, SponsoredDownloadWebFragment.class.getSimpleName());
               // State loss is allowed because this callback can arrive after the activity has
               // saved its state.
               transaction.commitAllowingStateLoss();
            }
         } else {
            launchSanitizedMarketUri(activity, strActualUrlDownload, nActivityRequestCode);
         }
      }
   }
   
   /**
    * AsyncTask.execute must be called on the main thread.
    */
   public static void launchInstallAsync(AppInstallerData aid) {
      InstallAsyncTask iat = new InstallAsyncTask(aid);
      iat.execute();
   }
	
   public static void removeSponsoredDownloadFragment(BaseActivity activity) {
      FragmentManager fm = activity.getSupportFragmentManager();
      // Finds the fragment by the same tag that InstallAsyncTask adds it under; does nothing if
      // none is attached.
      Fragment fragment = fm.findFragmentByTag(SponsoredDownloadWebFragment.class.getSimpleName());
      if (fragment != null) {
         FragmentTransaction transaction = fm.beginTransaction();
         transaction.remove(fragment);
         transaction.commitAllowingStateLoss();
      }
   }
   
	/**
	 * Runs on the background thread. It optionally reports the market event (a metadata update
	 * plus a report request with start time -1), then canonicalizes the download URL. If the URL
	 * is not a market URL, mode 1 follows one redirect and the other modes return the raw URL.
	 */
	private static String getInstallAppUrl(AppInstallerData aid) {
      BaseActivity activity = aid.getActivity();
	   Context context = activity;
	   String strUserId = aid.getUserId();
		String strAppPackageName = aid.getAppPackageName();
		String strServerContext = aid.getServerContext();
		int nDownloadMode = aid.getDownloadMode();
		String strAppUrlDownload = aid.getAppUrlDownload();
		String strAppUrlDownloadFallback = aid.getAppUrlDownloadFallback();
		
      if (aid.getShouldReportMarketEvent()) {
         ServiceAPIImpl saclient = new ServiceAPIImpl(context);
         saclient.updateAppMetadata(strAppPackageName,
               4, 1, false, strServerContext);
         sendReportMarketRequest(activity, strUserId, strAppPackageName, strServerContext, -1);
      }
      
      if (TextUtils.isEmpty(strAppUrlDownload)) {
         Resources res = context.getResources();
			// An empty download URL is replaced by a string resource formatted with the package
			// name.
			strAppUrlDownload = res.getString(R.string.technical_market_query_package_device, strAppPackageName);
		}
      
		Pattern patternMarketUri = getMarketUriPattern();
      String strActualUrlDownload = getCanonicalMarketUrl(patternMarketUri, strAppUrlDownload);
      if (TextUtils.isEmpty(strActualUrlDownload)) {
         switch (nDownloadMode) {
            case 1:
               strActualUrlDownload =
                  getUriByFollowingRedirectBlocking(strAppUrlDownload, strAppUrlDownloadFallback,
                        patternMarketUri);
               break;
            default:
               strActualUrlDownload = strAppUrlDownload;
               break;
         }
      }
      return strActualUrlDownload;
	}
	
	private static String getUriByFollowingRedirectBlocking(String strAppUrlDownload, String strAppUrlDownloadFallback,
			Pattern patternMarketUri) {
		String strRedirectUrl = null;
		final HttpResponse response =
				HttpGetHelper.getBlocking("", strAppUrlDownload, 5000, 1, false);
		if (response != null) {
			int nStatusCode = response.getStatusLine().getStatusCode();
			if (nStatusCode == 301 || nStatusCode == 302) {
				final Header header = response.getLastHeader("Location");
				strRedirectUrl = header.getValue();
			}
		}
		
		// The redirect target must itself canonicalize to a market URL. Otherwise the fallback is
		// returned, which may be null.
		strRedirectUrl = getCanonicalMarketUrl(patternMarketUri, strRedirectUrl);
		
		if (strRedirectUrl == null)
			strRedirectUrl = strAppUrlDownloadFallback;
		return strRedirectUrl;
	}
	
	public static void launchSanitizedMarketUri(Activity activity, String strAppUrlDownload, int nActivityRequestCode) {
		// A null or empty URL launches nothing.
		if (!TextUtils.isEmpty(strAppUrlDownload)) {
			Uri uriMarket = Uri.parse(strAppUrlDownload);
			Intent intentView = new Intent(
					Intent.ACTION_VIEW, uriMarket);
			intentView.addFlags(
					Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			try {
				activity.startActivityForResult(intentView, nActivityRequestCode);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public static Pattern getMarketUriPattern() {
		// Compiles a new Pattern on each call; callers pass it on to getCanonicalMarketUrl.
		Pattern patternMarketUri = Pattern.compile(REGEX_MARKET_URI);
		return patternMarketUri;
	}
		
	public static String getCanonicalMarketUrl(Pattern patternMarketUri, String strUrl) {
		String strUrlCanonical = null;
		if (!TextUtils.isEmpty(strUrl)) {
			strUrlCanonical = patternMarketUri.matcher(strUrl).replaceFirst(URI_NATIVE_MARKET_PREFIX);
			if (!strUrlCanonical.startsWith(URI_NATIVE_MARKET_PREFIX))
				strUrlCanonical = null;
		}
		return strUrlCanonical;
	}

	public static void sendReportMarketRequest(BaseActivity activity, String strUserId,
	                                           String strAppPackageName, String strServerContext, long nMarketStartTime) {
		final Context context = activity;
		ReportMarketRequestMsg request = new ReportMarketRequestMsg(strUserId, strAppPackageName,
				strServerContext, nMarketStartTime);
		// Sends the request through GenericController with the shared empty response handler, so
		// the reply is ignored.
		GenericController.fetch(context, activity, null, request, BaseActivity.sEmptyOnFetchResponse);
	}
	
	public static void addListviewType(ArrayList<TypedItemContainer> arrTypedGLEV,
			HashMap<Integer, Integer> hmTypeMapping, BaseGLEV baseGLEV) {
		// The first time a type is seen, it gets the map's current size as a dense id, and later
		// sightings reuse that id. For example, types 7, 3, 7 get ids 0, 1, 0.
		Integer value = hmTypeMapping.size();
		Integer key = baseGLEV.getType();
		Integer legacyKey = hmTypeMapping.get(key);
		TypedItemContainer tic = null;
		if (legacyKey == null) {
			hmTypeMapping.put(key, value);
			tic = new TypedItemContainer(value, baseGLEV);
		} else {
			tic = new TypedItemContainer(legacyKey, baseGLEV);
		}
		arrTypedGLEV.add(tic);
	}
	
	public static int getCartIndicatorSmallResId(int nAppsCount) {
		int[] sarIndicatorResIds = {
				0, 
				R.drawable.message_tag_1_gray, 
				R.drawable.message_tag_2_gray,
				R.drawable.message_tag_3_gray,
				R.drawable.message_tag_4_gray,
				R.drawable.message_tag_5_gray,
				R.drawable.message_tag_6_gray,
				R.drawable.message_tag_6plus_gray
		};
		// A count of 0 selects the 0 entry, meaning no drawable. Counts 1 to 6 pick their own tag
		// and anything above 6 picks index 7. A negative count throws
		// ArrayIndexOutOfBoundsException.
		int nIndex = nAppsCount > MAX_CART_INDICATOR_N ? MAX_CART_INDICATOR_N + 1 : nAppsCount;
		return sarIndicatorResIds[nIndex];
	}
}
