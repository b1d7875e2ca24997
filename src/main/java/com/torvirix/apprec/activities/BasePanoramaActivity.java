package com.torvirix.apprec.activities;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.TiViewPager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.torvirix.apprec.model.PanoramaTabInfo;
import com.torvirix.apprec.model.ServerResponseCache;
import com.torvirix.apprec.view.BackKeyStack;
import com.torvirix.apprec.view.GenericDataPaneStateView;
import com.torvirix.common.TiBaseFragment;
import com.torvirix.common.util.ArrayMap;
import com.torvirix.common.util.GenericServerResponseCacheContainer;
import com.torvirix.common.widgets.PanoramaBaseAdapter;
import com.torvirix.common.widgets.PanoramaBaseFragment;
import com.torvirix.common.widgets.PanoramaView;

/**
 * Base activity class for panoramas.
 *
 */
public abstract class BasePanoramaActivity extends BaseScreenActivity {

	/**
	 * Set from the "_tab_id" invocation argument. It stays null when no argument bundle is passed.
	 */
	protected String mstrInitialTabId;

	private static final String BUNDLE_KEY_LAST_SET_TAB_ID = "last_set_tab_id";

	protected ServerResponseCache mResponseCache;
	protected GenericServerResponseCacheContainer mResponseCacheContainer;
	protected GenericDataPaneStateView mpsvPanorama;

	/**
	 * Tab ID that was last set by setActiveTab(). This ID can be used to
	 * reset selected tab when the view is recreated after orientation
	 * change. {@code null} if the user has changed current tab manually.
	 */
	protected String mstrLastSetTabId;

	private PanoramaBaseAdapter mPanoramaAdapter;
	private PanoramaView mPanoramaView;

    public BasePanoramaActivity(String strModuleName) {
    	super(strModuleName);
	}

    @Override
	protected void processInvocationArguments(String strAction, Bundle bundleArguments) {
		super.processInvocationArguments(strAction, bundleArguments);
		if (bundleArguments != null) {
			mstrInitialTabId = bundleArguments.getString("_tab_id");
		}
	}

    @Override
    protected void onPauseSafe() {
    	super.onPauseSafe();
        if (mpsvPanorama != null) {
        	mpsvPanorama.onPause();
        }
    }

    @Override
    protected void onResumeFragmentsSafe() {
    	super.onResumeFragmentsSafe();
        if (mpsvPanorama != null) {
        	mpsvPanorama.onResume();
        }
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
		if (mResponseCacheContainer != null) {
			mResponseCacheContainer.onDestroy(mContext);
		}
	}

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so a recreated activity can keep tracking the tab last set in code. A null value
		// is saved as null.
		outState.putString(BUNDLE_KEY_LAST_SET_TAB_ID, mstrLastSetTabId);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The framework calls this method only with a non-null bundle.
		mstrLastSetTabId = savedInstanceState.getString(BUNDLE_KEY_LAST_SET_TAB_ID);
	}

	@Override
	public ServerResponseCache getServerResponseCache() {
		return mResponseCache;
	}

	/**
	 * Must run before setPanoramAdapter, setTabInfos or displayCountsInHeaders, because they use
	 * mPanoramaView without a null check.
	 */
	protected void setPanorama(Activity activity, int nResId) {
		mPanoramaView = (PanoramaView) activity.findViewById(nResId);
		mPanoramaView.addOnPageChangeListener(mOnPageChangeListener);
		mPanoramaView.addOnPageVisibilityChangeListener(mOnPageVisibilityChangeListener);
	}


	protected PanoramaView getPanorama() {
		return mPanoramaView;
	}


	/**
	 * The adapter is attached first. Headers are refreshed only when tab infos are given.
	 */
	protected void setPanoramAdapter(PanoramaBaseAdapter pba, ArrayMap<PanoramaTabInfo> amTabInfos) {
		mPanoramaAdapter = pba;
		mPanoramaView.setAdapter(mPanoramaAdapter);
		if (amTabInfos != null) {
			mPanoramaAdapter.setTabInfos(amTabInfos);
			mPanoramaView.notifyHeadersChanged();
		}
	}

	public PanoramaBaseAdapter getPanoramaAdapter() {
		return mPanoramaAdapter;
	}

	protected void setTabInfos(ArrayMap<PanoramaTabInfo> amTabInfos) {
		mPanoramaAdapter.setTabInfos(amTabInfos);
		mPanoramaView.notifyHeadersChanged();
	}

	protected void displayCountsInHeaders(Resources res, int[] arIndices, int[] arCounts) {
		mPanoramaAdapter.displayCountsInHeaders(res, mPanoramaView, arIndices, arCounts);
	}

	/**
	 * Does nothing, and adds no back-key entry, until setPanorama has run. Each call adds another
	 * back-key entry.
	 */
	public void setActiveTab(String strTabId, boolean bSmoothScroll) {
		if (mPanoramaView != null) {
			mstrLastSetTabId = strTabId;
			mPanoramaView.setActiveTab(strTabId, bSmoothScroll);
			// On back key, return to the first tab if the tab set here is still active.
			final BackKeyStack.Runnable runnable = new BackKeyStack.Runnable() {
				@Override
				public boolean run() {
					if (mPanoramaView != null) {
						final String strActiveTabId = mPanoramaView.getActiveTabId();
						// Goes back to tab 0 only while the active tab still matches the last ID
						// set in code, and returns true only in that case.
						if (!TextUtils.isEmpty(strActiveTabId) && strActiveTabId.equals(mstrLastSetTabId)) {
							mPanoramaView.setActiveTab(0, true);
							return true;
						}
					}
					return false;
				}
			};
			addToBackKeyStack(runnable, 402);
		}
	}

	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int nTabIndex) {
			// Selecting a tab other than the one last set in code clears the ID, so the back-key
			// entry stops acting. nTabIndex must be a valid index into the adapter's tab infos.
			if (mstrLastSetTabId != null) {
				final ArrayMap<PanoramaTabInfo> amTabInfos = mPanoramaAdapter.getTabInfos();
				final PanoramaTabInfo pti = amTabInfos.get(nTabIndex);
				final String strTabKey = pti.getKey();
				if (!mstrLastSetTabId.equals(strTabKey)) {
					mstrLastSetTabId = null;
				}
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	private TiViewPager.OnPageVisibilityChangeListener mOnPageVisibilityChangeListener =
		new TiViewPager.OnPageVisibilityChangeListener() {

			@Override
			public void onPageBecameVisible(int position) {
			    final PanoramaBaseFragment fragment =
			        (PanoramaBaseFragment) mPanoramaAdapter.getFragmentIfExists(position);
			    // The fragment for this position may not exist yet. In that case nothing is
			    // notified.
			    if (fragment != null) {
				    fragment.onBecomeVisibleToUser(null);
			    }
			}

			@Override
			public void onPageBecameHidden(int position) {
			}
		};

	@Override
	public TiBaseFragment getCurrentPrimaryFragment() {
		// Returns null until an adapter has been set.
		return mPanoramaAdapter != null ? (TiBaseFragment) mPanoramaAdapter.getCurrentPrimaryFragment() : null;
	}
}
