package com.torvirix.apprec.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.msgs.elements.IntentUrlMsgElement;
import com.torvirix.apprec.msgs.elements.TypeKeyValueMsgElement;
import com.torvirix.apprec.msgs.reqs.ReportWebClickRequestMsg;
import com.torvirix.apprec.msgs.reqs.UploadScreenshotRequestMsg;
import com.torvirix.apprec.view.GenericDataPaneStateView;
import com.torvirix.common.GenericController;
import com.torvirix.common.TiBaseDialog;
import com.torvirix.common.http.Base64;
import com.torvirix.common.util.SafeWebView;
import com.torvirix.common.util.TiLog;
import com.torvirix.common.util.TiWebViewClient;
import com.torvirix.common.view.TiBaseDataPaneStateView;
import com.torvirix.common.view.TiBaseWebChromeClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ACRA;
import org.json.JSONObject;

// PURPOSE:
//
//     Provides the ability for links in web pages to invoke native Android Activity Intents, dialogs
// and RPCs, by intercepting "torvirix://" URLs whose parameters describe the desired action.
//

public class NativeBridgeWebViewClient extends TiWebViewClient {
  public static interface OnInterceptedClickListener {
    public void onInterceptedLinkClicked();
  }

  /**
   * Request code that startActivityForResult receives for every Activity launched from a page
   * link.
   */
  private static final int REQUEST_CODE_WEB = 1138;
  private static final String MODULE_NAME = "NativeBridgeWebViewClient";
  private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
  /**
   * Reference page width in pixels; when forced scaling is on, onPageStarted sets the initial zoom
   * to the device width as a percentage of this.
   */
  private static final int DEFAULT_PAGE_WIDTH = 720;
  private static final long DEFAULT_LOAD_URL_TIMEOUT = 20000;  // 20 seconds
  private static final String URL_INTERNAL_INTERCEPT = "torvirix://";
  private static final String ACTION_ON_CLICK = "onClick";
  private static final String QUERY_PARAMS = "params";
  private static final char CHAR_FULL_STOP = '.';
  /**
   * Appended to the app's own package name to form the only prefix an RPC class name may have.
   */
  private static final String PACKAGE_SUFFIX_SERVER = ".server.";

  private String mstrUserId;
  /**
   * Held weakly so the client does not keep the Activity alive; callers of get() must expect null
   * once it is gone.
   */
  private WeakReference<Activity> mActivity;
  private SafeWebView mWebView;
  private GenericDataPaneStateView mpsvWeb;
  /**
   * Set in onPageStarted and read only to log the elapsed seconds in onCheckForTimeout.
   */
  private long mnTimeLoadingStarted;
  private boolean mbForcePageScaling;
  private boolean mbShowPageOnLoadStart;
  private boolean mbSendScreenshot;
  private OnInterceptedClickListener mOnInterceptedClickListener;

  /**
   * One shared instance, which every onPageStarted posts again with the load timeout.
   */
  private Runnable mWaitTimeout = new Runnable() {
    @Override
    public void run() {
      onCheckForTimeout();
    }
  };


  public NativeBridgeWebViewClient(Activity activity, String strUserId, SafeWebView webView,
      GenericDataPaneStateView psvWeb) {
    mActivity = new WeakReference<Activity>(activity);
    mstrUserId = strUserId;
    mWebView = webView;
    mpsvWeb = psvWeb;
    mbShowPageOnLoadStart = false;  // Default to not showing Web content while it loads
  }


  public void setForcePageScaling(boolean bForcePageScaling) {
    mbForcePageScaling = bForcePageScaling;
  }


  public void setShowPageOnLoadStart(boolean bShowOnStart) {
    mbShowPageOnLoadStart = bShowOnStart;
  }


  public void setSendScreenshot(boolean bSendScreenshot) {
    mbSendScreenshot = bSendScreenshot;

    // To be able to take screenshots of the web view, we have to enable drawing caching
    if (mbSendScreenshot) {
      mWebView.setDrawingCacheEnabled(true);
    }
  }


  public void setOnIntereceptedClickListener(OnInterceptedClickListener listener) {
    mOnInterceptedClickListener = listener;
  }


