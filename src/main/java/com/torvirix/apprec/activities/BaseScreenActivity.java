/*
 * Provides the shared frame for screens that put a top and bottom menu bar ("jaws") around
 * subclass content. onCreateSafe inflates the base layout and asks the subclass for its content
 * layout through preInflate and initialize. It inflates that layout into a stub, wires the menu
 * clicks, highlights the current section and lets postInflate finish. Scroll and fling callbacks
 * slide the two bars in or out, sharing mbJawsOpen, mbJawsClosing and the last animation start
 * time. On resume a background task counts cart apps for the cart indicator, and static helpers
 * broadcast launcher shortcuts for the app and for search.
 */
package com.torvirix.apprec.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;

import com.torvirix.apprec.R;
import com.torvirix.apprec.cart.AppsCart;
import com.torvirix.apprec.model.ServerResponseCache;
import com.torvirix.apprec.view.AnimateJaws;
import com.torvirix.apprec.view.BackKeyStack;
import com.torvirix.common.util.OnFlingListener;

abstract public class BaseScreenActivity extends BaseActivity implements OnFlingListener {
    private static final String MODULE_NAME = "BaseScreenActivity";

    public static final int ACTION_ID_SEARCHBOX_EXPAND = 100;
    public static final int ACTION_ID_DRAWER_CLOSE = 200;
    public static final int ACTION_ID_GOTO_MAIN = 300;
    public static final int ACTION_ID_MYAPPS_CLOSE_SHARE = 400;
    public static final int ACTION_ID_MYAPPS_CLOSE_LIKE = 401;
    protected static final int ID_ACTION_SET_ACTIVE_TAB = 402;

    public static final int MAX_CART_NUM = 9;

    private static final String ACTION_INSTALL_SHORTCUT  = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String EXTRA_SHORTCUT_DUPLICATE = "duplicate";

    /**
     * Every view listed here must exist in nui_activity_base_screen, because initTopBar attaches
     * mOnClickListener to each one without a null check.
     */
    protected final int[] marJawsMenuResIds = new int[] {
                R.id.text_query,
                R.id.btn_menu_invite,
                R.id.btn_menu_cart,
                R.id.btn_menu_cart_indicator,
                R.id.btn_menu_debug,
                R.id.panel_charts,
                R.id.panel_newsfeed,
                R.id.panel_profile,
                };

    /**
     * Each branch does nothing when the tapped item matches mnMenuBarSelection, so the current
     * screen's own entry never relaunches it; e.g. with selection 6 a tap on either cart button is
     * ignored. The debug button has no action.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View viewClicked) {
            BaseScreenActivity activity = BaseScreenActivity.this;
            int     nViewId;

            nViewId = viewClicked.getId();

            // menu bar selections: 2 news feed, 3 charts, 4 profile, 5 search, 6 cart, 7 invite
            if(nViewId == R.id.text_query) {
                if(activity.mnMenuBarSelection != 5) {
                    String contextSearch = reportMenuClick("ID_MENU_SEARCH");
                    launchSearchActivity(contextSearch);
                }
            } else if (nViewId == R.id.btn_menu_invite) {
                if(activity.mnMenuBarSelection != 7) {
                    reportMenuClick("ID_MENU_INVITE");

                    // The menu bars are slid away before the invite dialog opens.
                    slideJawsMenu(false);
                    showInviteChooseFriendsDialog(activity, false);
                }
            } else if (nViewId == R.id.btn_menu_cart
                    || nViewId == R.id.btn_menu_cart_indicator) {
                if(activity.mnMenuBarSelection != 6) {
                    String contextCart = reportMenuClick("ID_MENU_CART");
                    launchCartActivity(contextCart);
                }
            } else if (nViewId == R.id.btn_menu_debug) {
            } else if (nViewId == R.id.panel_charts) {
                if(activity.mnMenuBarSelection != 3) {
                    activity.launchWebChartsPanorama(true);
                }
            } else if (nViewId == R.id.panel_newsfeed) {
                if(activity.mnMenuBarSelection != 2) {
                    reportMenuClick("ID_MENU_NEWS_FEED");
                    activity.rollbackToFeedsActivity(null);
                }
            } else if (nViewId == R.id.panel_profile) {
                if(activity.mnMenuBarSelection != 4) {
                    String contextProfile;

                    contextProfile = reportMenuClick("ID_MENU_PROFILE");
                    activity.launchMyProfileActivity(contextProfile);
                }
            }
        }
    };

    /**
     * Layout of the subclass content, stored by initialize; it must be set before onCreateSafe
     * inflates the stub with it.
     */
    private   int       mnTopContentId   = -1;

