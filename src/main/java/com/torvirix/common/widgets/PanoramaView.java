/*
 * Builds a panorama-style pager: a FrameLayout that inflates a TiViewPager under a horizontal
 * strip of clickable header TextViews with separators between them. notifyHeadersChanged rebuilds
 * the strip from the adapter's tab infos. Internal pager listeners keep the selected header and
 * the strip's scroll in step with paging, then forward each event to externally added listeners,
 * ignoring any exception a listener throws. mnIndexCurrent and mnIndexPrevious track the active
 * tab across setActiveTab, page selection and header clicks, and they are kept in saved instance
 * state together with the page count. Methods that read the adapter expect setAdapter to have been
 * called with a PanoramaBaseAdapter.
 */
package com.torvirix.common.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.TiViewPager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.model.PanoramaTabInfo;
import com.torvirix.common.util.ArrayMap;

import java.util.ArrayList;

import org.acra.ACRA;

public class PanoramaView extends FrameLayout
{
    /*
     * ************************************************************
     * Constants
     * ************************************************************
     */
    private static final String MODULE_NAME             = "PanoramaView";
    /**
     * Bitmask declared for logging in this view.
     */
    private static final int    LOG_BITMASK             = 0;

    /**
     * Added to the left padding of the pager; at 0 the pager keeps this view's own left padding.
     */
    private static final int    OFFSET_HEADER_LEFT_CONTEXT = 0;

    /*
     * ************************************************************
     * Data members
     * ************************************************************
     */

    // Context
    private Context                  mContext;

    /**
     * Every method that reads its adapter casts it to PanoramaBaseAdapter.
     */
    private TiViewPager              mViewPager;
    /**
     * Holds header TextViews and separator Views in alternating order.
     */
    private LinearLayout             mpanelHeadersLarge;

    private Typeface                 mTypeface;

    // Header formatting data
    private int                         mBigTextSize;
    /**
     * Chooses the bold or normal style of the header typeface.
     */
    private boolean                     mbBigTextBold;
    /**
     * Applied to every header; it may be null when the attribute is not set in XML.
     */
    private ColorStateList              mBigTextColor;

    // Contents data
    private int                         mnPageCount;
    /**
     * Index of the selected tab and header. It can become -1 when the header rebuild finds an
     * adapter with no pages.
     */
    private int                         mnIndexCurrent  = 0;
    /**
     * Header to unselect on the next selection update; -1 means there is none.
     */
    private int                         mnIndexPrevious = -1;
    /**
     * Entry i is the header for page i, and its tag holds i.
     */
    private ArrayList<TextView>         marHeadersLarge = new ArrayList<TextView>();
    /**
     * Entry i sits after header i, so there is one fewer separator than headers.
     */
    private ArrayList<View>             marSeparatorsLarge = new ArrayList<View>();

    // Listeners
    private ArrayList<ViewPager.OnPageChangeListener> mOnPageChangeListeners = new ArrayList<ViewPager.OnPageChangeListener>();
    private ArrayList<TiViewPager.OnPageVisibilityChangeListener> mOnPageVisibilityChangeListeners = new ArrayList<TiViewPager.OnPageVisibilityChangeListener>();

    /**
     * Fans visibility events out to registered listeners. An exception from one listener is caught
     * and dropped, so the remaining listeners are still called.
     */
    private TiViewPager.OnPageVisibilityChangeListener          mOnPageVisibilityChangeListenerInternal =  new TiViewPager.OnPageVisibilityChangeListener()
    {
        @Override
        public void onPageBecameVisible(int position) {
            for (TiViewPager.OnPageVisibilityChangeListener listener : mOnPageVisibilityChangeListeners){
                try {
                    listener.onPageBecameVisible(position);
                } catch (Exception ex){}
            }
        }

        @Override
        public void onPageBecameHidden(int position) {
            for (TiViewPager.OnPageVisibilityChangeListener listener : mOnPageVisibilityChangeListeners){
                try {
                    listener.onPageBecameHidden(position);
                } catch (Exception ex){}
            }
        }
    };

