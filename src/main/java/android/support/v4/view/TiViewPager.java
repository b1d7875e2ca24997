package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ViewPager that tells an OnPageVisibilityChangeListener which page the user sees: the page that
 * becomes the current one is reported visible and the one it replaces hidden. The first current
 * page is reported once the pager has laid out its pages. It lives in this package to reach
 * ViewPager's internal page change listener, which leaves setOnPageChangeListener to the caller.
 */
public class TiViewPager extends ViewPager
{
    public interface OnPageVisibilityChangeListener
    {
        public void onPageBecameVisible(int position);
        public void onPageBecameHidden(int position);
    }

    private OnPageVisibilityChangeListener mOnPageVisibilityChangeListener;
    /* The page last reported visible, -1 while none is. */
    private int mnVisiblePosition = -1;

    private ViewPager.OnPageChangeListener mOnPageChangeListenerInternal = new ViewPager.SimpleOnPageChangeListener()
    {
        @Override
        public void onPageSelected(int position)
        {
            updatePageVisibility();
        }
    };

    public TiViewPager(Context context)
    {
        super(context);
        setInternalPageChangeListener(mOnPageChangeListenerInternal);
    }

    public TiViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setInternalPageChangeListener(mOnPageChangeListenerInternal);
    }

    public void setOnPageVisibilityChangeListener(OnPageVisibilityChangeListener listener)
    {
        mOnPageVisibilityChangeListener = listener;
    }

    @Override
    public void setAdapter(PagerAdapter adapter)
    {
        super.setAdapter(adapter);
        // The pages of a new adapter have not been seen yet.
        mnVisiblePosition = -1;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        updatePageVisibility();
    }

    private void updatePageVisibility()
    {
        PagerAdapter adapter = getAdapter();
        if (adapter == null || adapter.getCount() == 0)
        {
            return;
        }

        int nPosition = getCurrentItem();
        if (nPosition != mnVisiblePosition)
        {
            int nPositionHidden = mnVisiblePosition;
            mnVisiblePosition = nPosition;
            if (mOnPageVisibilityChangeListener != null)
            {
                if (nPositionHidden != -1)
                {
                    mOnPageVisibilityChangeListener.onPageBecameHidden(nPositionHidden);
                }
                mOnPageVisibilityChangeListener.onPageBecameVisible(nPosition);
            }
        }
    }
}