  @Override
  public void onPageStarted(WebView view, final String strUrl, Bitmap favicon) {
    super.onPageStarted(view, strUrl, favicon);

    // Without this flag the pane keeps its current state until onPageFinished changes LOADING to
    // DISPLAY_DATA.
    if (mbShowPageOnLoadStart) {
      mpsvWeb.setState(TiBaseDataPaneStateView.STATE_DISPLAY_DATA);
    }

    mnTimeLoadingStarted = SystemClock.elapsedRealtime();

    // Post a delayed message to the main thread (timeout period), to check to see if we're still
    // loading by then.
    Looper looperMain = Looper.getMainLooper();
    Handler handler = new Handler(looperMain);
    // Earlier posts are not removed, so a check from a previous page start can still run. It
    // measures time from the latest start, but acts on the pane's current state.
    handler.postDelayed(mWaitTimeout, DEFAULT_LOAD_URL_TIMEOUT);

    if (mbForcePageScaling) {
      DisplayMetrics metrics = new DisplayMetrics();
      mActivity.get().getWindowManager().getDefaultDisplay().getMetrics(metrics);
  
      // Determine the page's initial scale level, so we can display the content full-screen.
      int nWidth = metrics.widthPixels;
      if (nWidth != DEFAULT_PAGE_WIDTH) {
        // Example: a 1080-pixel-wide display gives 100.0 * 1080 / 720 = 150, so the page opens at
        // 150%. A 720-pixel display keeps the WebView's default scale.
        view.setInitialScale((int) (100.0 * nWidth / DEFAULT_PAGE_WIDTH));
      }
    }
  }


  @Override
  public void onPageFinished(final WebView view, String strUrl) {
    super.onPageFinished(view, strUrl);

    // Display the page data, now that it's finished loading
    if (mpsvWeb.getState() == TiBaseDataPaneStateView.STATE_LOADING) {
      mpsvWeb.setState(TiBaseDataPaneStateView.STATE_DISPLAY_DATA);
    }

    // If requested, send a screen shot of the currently displayed Web page.

    if (mbSendScreenshot) {
      // Use a delayed post, so the screen shot is taken a little after the page finished loading.
      Runnable runnableUpload = new Runnable() {
        @Override
        public void run() {
          // The cache is read when the runnable runs, two seconds after load, so the bitmap shows
          // the page as drawn then; setSendScreenshot(true) enabled the cache.
          Bitmap bmp = view.getDrawingCache();
          Activity activity = mActivity.get();
          if (activity != null) {
            SessionManager sm = (SessionManager)
              MemoryDatabase.getItemInstance(MemoryDatabase.ID_SESSION_MANAGER, SessionManager.class);
            String strInstallationId = sm.getInstallationId();
            final UploadScreenshotRequestMsg msgRequest =
              new UploadScreenshotRequestMsg(mstrUserId, strInstallationId, bmp);
            // One retry; the empty response callback means the upload's result is ignored.
            msgRequest.setRetryCount(1);
            GenericController.fetch(activity, null, null, msgRequest, BaseActivity.sEmptyOnFetchResponse);
          }
        }
      };
      view.postDelayed(runnableUpload, 2000);
    }
  }


  @Override
  public void onReceivedError(WebView view, int nErrorCode, String strDescription, String strFailingUrl) {
    super.onReceivedError(view, nErrorCode, strDescription, strFailingUrl);

    // Show the web page error state only if it is relevant to the current URL
    if (TextUtils.equals(strFailingUrl, view.getUrl())) {
      mpsvWeb.setState(TiBaseDataPaneStateView.STATE_COMM_ERROR);
    }
  }