    /**
     * A value of 0, the default when '_menu_state' is absent, makes onCreateSafe hide and drop
     * both menu bars, so every later slide and scroll reaction becomes a no-op.
     */
    protected int       mnMenuBarSelection;
    protected View      mpanelMenuTop;
    protected View      mpanelMenuBottom;
    /**
     * mbJawsOpen flips as soon as a slide starts, while mbJawsClosing stays true from the start of
     * a slide-out until its animation ends.
     */
    protected boolean   mbJawsOpen;
    protected boolean   mbJawsClosing;
    /**
     * mbShowCartNotification is consumed by the next updateCartCount; mbCalcCartCounter, true by
     * default, makes every resume recount the cart.
     */
    protected boolean   mbShowCartNotification = false;
    protected boolean   mbCalcCartCounter = true;

    /**
     * Elapsed-realtime stamp of the last slide; onScrollContent ignores scroll events for
     * ANIMATION_TIME_HYSTERESIS ms after it.
     */
    private long mnTopMenuAnimationStartTime;

    protected ViewGroup mpanelTopContent;
    ///
    /// Constructor
    ///

    public BaseScreenActivity(String strModuleName) {
        super(strModuleName);
    }

    ///
    /// Activity
    ///

    @Override
    protected void onCreateSafe(Bundle savedInstanceState) {
        super.onCreateSafe(savedInstanceState);

        // The base layout goes in first and preInflate runs next, so the subclass can call
        // initialize with its content layout before the stub below reads mnTopContentId.
        setContentView(R.layout.nui_activity_base_screen);
        preInflate();

        ViewStub stubTopContent = (ViewStub) findViewById(R.id.stub_top_content);
        if(stubTopContent != null) {
            stubTopContent.setLayoutResource(mnTopContentId);
            mpanelTopContent = (ViewGroup) stubTopContent.inflate();
        }

        mpanelMenuTop = findViewById(R.id.panel_menu_top);
        mpanelMenuBottom = findViewById(R.id.panel_menu_bottom);
        // Nulling the references makes slideJawsMenu and onScrollContent return early on screens
        // with no menu selection.
        if(mnMenuBarSelection == 0) {
            mpanelMenuTop.setVisibility(View.GONE);
            mpanelMenuTop = null;
            mpanelMenuBottom.setVisibility(View.GONE);
            mpanelMenuBottom = null;
        }

        initTopBar();

        handleBackstackFromNotification();

        postInflate();
    }

    @Override
    protected void processInvocationArguments(String strAction, Bundle bundleArguments) {
        super.processInvocationArguments(strAction, bundleArguments);

        if(bundleArguments != null) {
            mnMenuBarSelection = bundleArguments.getInt("_menu_state",0);
        }
    }

    @Override
    public void onStartSafe() {
        super.onStartSafe();

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is removed before the Facebook check, so it triggers at most one invite dialog
        // each time it is set, and none for other users.
        if (mPrefs.contains("needShowInviteAfterUpgrade")) {
            SharedPreferences.Editor ed = mPrefs.edit();
            ed.remove("needShowInviteAfterUpgrade");
            ed.commit();
            boolean bfbUser = mUserMe.getIsFacebookUser();
            if (bfbUser) {
                showInviteChooseFriendsDialog(this, true);
            }
        }
    }

    @Override
    public void addBroadcastFilters(IntentFilter filter) {
    }

    @Override
    public void onReceiveBroadcast(Context context, Intent intent, String strAction, Bundle bundleExtras) {
    }