    private ViewPager.OnPageChangeListener            mOnPageChangeListenerInternal =  new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageSelected(int position)
        {
            // When the index already equals position, for example because setActiveTab updated it
            // before moving the pager, the header update is skipped here.
            if (mnIndexCurrent != position)
            {
                //----------------------------------------------------------------------------------------------------------
                // Store information about previous header index, and change current header position.

                mnIndexPrevious = mnIndexCurrent;
                mnIndexCurrent = position;

                //----------------------------------------------------------------------------------------------------------
                // Update header text colors.

                updateSelectedHeader();
            }

            // Listeners are called after the header state is updated. Exceptions are swallowed one
            // listener at a time.
            for (ViewPager.OnPageChangeListener listener : mOnPageChangeListeners){
                try {
                    listener.onPageSelected(position);
                } catch (Exception ex){}
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            //--------------------------------------------------------------------------------------------------------------
            // Scroll headers to match current position.

            scrollHeaders(position, positionOffsetPixels);

            // The header strip has already been scrolled for this offset before listeners are
            // notified.
            for (ViewPager.OnPageChangeListener listener : mOnPageChangeListeners){
                try {
                    listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                } catch (Exception ex){}
            }
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
            for (ViewPager.OnPageChangeListener listener : mOnPageChangeListeners){
                try {
                    listener.onPageScrollStateChanged(state);
                } catch (Exception ex){}
            }
        }
    };

    /**
     * Switches to the page stored in the clicked header's tag. Clicking the header already
     * selected does nothing.
     */
    private OnClickListener             mOnHeaderClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Relies on the Integer tag that notifyHeadersChanged puts on each header.
            int     nIndex    = (Integer)view.getTag();