  @Override
  public boolean shouldOverrideUrlLoading(WebView wv, String strUrl) {
    // The super class implementation's return value is ignored.
    boolean bUrlWasIntercepted = false;
    super.shouldOverrideUrlLoading(wv, strUrl);

    if (strUrl.startsWith(URL_INTERNAL_INTERCEPT)) {
      TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
        "shouldOverrideUrlLoading(): About to intercept URL, strUrl='%s'", strUrl);

      bUrlWasIntercepted = true;
      // Any failure while decoding or dispatching is reported silently to ACRA, so a malformed
      // link cannot crash the page.
      try {
        // Tell anyone who cares that we just got an intercepted URI
        if (mOnInterceptedClickListener != null) {
          mOnInterceptedClickListener.onInterceptedLinkClicked();
        }
        IntentUrlMsgElement iume = getIntentUrlForInterceptedLink(strUrl);
        if (iume != null) {
          handleActionOnClick(iume);
        }
      } catch (Exception ex) {
        ACRA.getErrorReporter().handleSilentException(ex);
      }
    }

    return bUrlWasIntercepted;
  }


  /**
   * Lets callers switch the pane to showing content without waiting for onPageFinished.
   */
  public void displayData() {
    mpsvWeb.setState(TiBaseDataPaneStateView.STATE_DISPLAY_DATA);
  }


  public void onCheckForTimeout() {
    long nDuration = SystemClock.elapsedRealtime() - mnTimeLoadingStarted;
    int nStatePrev = mpsvWeb.getState();
    TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
      "onCheckForTimeout(): ENTER - nStatePrev=%s nDuration=%dsec",
      mpsvWeb.getStateAsString(nStatePrev), nDuration/1000);

    // If we're still trying to load content, then assume the connection has timed out.
    if (nStatePrev == 1) {
      TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME,
        "onCheckForTimeout(): Detected TIMEOUT! - nStatePrev=%s", mpsvWeb.getStateAsString(nStatePrev));
      // Loading is stopped before the error state is shown, so a late onPageFinished cannot switch
      // the pane back from error.
      mWebView.stopLoading();
      mpsvWeb.setState(TiBaseDataPaneStateView.STATE_COMM_ERROR);
    }
  }


  /**
   * Splits the raw encoded query on '&' and each pair at its first '=', so values stay
   * percent-encoded. Pairs with no '=' or an empty key are skipped, and a repeated key keeps its
   * last value. The URL must have a query, because getEncodedQuery returns null without one.
   */
  private static HashMap<String, String> getInterceptedUrlParameters(Uri uri) {
    HashMap<String, String> mapParameters = new HashMap<String, String>();
    String[] arParams = uri.getEncodedQuery().split("&");
    for (String str : arParams) {
      int nIndexEquals = str.indexOf('=');
      if (nIndexEquals > 0) {
        String strKey = str.substring(0, nIndexEquals);
        String strValue = str.substring(nIndexEquals + 1);
        mapParameters.put(strKey, strValue);
      }
    }
    return mapParameters;
  }


  /**
   * Turns each typed argument into a Bundle extra. Type codes 0 to 4 map to String, int, long,
   * double and boolean, or to their arrays when the array flag is set. Unknown codes add nothing,
   * and the value must already have the matching Java type or the cast throws.
   */
  private static Bundle getExtrasBundle(IntentUrlMsgElement iume) {
    Bundle bundle = new Bundle();

    ArrayList<TypeKeyValueMsgElement> arExtras = iume.getArguments();
    if (arExtras != null) {
      for (TypeKeyValueMsgElement tnvme : arExtras) {
        int nType = tnvme.getType();
        String strName = tnvme.getKey();
        Object objValue = tnvme.getValue();
        boolean bIsArray = tnvme.getIsArray();
        switch (nType) {
          case 0:
            if (!bIsArray) {
              bundle.putString(strName, (String)objValue);
            } else {
              bundle.putStringArray(strName, (String[])objValue);
            }
            break;
          case 1:
            if (!bIsArray) {
              bundle.putInt(strName, (Integer)objValue);
            } else {
              bundle.putIntArray(strName, (int[])objValue);
            }
            break;
          case 2:
            if (!bIsArray) {
              bundle.putLong(strName, (Long)objValue);
            } else {
              bundle.putLongArray(strName, (long[])objValue);
            }
            break;
          case 3:
            if (!bIsArray) {
              bundle.putDouble(strName, (Double)objValue);
            } else {
              bundle.putDoubleArray(strName, (double[])objValue);
            }
            break;
          case 4:
            if (!bIsArray) {
              bundle.putBoolean(strName, (Boolean)objValue);
            } else {
              bundle.putBooleanArray(strName, (boolean[])objValue);
            }
            break;
        }
      }
    }

    return bundle;
  }


  private static final int INDEX_ARGUMENT_ACTIVITY = 0;
  private static final int INDEX_ARGUMENT_CONTEXT = 1;


  /**
   * Builds the parameter types and values for a reflective call. Slot 0 is always the Activity,
   * declared as BaseActivity, and each page argument follows in order. Type codes map as in
   * getExtrasBundle but to primitive classes, so the target method must take int rather than
   * Integer.
   */
  private static Pair<Class<?>[], Object[]> getArgumentTypesAndValues(Activity activity, IntentUrlMsgElement iume) {
    Pair<Class<?>[], Object[]> pair = null;

    Class<?>[] arClasses = null;
    Object[] arValues = null;

    ArrayList<TypeKeyValueMsgElement> arArguments = iume.getArguments();
    if (arArguments != null) {
      // Account for the fact that the first argument is always the BaseActivity which contains the web view
      int nItemCount = arArguments.size() + 1;
      arClasses = new Class<?>[nItemCount];
      arValues = new Object[nItemCount];

      // Example: two page arguments give arrays of length 3; i runs 1..2 and reads list entries
      // 0..1.
      for (int i = INDEX_ARGUMENT_CONTEXT; (i < nItemCount); i++) {
        TypeKeyValueMsgElement tnvme = arArguments.get(i - 1);
        int nType = tnvme.getType();
        Object objValue = tnvme.getValue();
        boolean bIsArray = tnvme.getIsArray();

        switch (nType) {
          case 0:
            if (!bIsArray) {
              arClasses[i] = String.class;
            } else {
              arClasses[i] = String[].class;
            }
            break;
          case 1:
            if (!bIsArray) {
              arClasses[i] = int.class;
            } else {
              arClasses[i] = int[].class;
            }
            break;
          case 2:
            if (!bIsArray) {
              arClasses[i] = long.class;
            } else {
              arClasses[i] = long[].class;
            }
            break;
          case 3:
            if (!bIsArray) {
              arClasses[i] = double.class;
            } else {
              arClasses[i] = double[].class;
            }
            break;
          case 4:
            if (!bIsArray) {
              arClasses[i] = boolean.class;
            } else {
              arClasses[i] = boolean[].class;
            }
            break;
        }
        arValues[i] = objValue;
      }
    } else {
      arClasses = new Class<?>[1];
      arValues = new Object[1];
    }

    // Always include the BaseActivity as the first parameter for all reflective method calls:
    arClasses[INDEX_ARGUMENT_ACTIVITY] = BaseActivity.class;
    arValues[INDEX_ARGUMENT_ACTIVITY] = activity;

    // Don't return non-null arrays, unless both are non-null:
    if ((arClasses != null) && (arValues != null)) {
      pair = new Pair<Class<?>[], Object[]>(arClasses, arValues);
    }
    return pair;
  }


  /**
   * Dispatches on the decoded type string "activity", "dialog" or "rpc". Other types are only
   * logged, and exceptions are reported silently.
   */
  private void handleActionOnClick(IntentUrlMsgElement iume) {
    TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "handleActionOnClick(): ENTER");

    try {
      String strType = iume.getType();
 
      if ("activity".equals(strType)) {
        handleActionActivityOnClick(iume);
      } else if ("dialog".equals(strType)) {
        handleActionDialogOnClick(iume);
      } else if ("rpc".equals(strType)) {
        handleActionRpcOnClick(iume);
      } else {
        TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME,
          "handleActionOnClick(): unrecognized strType=%s", strType);
      }
    } catch (Exception ex) {
      ACRA.getErrorReporter().handleSilentException(ex);
      TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME,
        "handleActionOnClick(): Exception while invoking action, ex=%s", ex.getClass().getSimpleName());
    }

    TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "handleActionOnClick(): EXIT");
  }


  public static IntentUrlMsgElement getIntentUrlForInterceptedLink(String strUrl) {
    TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "getIntentUrlForInterceptedLink(): ENTER");

    IntentUrlMsgElement iume = null;
    Uri uri = Uri.parse(strUrl);

    HashMap<String, String> mapParameters = getInterceptedUrlParameters(uri);
    String strHost = uri.getHost();

    if (ACTION_ON_CLICK.equals(strHost)) {
      iume = getIntentUrlForOnClickAction(mapParameters);
    } else {
      // Unknown actions are ignored
      TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME, "Unknown action '%s' --- IGNORING!!!", strHost);
    }

    return iume;
  }


  /**
   * The "params" value is Base64 text that must decode to a JSON object, which
   * IntentUrlMsgElement.decode reads. A missing value or any decoding failure returns null, which
   * makes shouldOverrideUrlLoading skip dispatch.
   */
  private static IntentUrlMsgElement getIntentUrlForOnClickAction(HashMap<String, String> mapParameters) {
    TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "getIntentUrlForOnClickAction(): ENTER");

    IntentUrlMsgElement iume = null;

    String strParameters = mapParameters.get(QUERY_PARAMS);

    if (strParameters != null) {
      try {
        byte[] arRawParameters = strParameters.getBytes();
        byte[] arDecodedParameters = Base64.decode(arRawParameters);
        String strDecodedParameters = new String(arDecodedParameters);
        JSONObject jsonParameters = new JSONObject(strDecodedParameters);
        if (jsonParameters != null) {
          TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
            "getIntentUrlForOnClickAction(): jsonParameters=%s", jsonParameters);
  
          iume = new IntentUrlMsgElement();
          iume.decode(jsonParameters, null);
        }
      } catch (Exception e) {
        ACRA.getErrorReporter().handleSilentException(e);
        TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME,
          "getIntentUrlForOnClickAction(): Exception while decoding parameters, ex=%s", e.getClass().getSimpleName());
        iume = null;  // just in case...
      }
    } else {
      TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME, "getIntentUrlForOnClickAction(): No parameters found!");
    }

    TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "getIntentUrlForOnClickAction(): EXIT");
    return iume;
  }


  /**
   * Builds an explicit or implicit Intent from the element: a component when a class name is
   * given, plus optional action, data URI and flags. The typed arguments go in as extras. Never
   * returns null.
   */
  public static Intent getActivityIntent(Context context, IntentUrlMsgElement iume) {
    TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "getActivityIntent(): ENTER");

    Intent intent2Launch = null;

    String strPackageName = iume.getPackageName();
    String strClassName = iume.getClassName();
    String strIntentAction = iume.getIntentAction();
    String strIntentUri = iume.getIntentUri();
    int nIntentFlags = iume.getIntentFlags();
    TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
      "getActivityIntent(): strPackageName=%s strClassName=%s strIntentAction=%s strIntentUri=%s nIntentFlags=%#x",
      strPackageName, strClassName, strIntentAction, strIntentUri, nIntentFlags);

    Bundle bundleArguments = getExtrasBundle(iume);

    Intent intent = new Intent();

    // Since we were given some data to set, assume class name is present and is all we need to start
    // an Activity.
    if (!TextUtils.isEmpty(strClassName)) {
      if (TextUtils.isEmpty(strPackageName)) {
        strPackageName = context.getPackageName();
      }
      // Example: package "a.b" with class ".ui.Main" gives "a.b.ui.Main"; a class name without a
      // leading dot is used as is.
      if (strClassName.charAt(0) == CHAR_FULL_STOP) {
        strClassName = new StringBuilder(strPackageName).append(strClassName).toString();
      }
      intent.setClassName(strPackageName, strClassName);
    }

    if (!TextUtils.isEmpty(strIntentAction)) {
      intent.setAction(strIntentAction);
    }

    if (!TextUtils.isEmpty(strIntentUri)) {
      Uri uri = Uri.parse(strIntentUri);
      intent.setData(uri);
    }

    if (nIntentFlags != 0) {
      intent.addFlags(nIntentFlags);
    }

    // Always attached, so a link with no arguments adds an empty extras bundle.
    intent.putExtras(bundleArguments);
    intent2Launch = intent;

    return intent2Launch;
  }


  private void handleActionActivityOnClick(IntentUrlMsgElement iume) {
    Activity activity = mActivity.get();
    if (activity != null) {
      Intent intent2Launch = getActivityIntent(activity, iume);
      // Removes any URI read/write grant flags the link requested before the Activity is started.
      intent2Launch.setFlags(intent2Launch.getFlags()
          & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

      Bundle bundleArguments = intent2Launch.getExtras();
      if (bundleArguments != null) {
        // The "_scontext" extra carries the server context; a click is reported only when it is
        // non-empty.
        String strServerContext = bundleArguments.getString("_scontext");
        if (!TextUtils.isEmpty(strServerContext)) {
          reportClick(activity, mstrUserId, strServerContext);
        }
      }

      activity.startActivityForResult(intent2Launch, REQUEST_CODE_WEB);
    }
  }


  /**
   * Shows a TiBaseDialog subclass named by the link, with the typed arguments as its fragment
   * arguments. The click is reported before the class is loaded, so it is reported even if loading
   * or showing fails.
   */
  private void handleActionDialogOnClick(IntentUrlMsgElement iume) {
    Activity activity = mActivity.get();
    if (activity != null) {
      Context context = activity;

      String strClassName = iume.getClassName();
      String strPackageName = iume.getPackageName();
      if (TextUtils.isEmpty(strPackageName)) {
        strPackageName = context.getPackageName();
      }
      if (!TextUtils.isEmpty(strClassName) && strClassName.charAt(0) == CHAR_FULL_STOP) {
        strClassName = new StringBuilder(strPackageName).append(strClassName).toString();
      }

      Bundle bundleArguments = getExtrasBundle(iume);
      String strServerContext = bundleArguments.getString("_scontext");
      if (!TextUtils.isEmpty(strServerContext)) {
        reportClick(activity, mstrUserId, strServerContext);
      }
      try {
        Class<?> cls = Class.forName(strClassName);
  
        // For this action type, we need to use the compatibility library pop-up functionality.
        // NOTE: For this to work, caller's Activity must be a FragmentActivity.
        if (activity instanceof FragmentActivity) {
          FragmentManager fm = ((FragmentActivity)activity).getSupportFragmentManager();
          // newInstance needs a public no-argument constructor, and the cast throws if the class
          // is not a TiBaseDialog. Both failures land in the catch below.
          TiBaseDialog dialog = (TiBaseDialog)cls.newInstance();
          dialog.setArguments(bundleArguments);
          dialog.showPopup(fm, strClassName);
        }
      } catch (Exception ex) {
        ACRA.getErrorReporter().handleSilentException(ex);
      }
    }
  }


  /**
   * Calls a static method chosen by the link, passing the Activity first and the typed page
   * arguments after it. Every failure, including the package check, is reported silently to ACRA.
   */
  private void handleActionRpcOnClick(IntentUrlMsgElement iume) {
    Context context = mActivity.get();

    String strPackageName = iume.getPackageName();
    String strClassName = iume.getClassName();
    String strMethodName = iume.getMethodName();
    TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
      "handleActionRpcOnClick: Invoking strPackageName=%s strClassName=%s strMethodName=%s",
      strPackageName, strClassName, strMethodName);

    try {
      Activity activity = mActivity.get();
      Pair<Class<?>[], Object[]> pair = getArgumentTypesAndValues(activity, iume);
      Class<?>[] arArgumentTypes = pair.first;
      Object[] arArgumentValues = pair.second;

      if (TextUtils.isEmpty(strPackageName)) {
        strPackageName = context.getPackageName();
      }

      String strFullyQualifiedClassName;
      // Example: package "a.b" with class ".server.X" or "server.X" both give "a.b.server.X".
      if (strClassName.charAt(0) == CHAR_FULL_STOP) {
        strFullyQualifiedClassName = String.format("%s%s", strPackageName, strClassName);
      } else {
        strFullyQualifiedClassName = String.format("%s.%s", strPackageName, strClassName);
      }
      // The first page argument, slot 1, is treated as the server context and reported before the
      // class is checked or loaded.
      if (arArgumentTypes.length > INDEX_ARGUMENT_CONTEXT) {
        reportRpcClick(arArgumentTypes[INDEX_ARGUMENT_CONTEXT], arArgumentValues[INDEX_ARGUMENT_CONTEXT]);
      }

      // Pages may call only the interface classes in the app's own server package.
      if (!strFullyQualifiedClassName.startsWith(context.getPackageName() + PACKAGE_SUFFIX_SERVER)) {
        // Thrown here so that a disallowed class takes the same silent-report path as a class that
        // does not exist.
        throw new ClassNotFoundException(strFullyQualifiedClassName);
      }
      Class<?> cls = Class.forName(strFullyQualifiedClassName);
      // getDeclaredMethod needs an exact parameter-type match, including BaseActivity first.
      // invoke with a null receiver needs the method to be static, and it unboxes the wrapped
      // values for primitive parameters.
      cls.getDeclaredMethod(strMethodName, arArgumentTypes).invoke(null, arArgumentValues);
    } catch (Exception ex) {
      ACRA.getErrorReporter().handleSilentException(ex);
    }
  }


  @SuppressLint("SetJavaScriptEnabled")
  public static void initWebView(Context context, SafeWebView webView, NativeBridgeWebViewClient webClient) {
    Resources res = context.getResources();
    int nBackgroundColor = res.getColor(R.color.window_background);
    webView.setBackgroundColor(nBackgroundColor);

    webView.setWebViewClient(webClient);
    webView.setEnableDoubleTap(false);
    webView.setWebChromeClient(new TiBaseWebChromeClient());

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    
    // The database directory is an app-private "database" folder obtained from the application
    // context.
    String strDatabasePath = context.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
    settings.setDatabasePath(strDatabasePath);
  }


  /**
   * Reports an RPC click only when the first page argument was declared as a String; otherwise it
   * logs a protocol error. It also logs when the Activity is gone.
   */
  private void reportRpcClick(Class<?> clsContext, Object objContext) {
    Activity activity = mActivity.get();
    if (activity != null) {
      if (clsContext.equals(String.class)) {
        String strServerContext = (String)objContext;
        reportClick(activity, mstrUserId, strServerContext);
      } else {
        TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME,
          "reportRpcClick(): Protocol error - context not found where expected!");
      }
    } else {
      TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME,
        "reportRpcClick(): Can't report click because mActivity==null");
    }
  }


  private static String reportClick(Activity activity, String strUserId, String strServerContext) {
    // Captures the value of an "action" key in the context text. The leading .* is greedy, so the
    // last such key wins. Because . does not match line breaks, a multi-line context fails to
    // match and gives an empty action. Example: {"action":"open","id":3} yields "open".
    Pattern patternExtractAction = Pattern.compile(".*\"action\"\\s*:\\s*\"([^\"]*)\".*");
    Matcher matcher = patternExtractAction.matcher(strServerContext);

    String strScreenName;
    // A BaseActivity supplies its own screen name; any other Activity uses its simple class name.
    if (activity instanceof BaseActivity) {
      strScreenName = ((BaseActivity)activity).getScreenNameForServerContext();
    } else {
      strScreenName = activity.getClass().getSimpleName();
    }

    return reportClick(activity, strUserId, strServerContext, strScreenName, matcher.matches() ? matcher.group(1) : "");
  }


  /**
   * Sends the analytics event on every call, then sends a server request only if the context is
   * non-empty. Returns the context unchanged.
   */
  public static String reportClick(Activity activity, String strUserId, String strServerContext, String strScreenName,
                                   String strAction) {
    // Always send an Analytics action event, even if context is missing
    AnalyticsIds.sendEvent(strScreenName, strAction, strServerContext);

    if (!TextUtils.isEmpty(strServerContext)) {
      ReportWebClickRequestMsg msgRequest = new ReportWebClickRequestMsg(strUserId, strServerContext);
      GenericController.fetch(activity, null, null, msgRequest, BaseActivity.sEmptyOnFetchResponse);
    } else {
      TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME,
        "reportClick(): NOT reporting click, since context is blank/missing!");
    }

    return strServerContext;
  }
}