    ///
    /// BaseScreenActivity
    ///

    protected void initialize(int nTopContentId) {
        // Must be called from preInflate, because onCreateSafe reads the value right after
        // preInflate returns.
        mnTopContentId = nTopContentId;
    }

    /**
     * When this screen is the root of its task and is not MainActivity, Back is redirected to
     * launch the feeds screen and finish this one, unless the charts-as-homescreen preference is
     * on.
     */
    private void handleBackstackFromNotification() {
        boolean bIsTaskRoot;

        bIsTaskRoot = isRootActivity();
        if(bIsTaskRoot && !MainActivity.class.equals(getClass())) {
            final BaseScreenActivity activity = this;
            boolean bChartsAsHomescreen = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_charts_as_homescreen", false);

            if (bChartsAsHomescreen == false) {
                BackKeyStack.Runnable runnableHome  = new BackKeyStack.Runnable() {
                    @Override
                    public boolean run() {
                        activity.launchFeedsActivity();
                        activity.finishNoAnimation();
                        return true;
                    }
                };
                this.addToBackKeyStack(runnableHome, ACTION_ID_GOTO_MAIN);
            }
        }
    }

    protected void setJawsOpen(boolean bOpen) {
        mbJawsOpen = bOpen;
    }

    protected void setJawsClosing(boolean bClosing) {
        mbJawsClosing = bClosing;
    }

    public boolean areJawsOpen() {
        return mbJawsOpen;
    }

    public boolean areJawsClosing() {
        return mbJawsClosing;
    }

    public boolean areJawsClosed() {
        return (!mbJawsOpen);
    }

    abstract protected void preInflate();
    abstract protected void postInflate();


    /**
     * Attaches the shared click listener to each jaws menu view, starts with the jaws marked open
     * and highlights the current section.
     */
    protected void initTopBar() {
        int     nItemCount;
        int     nItemIndex;
        int     nViewResId;
        View    viewJawsMode;

        nItemCount = marJawsMenuResIds.length;
        for(nItemIndex = 0; nItemIndex < nItemCount; nItemIndex++) {
            nViewResId = marJawsMenuResIds[nItemIndex];
            viewJawsMode = findViewById(nViewResId);
            viewJawsMode.setOnClickListener(mOnClickListener);
        }
        setJawsOpen(true);
        setSideBarSelectedSection();
    }

    /**
     * Only sections 2, 3 and 4 have a sidebar panel to highlight; search, cart, invite and any
     * other value leave every panel unselected.
     */
    protected void setSideBarSelectedSection() {
        int nSideBarSelection;
        View view = null;

        nSideBarSelection = mnMenuBarSelection;
        switch (nSideBarSelection) {
            case 2:
                view = findViewById(R.id.panel_newsfeed);
                break;
            case 5:
                // nothing to do
                break;
            case 3:
                view = findViewById(R.id.panel_charts);

                break;
            case 4:
                view = findViewById(R.id.panel_profile);

                break;
            case 6:
                // nothing to do
                break;
            case 7:
                break;
            default:
                view = null;
        }
        if(view != null) {
            view.setSelected(true);
        }
    }

    @Override
    protected void onResumeFragmentsSafe() {
        super.onResumeFragmentsSafe();

        // A recount runs only when a notification is pending or counting is enabled, so clearing
        // both flags skips the background query.
        if(mbShowCartNotification || mbCalcCartCounter) {
            updateCartCount();
        }
    }

    public void updateCartCount() {
        // The pending-notification flag is copied into the task and then cleared, so one request
        // yields at most one notification even if more recounts follow.
        CartUpdateAppsCountAsyncTask task = new CartUpdateAppsCountAsyncTask(mbShowCartNotification);
        mbShowCartNotification = false;
        task.execute();
    }

    public ServerResponseCache getServerResponseCache() {
        return null;
    }

    /**
     * Finds the cart views on the UI thread in onPreExecute, reads the cart size off that thread
     * in doInBackground, then updates the indicator back on the UI thread.
     */
    protected class CartUpdateAppsCountAsyncTask extends AsyncTask<Void, Void, Integer> {
        private View    mviewCart;
        private View    mviewCartIndicator;
        private boolean mbShowNotification;