            if (mnIndexCurrent != nIndex)
            {
                mViewPager.setCurrentItem(nIndex);
            }
        }
    };

    /*
     * ************************************************************
     * Constructor - default
     * ************************************************************
     */
    /**
     * @param context - owner context
     */
    public PanoramaView(Context context)
    {
        // Only stores the context. Unlike the XML constructor, it inflates no panel, reads no
        // attributes and finds no pager.
        super(context);
        mContext = context;
    }

    /*
     * ************************************************************
     * Constructor - xml
     * ************************************************************
     */
    /**
     * @param context - owner context
     * @param set - layout inflation data
     */
    public PanoramaView(Context context, AttributeSet set)
    {
        super(context, set);
        mContext = context;

        Resources   res = mContext.getResources();

        //--------------------------------------------------------------------------------------------------------------
        // Initialize panel attributes.

        TypedArray typedArray = mContext.obtainStyledAttributes(set, R.styleable.PanoramaView);

        // The header text size in pixels, falling back to the panorama_big_header_text_size
        // dimension. It also sets the pager's top padding below.
        mBigTextSize        = typedArray.getDimensionPixelSize(3, (int)res.getDimension(R.dimen.panorama_big_header_text_size));
        mbBigTextBold       = typedArray.getBoolean(4, false);
        mBigTextColor       = typedArray.getColorStateList(5);

        // Releases the TypedArray once all three values have been read, as TypedArray requires.
        typedArray.recycle();

        LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then added as this view's child, so the findViewById calls
        // that follow search it.
        View           panel = li.inflate(R.layout.nui_include_panorama_layout, null);
        this.addView(panel);

        //--------------------------------------------------------------------------------------------------------------
        // Get ui references.

        mViewPager = (TiViewPager)findViewById(R.id.viewpager);
        // Container into which notifyHeadersChanged adds the headers and separators.
        mpanelHeadersLarge = (LinearLayout)findViewById(R.id.headers_large);

        //--------------------------------------------------------------------------------------------------------------
        // Offset the viewpager content.

        int  nHeadersPaddingHeight = res.getDimensionPixelSize(R.dimen.panorama_header_extra_height);
        // The top padding reserves room for the header strip. For example, a 40 px header size
        // plus 12 px extra height gives pages a 52 px top offset.
        mViewPager.setPadding(getPaddingLeft() + OFFSET_HEADER_LEFT_CONTEXT, mBigTextSize + nHeadersPaddingHeight, 0, 0);

        //--------------------------------------------------------------------------------------------------------------
        // Add the internal page change listener.

        mViewPager.setOnPageChangeListener(mOnPageChangeListenerInternal);

        //--------------------------------------------------------------------------------------------------------------
        // Add the internal page visibility change listener.

        mViewPager.setOnPageVisibilityChangeListener(mOnPageVisibilityChangeListenerInternal);

        //--------------------------------------------------------------------------------------------------------------
        // Load the header font.
        mTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Light.ttf");
    }


    /*
     * ************************************************************
     * getItemAt()
     *
     *    User interface
     * ************************************************************
     */
    /**
     * @return the Fragment at the requested position
     */
    public Fragment getItemAt(int position)
    {
        // May return null when the adapter holds no fragment at that position yet.
        PanoramaBaseAdapter   pba = (PanoramaBaseAdapter)mViewPager.getAdapter();
        return pba.getFragmentIfExists(position);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Controller methods

    /*
     * ************************************************************
     * setAdapter()
     * ************************************************************
     */
    /**
     * @param pbaAdapter - the user fragments
     */
    public void   setAdapter(PanoramaBaseAdapter  pbaAdapter)
    {
        //--------------------------------------------------------------------------------------------------------------
        // Setup the viewpager adapter.

        mViewPager.setAdapter(pbaAdapter);
    }

    /*
     * ************************************************************
     * setActiveTab()
     * ************************************************************
     */
    /**
     * @param nTabIndex - active tab index
     * @param bForce - whether to change tab unconditionally
     */
    public void     setActiveTab(int nTabIndex, boolean bForce)
    {
        //--------------------------------------------------------------------------------------------------------------
        // Change the page only if forced or no index is set yet.
        if (bForce || mnIndexCurrent == -1)
        {
            //----------------------------------------------------------------------------------------------------------
            // Get the adapter from the viewpager.
            PanoramaBaseAdapter   pba = (PanoramaBaseAdapter)mViewPager.getAdapter();

            //----------------------------------------------------------------------------------------------------------
            // Check if the tab index is within the permitted range.
            if (nTabIndex < pba.getCount())
            {
                //------------------------------------------------------------------------------------------------------
                // Change current index.

                mnIndexPrevious = mnIndexCurrent;
                // The indices are updated before the pager moves, so a page-selected callback with
                // this index finds nothing to change.
                mnIndexCurrent = nTabIndex;

                mViewPager.setCurrentItem(mnIndexCurrent);
                // Updates the headers directly, whether or not the pager reports a page change.
                updateSelectedHeader();
            }
        }
    }

    /*
     * ************************************************************
     * setActiveTab()
     * ************************************************************
     */
    /**
     * @param strTabKey - active tab key
     */
    public void     setActiveTab(String strTabKey, boolean bSmoothScroll)
    {
        //--------------------------------------------------------------------------------------------------------------
        // Get the adapter from the viewpager.
        PanoramaBaseAdapter       pba       = (PanoramaBaseAdapter)mViewPager.getAdapter();
        // Tab keys map to page positions in this ArrayMap's order.
        ArrayMap<PanoramaTabInfo> amTabInfos = pba.getTabInfos();
        // This equals the size of the tab-info map, or 0 when none is set.
        int                       nTabCount = pba.getCount();

        //--------------------------------------------------------------------------------------------------------------
        // Get the tab index for the tab with the provided key.
        int     nTabIndex = amTabInfos.indexOf(strTabKey);

        //--------------------------------------------------------------------------------------------------------------
        // Change the page only if we have a valid strKey and the provided index is within the index range.

        if (nTabIndex >= 0 && nTabIndex < nTabCount)
        {
            //--------------------------------------------------------------------------------------------------------------
            // Change current index.
            mnIndexPrevious = mnIndexCurrent;
            mnIndexCurrent  = nTabIndex;

            // Same update order as the index-based overload, with the pager scroll optionally
            // animated.
            mViewPager.setCurrentItem(mnIndexCurrent, bSmoothScroll);
            updateSelectedHeader();
        }
        else
        {
            // An unknown key gives a negative index. All known keys are collected for the report.
            String strAllKeys = PanoramaTabInfo.dumpAllTabKeys(amTabInfos);

            String   strMessage = String.format("setActiveTab(): strTabKey=%s nTabIndex=%d nTabCount=%d arTabKeys=%s",
                                                strTabKey,
                                                nTabIndex,
                                                nTabCount,
                                                strAllKeys);

            // The exception is reported silently through ACRA and not thrown, so the caller
            // continues and the active tab stays as it was.
            Exception   ex = new ArrayIndexOutOfBoundsException(strMessage);
            ACRA.getErrorReporter().handleSilentException(ex);
}
    }


    /*
     * ************************************************************
     * getActiveTabId()
     *
     *    Controllers
     * ************************************************************
     */
    /**
     * @return the active tab Id
     */
    public String     getActiveTabId()
    {
        // Reads the pager's own current item rather than mnIndexCurrent.
        PanoramaBaseAdapter       pba              = (PanoramaBaseAdapter)mViewPager.getAdapter();
        ArrayMap<PanoramaTabInfo> amTabInfos       = pba.getTabInfos();
        int                       nIndexCurrent    = mViewPager.getCurrentItem();

        if (nIndexCurrent >= 0)
        {
            PanoramaTabInfo           pti       = amTabInfos.get(nIndexCurrent);
            // Returns null when the map has no entry at the current index.
            return (pti != null) ? pti.getKey() : null;
        }

        return null;
    }

    /*
     * ************************************************************
     * notifyHeadersChanged()
     *
     *    Controllers
     * ************************************************************
     */
    public void notifyHeadersChanged()
    {
        // Rebuilds the whole header strip from the adapter's tab infos. It must run after
        // setAdapter and whenever the tab infos or their header texts change.
        LayoutInflater li             = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //--------------------------------------------------------------------------------------------------------------
        // Clear the panel and the header collections.

        mpanelHeadersLarge.removeAllViews();

        // The lists are emptied together with the panel, so list indices match the new children.
        marHeadersLarge.clear();
        marSeparatorsLarge.clear();

        //--------------------------------------------------------------------------------------------------------------
        // Get the adapter instance.

        PanoramaBaseAdapter       pba        = (PanoramaBaseAdapter)mViewPager.getAdapter();
        ArrayMap<PanoramaTabInfo> amTabInfos = pba.getTabInfos();

        //--------------------------------------------------------------------------------------------------------------
        // Recreate the headers.

        mnPageCount = amTabInfos.size();
        // Creates one header per tab info, in map order, and a separator after every header except
        // the last.
        for (int i = 0; i < mnPageCount; i++)
        {
            PanoramaTabInfo  pti = amTabInfos.get(i);
            String           strHeader = pti.getHeader();

            //----------------------------------------------------------------------------------------------------------
            // Create the large header.

            TextView labelLargeHeader = (TextView)li.inflate(R.layout.nui_include_panorama_header_item, null);

            labelLargeHeader.setText(strHeader);
            labelLargeHeader.setTextColor(mBigTextColor);
            // This tag is read by the click listener and by the fallback path of
            // updateSelectedHeaderInLayout.
            labelLargeHeader.setTag(i);
            labelLargeHeader.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            labelLargeHeader.setTypeface(mTypeface, mbBigTextBold ? Typeface.BOLD : Typeface.NORMAL);
            // The size is applied in raw pixels because mBigTextSize was read as a pixel
            // dimension.
            labelLargeHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, mBigTextSize);
            labelLargeHeader.setOnClickListener(mOnHeaderClickListener);

            //----------------------------------------------------------------------------------------------------------
            // Add the large header to the respective layout and store it in the header list.

            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Headers size to their text and fill the strip's height.
            labelLargeHeader.setLayoutParams(lp);
            mpanelHeadersLarge.addView(labelLargeHeader);
            marHeadersLarge.add(labelLargeHeader);

            //----------------------------------------------------------------------------------------------------------
            // Add separator

            if (i+1 < mnPageCount)
            {
                // For example, 3 pages give 2 separators, each as wide as panorama_header_padding.
                View          sep2 = new View(mContext);
                Resources res = mContext.getResources();
                int panoramaHeaderPadding = (int) res.getDimension(R.dimen.panorama_header_padding);
                sep2.setLayoutParams(new FrameLayout.LayoutParams(panoramaHeaderPadding, ViewGroup.LayoutParams.MATCH_PARENT));
                mpanelHeadersLarge.addView(sep2);
                marSeparatorsLarge.add(sep2);
            }

        }

        //--------------------------------------------------------------------------------------------------------------
        // Notify the adapter.

        pba.notifyDataSetChanged();

      //--------------------------------------------------------------------------------------------------------------
      // Select correct header.

      if (mnIndexCurrent != -1)
      {
          // Moves the pager back to the remembered tab after the adapter has been notified.
          PagerAdapter   pa = mViewPager.getAdapter();
          if (pa != null)
          {
              int nPageCount     = pa.getCount();
              if (mnIndexCurrent >= nPageCount)
              {
                  // Clamps a stale index to the last page, for example 4 becomes 2 when only 3
                  // pages remain; with 0 pages it becomes -1.
                  mnIndexCurrent = nPageCount-1;
              }
              mViewPager.setCurrentItem(mnIndexCurrent);
          }
        }

      mpanelHeadersLarge.invalidate();

      // Marks the current header as selected in the newly built strip.
      updateSelectedHeader();
    }

    /*
     * ************************************************************
     * addOnPageChangeListener()
     *
     *    External Interfaces
     * ************************************************************
     */
    /**
     * @param listener - page change listener
     */
    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener)
    {
        // Null listeners and duplicates are ignored, so each listener is notified at most once per
        // event.
        if (listener != null  &&  !mOnPageChangeListeners.contains(listener))
        {
            mOnPageChangeListeners.add(listener);
        }
    }


    /*
     * ************************************************************
     * removeOnPageChangeListener()
     * ************************************************************
     */
    /**
     * @param listener - page change listener
     */
    public void removeOnPageChangeListener(ViewPager.OnPageChangeListener listener)
    {
        // Removing a listener that was never added has no effect.
        mOnPageChangeListeners.remove(listener);
    }



    /*
     * ************************************************************
     * addOnPageVisibilityChangeListener()
     *
     *    External Interfaces
     * ************************************************************
     */
    /**
     * @param listener - page visibility change listener
     */
    public void addOnPageVisibilityChangeListener(TiViewPager.OnPageVisibilityChangeListener listener)
    {
        // Same rules as addOnPageChangeListener: null and duplicates are ignored.
        if (listener != null  &&  !mOnPageVisibilityChangeListeners.contains(listener))
        {
            mOnPageVisibilityChangeListeners.add(listener);
        }
    }


    /*
     * ************************************************************
     * removeOnPageVisibilityChangeListener()
     * ************************************************************
     */
    /**
     * @param listener - page visibility change listener
     */
    public void removeOnPageVisibilityChangeListener(TiViewPager.OnPageVisibilityChangeListener listener)
    {
        mOnPageVisibilityChangeListeners.remove(listener);
    }





    //------------------------------------------------------------------------------------------------------------------
    // Helper methods

    /*
     * ************************************************************
     * scrollHeaders()
     *
     *    Helper methods
     * ************************************************************
     */
    private void scrollHeaders(int position, int positionOffsetPixels)
    {
        // Does nothing when no header exists for this position, for example before
        // notifyHeadersChanged has run.
        if (position < marHeadersLarge.size())
        {
            //--------------------------------------------------------------------------------------------------------------
            // Scroll distance of one page: the header width plus the following separator, if any.
            int     nHeaderLargeX      = marHeadersLarge.get(position).getLeft();
            // The header's left edge and width are only meaningful after the strip has been laid
            // out.
            int     nLabelLargeWidth   = marHeadersLarge.get(position).getWidth();

            if (position > 0)
            {
                nHeaderLargeX     += 0;
            }
            else
            {
                nLabelLargeWidth  += 0;
            }

            if (position + 1 < mnPageCount)
            {
                // The separator after this header is included, so one full page swipe moves the
                // strip by one header plus one gap.
                nLabelLargeWidth  += marSeparatorsLarge.get(position).getWidth();
            }

          //--------------------------------------------------------------------------------------------------------------
          // Scroll headers.

          int nWidth = getWidth();
          // Skips scrolling until this view has a width, which also avoids dividing by zero.
          if (nWidth > 0)
          {
              // For example, header left 300, width 200 plus separator 20, view width 1080 and
              // offset 540 gives 300 + 540*220/1080 = 410.
              mpanelHeadersLarge.scrollTo(nHeaderLargeX + (positionOffsetPixels * nLabelLargeWidth) / nWidth, 0);
          }


      }
    }

    /*
     * ************************************************************
     * updateSelectedHeader()
     * ************************************************************
     */
    private void updateSelectedHeader()
    {
        //--------------------------------------------------------------------------------------------------------------
        // Update the big headers.

        updateSelectedHeaderInLayout(mpanelHeadersLarge, marHeadersLarge);
    }

    /*
     * ************************************************************
     * updateSelectedHeaderInLayout()
     * ************************************************************
     */
    private void updateSelectedHeaderInLayout(ViewGroup parent, ArrayList<TextView> arHeaders)
    {
        //--------------------------------------------------------------------------------------------------------------
        // If we have the header list use it to set headers.

        if (arHeaders != null  &&  mnIndexCurrent >= 0  &&  mnIndexCurrent < arHeaders.size())
        {
            //----------------------------------------------------------------------------------------------------------
            // Unselect the previous header.

            if (mnIndexPrevious != -1  &&  mnIndexPrevious < arHeaders.size())
            {
                // Only the previous header is cleared here, so any other header left selected
                // keeps its state.
                View v = arHeaders.get(mnIndexPrevious);
                v.setSelected(false);
            }

            //----------------------------------------------------------------------------------------------------------
            // Select the current header.

            View v = arHeaders.get(mnIndexCurrent);
            // The selected state drives the header's ColorStateList text color.
            v.setSelected(true);
        }
        else
        {
            //----------------------------------------------------------------------------------------------------------
            // No header list so go through all children searching for headers.

            int   nChildCount = parent.getChildCount();
            // Fallback for when the list is missing or mnIndexCurrent is out of its range. It
            // compares each header's tag with mnIndexCurrent.
            for (int i = 0; i < nChildCount; i++)
            {
                View   v = parent.getChildAt(i);
                if (v instanceof TextView)
                {
                    // Only TextView children are checked, so the plain-View separators are
                    // skipped. Each header carries an Integer tag.
                    boolean bSelected = mnIndexCurrent == (Integer)v.getTag();

                    v.setSelected(bSelected);
                }
            }
        }
    }

    /*
     * ************************************************************
     * onLayout()
     *
     *    Class lifecycle methods
     * ************************************************************
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        //--------------------------------------------------------------------------------------------------------------
        // Make sure we reposition the headers after layout.

        try
        {
            // Header positions are only known after layout, so the strip is scrolled again to the
            // current tab on every layout pass.
            if (mnIndexCurrent != -1  &&  mnPageCount > 0)
            {
                // With an offset of 0, the strip is scrolled to the left edge of the current
                // header.
                scrollHeaders(mnIndexCurrent, 0);
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            // ignore
        }
   }

    /*
     * ************************************************************
     * onSaveInstanceState()
     *
     *    State methods
     * ************************************************************
     */
    @Override protected Parcelable     onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();

        // Only the two indices and the page count are saved. Headers and tab data are rebuilt by
        // notifyHeadersChanged.
        SavedState   ss  = new SavedState(superState);
        ss.nIndexCurrent  = mnIndexCurrent;
        ss.nIndexPrevious = mnIndexPrevious;
        ss.nPageCount     = mnPageCount;

        return ss;
    }

    /*
     * ************************************************************
     * onRestoreInstanceState()
     * ************************************************************
     */
    @Override protected void    onRestoreInstanceState(Parcelable state)
    {
        // State not created by this class goes to the superclass unchanged.
        if (! (state instanceof SavedState))
        {
            super.onRestoreInstanceState(state);
        }
        else
        {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());

            // The restored indices are only applied to the header views by a later selection
            // update or header rebuild.
            mnIndexCurrent  = ss.nIndexCurrent;
            mnIndexPrevious = ss.nIndexPrevious;
            mnPageCount     = ss.nPageCount;
        }
    }


    /*
     * ************************************************************
     * SavedState
     * ************************************************************
     */
    protected static class SavedState extends BaseSavedState
    {
        /**
         * The three ints are written and read in the same order.
         */
        int     nIndexCurrent;
        int     nIndexPrevious;
        int     nPageCount;

        SavedState(Parcelable superState)
        {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);

            // Must read in exactly the order writeToParcel writes: current, previous, page count.
            nIndexCurrent  = in.readInt();
            nIndexPrevious = in.readInt();
            nPageCount     = in.readInt();
        }

        @Override public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeInt(nIndexCurrent);
            out.writeInt(nIndexPrevious);
            out.writeInt(nPageCount);
        }

        /**
         * The Parcelable creator through which SavedState instances are rebuilt from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