        public CartUpdateAppsCountAsyncTask(boolean bShowNotification) {
            super();
            mbShowNotification = bShowNotification;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mviewCart = findViewById(R.id.btn_menu_cart);
            mviewCartIndicator = findViewById(R.id.btn_menu_cart_indicator);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return AppsCart.getCartAppsCount(BaseScreenActivity.this);
        }

        @Override
        public void onPostExecute(Integer nAppsCount) {
            // The indicator is shown only when the cart button itself is visible and the count is
            // positive; e.g. 3 apps with a hidden cart button still leave the indicator hidden.
            if(mviewCart != null && mviewCartIndicator != null) {
                if(mviewCart.getVisibility() == View.VISIBLE) {
                    mviewCartIndicator.setVisibility(nAppsCount > 0 ? View.VISIBLE : View.GONE);
                } else {
                    mviewCartIndicator.setVisibility(View.GONE);
                }
            }
            if(mbShowNotification) {
                AppsCart.notifyIfCartNotEmpty(BaseScreenActivity.this, nAppsCount);
            }
        }
    }

    ////
    //// Jaws panel animation
    ////

    private static final long ANIMATION_TIME_HYSTERESIS = 1000;

    /**
     * Runs AnimateJaws from -height_jaw_menu to 0 to slide in and the reverse to slide out, over
     * 166 ms. The open flag changes at once so repeated scroll or fling events do not start a
     * second slide. The bars are disabled while moving and made visible at the start, and they are
     * set to GONE only when a slide-out finishes.
     */
    protected void slideJawsMenu(final boolean bSlideIn) {
        AnimateJaws animation;
        Resources   res;
        int         nMargin;

        if(mpanelMenuTop == null || mpanelMenuBottom == null) {
            return;
        }
        // Stamped before the animation starts, so onScrollContent ignores scrolls during the next
        // ANIMATION_TIME_HYSTERESIS ms.
        mnTopMenuAnimationStartTime = SystemClock.elapsedRealtime();
        res = getResources();
        nMargin = res.getDimensionPixelSize(R.dimen.height_jaw_menu);
        Animation.AnimationListener al = new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        mpanelMenuTop.setEnabled(true);
                        mpanelMenuBottom.setEnabled(true);
                        if(!bSlideIn) {
                            mpanelMenuTop.setVisibility(View.GONE);
                            mpanelMenuBottom.setVisibility(View.GONE);
                        }
                        setJawsClosing(false);
                    }
                    public void onAnimationRepeat(Animation animation) {
                    }
                    public void onAnimationStart(Animation animation) {
                        mpanelMenuTop.setEnabled(false);
                        mpanelMenuBottom.setEnabled(false);
                        mpanelMenuTop.setVisibility(View.VISIBLE);
                        mpanelMenuBottom.setVisibility(View.VISIBLE);
                    }
                };

        if(bSlideIn) {
            animation = new AnimateJaws(mpanelMenuTop, -nMargin, 0, mpanelMenuBottom, -nMargin, 0);
            setJawsOpen(true);
        } else {
            animation = new AnimateJaws(mpanelMenuTop, 0, -nMargin, mpanelMenuBottom, 0, -nMargin);
            setJawsOpen(false);
            setJawsClosing(true);
        }

        animation.setInterpolator(this, android.R.anim.decelerate_interpolator);
        animation.setDuration(166);
        animation.setAnimationListener(al);
        mpanelMenuTop.startAnimation(animation);
    }


    ///
    /// On Scroll
    ///

    private static final int MIN_VERTICAL_SCROLL = 5;
    /**
     * A scroll counts only when t moves by more than MIN_VERTICAL_SCROLL: from oldt 100, t 94
     * slides the bars in (94 + 5 < 100), t 96 does nothing and t 106 slides them out. Each
     * direction also checks visibility and jaws state, so a slide already under way is not
     * restarted.
     */
    @Override
    public void onScrollContent(int l, int t, int oldl, int oldt) {
        int     nVisibility;

        // check for hysteresis
        if(mnTopMenuAnimationStartTime + ANIMATION_TIME_HYSTERESIS > SystemClock.elapsedRealtime()) {
            return;
        }
        if(mpanelMenuTop == null) {
            return;
        }

        nVisibility = mpanelMenuTop.getVisibility();

        if(t + MIN_VERTICAL_SCROLL < oldt) {
            if(nVisibility != View.VISIBLE) {
                if(areJawsClosed()) {
                slideJawsMenu(true);
            }
            }
        } else if (t > oldt + MIN_VERTICAL_SCROLL) {
            if(nVisibility == View.VISIBLE) {
                if(areJawsOpen()) {
                slideJawsMenu(false);
            }
            }
        }
    }

    /**
     * Returns true while the bars are closing or have just been told to close; with the bars
     * already closed it returns false.
     */
    @Override
    public boolean onUpFling() {
        boolean bJawsClosing = false;

        if(areJawsOpen()) {
            slideJawsMenu(false);
            bJawsClosing = true;
        } else if(areJawsClosing()) {
            bJawsClosing = true;
        }

        return bJawsClosing;
    }

    /**
     * Always returns false, even when it reopens the bars.
     */
    @Override
    public boolean onDownFling() {
        if(areJawsClosed()) {
            slideJawsMenu(true);
        }

        return false;
    }

    ///
    /// Shortcuts
    ///

    private static Intent getLauncherShortcut(Context context, Intent intentTarget, String strShortcutName, int nIconResId) {
        // Builds the launcher's INSTALL_SHORTCUT broadcast with the target intent, label and icon
        // resource; duplicate=false asks the launcher not to add a second copy of an existing
        // shortcut.
        Intent intent = new Intent();

        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentTarget);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, strShortcutName);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(context, nIconResId));
        intent.putExtra(EXTRA_SHORTCUT_DUPLICATE, false);
        intent.setAction(ACTION_INSTALL_SHORTCUT);

        return intent;
    }

    /**
     * The shortcut starts SplashActivity as a launcher entry in a new or reset task. The intent is
     * returned whether or not it was broadcast, so a caller passing false can deliver it itself.
     */
    public static Intent createShortcutForTheApplication(Context context, boolean bBroadcast) {
        Resources   res;
        String      strPackageName;
        String      strActivityName;
        String      strAppName;
        Intent      intentTarget;
        Intent      launcherIntent;

        res = context.getResources();
        strPackageName = context.getPackageName();
        strActivityName = SplashActivity.class.getName();
        strAppName = res.getString(R.string.app_name);

        intentTarget = new Intent(Intent.ACTION_MAIN);
        intentTarget.addCategory(Intent.CATEGORY_LAUNCHER);
        intentTarget.setClassName(strPackageName, strActivityName);
        intentTarget.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        launcherIntent = getLauncherShortcut(context, intentTarget, strAppName, R.drawable.ic_launcher);

        if(bBroadcast) {
            context.sendBroadcast(launcherIntent);
        }
        return launcherIntent;
    }

    /**
     * Always broadcasts; CLEAR_TASK and CLEAR_TOP make the shortcut start SearchActivity in a
     * fresh task instead of resuming an older stack.
     */
    public static void createShortcutForSearch(Context context) {
        Resources   res;
        String      strPackageName;
        String      strActivityName;
        String      strAppName;
        Intent      intentTarget;
        Intent      launcherIntent;

        res = context.getResources();
        strPackageName = context.getPackageName();
        strActivityName = SearchActivity.class.getName();
        strAppName = res.getString(R.string.title_search_apps);

        intentTarget = new Intent(Intent.ACTION_SEARCH);
        intentTarget.addCategory(Intent.CATEGORY_DEFAULT);
        intentTarget.setClassName(strPackageName, strActivityName);
        intentTarget.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        launcherIntent = getLauncherShortcut(context, intentTarget, strAppName, R.drawable.ic_search);

        context.sendBroadcast(launcherIntent);
    }
}
