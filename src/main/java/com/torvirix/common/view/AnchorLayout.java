package com.torvirix.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.torvirix.common.R;

/**
 * <p>
 * A Layout where the positions of the children are described
 * relative to the anchor they are attached to, relative to their
 * container, or in absolute terms. Note that in contrast to the
 * "RelativeLayout", only anchors can be specified; children can't
 * relate to other children.
 * </p>
 *
 * <p>
 * Also, this is a pure layout class that does most of the work in
 * onLayout(), which is not desirable for performance-critical scenarios.
 * </p>
 *
 * <p>
 * See the XML reference documentation for supported XML attributes.
 * </p>
 */
public class AnchorLayout extends ViewGroup {

  /**
   * Rule that aligns a child's right edge with the left edge of the anchor.
   */
  public static final int LEFT_OF = 0;

  /**
   * Rule that aligns a child's left edge with the right edge of the anchor.
   */
  public static final int RIGHT_OF = 1;

  /**
   * Rule that aligns a child's bottom edge with the top edge of the anchor.
   */
  public static final int ABOVE = 2;

  /**
   * Rule that aligns a child's top edge with the bottom edge of the anchor.
   */
  public static final int BELOW = 3;

  /**
   * Rule that aligns a child's baseline with the baseline of the anchor.
   */
  public static final int ALIGN_BASELINE = 4;

  /**
   * Rule that aligns a child's left edge with the left edge of the anchor.
   */
  public static final int ALIGN_LEFT = 5;

  /**
   * Rule that aligns a child's top edge with the top edge of the anchor.
   */
  public static final int ALIGN_TOP = 6;

  /**
   * Rule that aligns a child's right edge with the right edge of the anchor.
   */
  public static final int ALIGN_RIGHT = 7;

  /**
   * Rule that aligns a child's bottom edge with the bottom edge of the anchor.
   */
  public static final int ALIGN_BOTTOM = 8;

  /**
   * Rule that causes a child to be centered with the center of the anchor.
   */
  public static final int ALIGN_CENTERS_HORIZONTAL = 9;

  /**
   * Rule that causes a child to be centered with the center of the anchor.
   */
  public static final int ALIGN_CENTERS_VERTICAL = 10;

  /**
   * Rule that centers the child with respect to the bounds of its container.
   * The value is either "true" to set the rule or "false" to not set the rule.
   */
  public static final int CENTER_HORIZONTAL = 11;

  /**
   * Rule that centers the child with respect to the bounds of its container.
   * The value is either "true" to set the rule or "false" to not set the rule.
   */
  public static final int CENTER_VERTICAL = 12;

  /**
   * This is the length of every LayoutParams rule array. Each rule constant above must stay below
   * it.
   */
  public static final int VERB_COUNT = 13;

  /**
   * The mask of all supported measured states.
   */
  public static final int MEASURED_STATE_MASK = 0xff000000;

  /**
   * Measured state bit indicating that the measured view was too small for some or all of the content.
   */
  public static final int MEASURED_STATE_TOO_SMALL = 0x01000000;

  //------------------------------------------------------------------------------------------------

  public AnchorLayout(Context pContext) {
    super(pContext);
  }

  //------------------------------------------------------------------------------------------------

  public AnchorLayout(Context pContext,
      AttributeSet attrs) {
    super(pContext, attrs);
  }

  //------------------------------------------------------------------------------------------------

  public AnchorLayout(Context pContext,
      AttributeSet attrs,
      int defStyle) {
    super(pContext, attrs, defStyle);
  }

  //-----------------------------------------------------------------------------------------------

  protected void measureChildren(int nWidthMeasureSpec,
      int nHeightMeasureSpec) {
    // Padding is passed as space already used, so children are measured inside the padded area.
    // GONE children are skipped and keep their previous measurement.
    final int nChildren = getChildCount();
    int nPaddedWidth = getPaddingLeft() + getPaddingRight();
    int nPaddedHeight = getPaddingTop() + getPaddingBottom();

    /*
     * Successively measure all children
     */
    for (int i = 0; i < nChildren; ++i) {
      final View child = getChildAt(i);

      if (child.getVisibility() != GONE) {
        measureChildWithMargins(child, nWidthMeasureSpec, nPaddedWidth, nHeightMeasureSpec, nPaddedHeight);
      }
    }
  }

  //-----------------------------------------------------------------------------------------------

  // @todo Use child margins
  protected void onMeasure(int nWidthMeasureSpec,
      int nHeightMeasureSpec) {
    // The content size is the farthest right and bottom edge of any visible child at its stored
    // x/y, plus padding. For example, children at x=10 with width 50 and x=0 with width 40 give
    // 60, and 60 plus 8 of horizontal padding gives 68.
    int nMaxWidth = 0;
    int nMaxHeight = 0;
    final int nChildren = getChildCount();

    /*
     * Determine suggested width and height
     */
    measureChildren(nWidthMeasureSpec, nHeightMeasureSpec);

    for (int i = 0; i < nChildren; ++i) {
      final View child = getChildAt(i);

      if (child.getVisibility() != GONE) {
        final AnchorLayout.LayoutParams layoutParams = (AnchorLayout.LayoutParams)child.getLayoutParams();
        // x and y are written back by onLayout. This means the measure uses the positions from the
        // previous layout pass, or the XML or constructor values before the first one.
        final int nChildRight = layoutParams.x + child.getMeasuredWidth();
        final int nChildBottom = layoutParams.y + child.getMeasuredHeight();

        nMaxWidth = Math.max(nMaxWidth, nChildRight);
        nMaxHeight = Math.max(nMaxHeight, nChildBottom);
      }
    }

    /*
     * Account for padding
     */
    nMaxWidth += getPaddingLeft() + getPaddingRight();
    nMaxHeight += getPaddingTop() + getPaddingBottom();

    // Height is raised to the suggested minimum here, and width gets the same clamp in the call
    // below.
    nMaxHeight = Math.max(nMaxHeight, getSuggestedMinimumHeight());

    setMeasuredDimension(
        resolveSizeAndStateMine(Math.max(nMaxWidth, getSuggestedMinimumWidth()), nWidthMeasureSpec, 0),
        resolveSizeAndStateMine(nMaxHeight, nHeightMeasureSpec, 0));
  }

  //-----------------------------------------------------------------------------------------------

  public static int resolveSizeAndStateMine(int nSize,
      int nMeasureSpec,
      int nChildMeasuredState) {
    // UNSPECIFIED keeps the desired size and EXACTLY takes the spec size. AT_MOST caps the size at
    // the spec size and flags it as too small. For example, nSize 300 under AT_MOST 200 gives 200
    // | 0x01000000.
    int result = nSize;
    int specMode = MeasureSpec.getMode(nMeasureSpec);
    int specSize = MeasureSpec.getSize(nMeasureSpec);

    switch (specMode) {
    case MeasureSpec.UNSPECIFIED:
      result = nSize;
      break;

    case MeasureSpec.AT_MOST:
      if (specSize < nSize) {
        result = specSize | MEASURED_STATE_TOO_SMALL;
      } else {
        result = nSize;
      }
      break;

    case MeasureSpec.EXACTLY:
      result = specSize;
      break;
    }

    // Only the top eight state bits of the child are merged, so the size bits are left untouched.
    return result | (nChildMeasuredState & MEASURED_STATE_MASK);
  }

  //-----------------------------------------------------------------------------------------------

  @Override
  protected void onLayout(boolean bChanged,
      int nLeft,
      int nTop,
      int nRight,
      int nBottom) {
    // These values are not reset for each child. If a child's rules set no horizontal or vertical
    // position, it keeps the value left by the previous child, or 0 for the first child.
    int nPosX = 0;
    int nPosY = 0;
    final int nChildCount = getChildCount();
    final View viewRoot = getRootView();
    final int[] arAnchorCoordinates = new int[2];
    final int[] arOwnCoordinates = new int[2];

    for (int i = 0; i < nChildCount; ++i) {
      final View viewChild = getChildAt(i);
      final LayoutParams lp = (LayoutParams)viewChild.getLayoutParams();
      final int nWidth = viewChild.getMeasuredWidth();
      final int nHeight = viewChild.getMeasuredHeight();
      // The anchor is searched for in the whole tree from the root, so it need not be a sibling.
      // If no view has that id, the child is placed at its x/y or centered in the container.
      final View viewAnchor = viewRoot.findViewById(lp.mAnchor);

      if (viewAnchor != null) {
        // Anchor edges are converted from window coordinates to coordinates relative to this layout.
        viewAnchor.getLocationInWindow(arAnchorCoordinates);
        getLocationInWindow(arOwnCoordinates);

        final int nAnchorWidth = viewAnchor.getWidth();
        final int nAnchorHeight = viewAnchor.getHeight();
        final int nAnchorLeft = arAnchorCoordinates[0] - arOwnCoordinates[0];
        final int nAnchorTop = arAnchorCoordinates[1] - arOwnCoordinates[1];
        final int nAnchorRight = nAnchorLeft + nAnchorWidth;
        final int nAnchorBottom = nAnchorTop + nAnchorHeight;
        final boolean[] rules = lp.mRules;

        // Only the first horizontal rule that is set applies, in the order checked here.
        if (rules[LEFT_OF]) {
          // Align right edge
          nPosX = nAnchorLeft - nWidth;
        } else if (rules[RIGHT_OF]) {
          // Align left edge
          nPosX = nAnchorRight;
        } else if (rules[ALIGN_LEFT]) {
          // Align left with left edges
          nPosX = nAnchorLeft;
        } else if (rules[ALIGN_RIGHT]) {
          // Align right with right edges
          nPosX = nAnchorRight - nWidth;
        } else if (rules[ALIGN_CENTERS_HORIZONTAL]) {
          // Align centers
          final int nCenterX = nAnchorLeft + (nAnchorWidth / 2);

          // For example, anchor left 100 and width 50 give a center of 125, and a child of width
          // 20 then starts at 115.
          nPosX = nCenterX - (nWidth / 2);
        } else if (rules[CENTER_HORIZONTAL]) {
          // Center within container
          nPosX = (getWidth() - nWidth) / 2;
        }

        // Only the first vertical rule that is set applies. ALIGN_BASELINE leaves Y unchanged and
        // still blocks the rules after it.
        if (rules[ABOVE]) {
          // Align bottom edge
          nPosY = nAnchorTop - nHeight;
        } else if (rules[BELOW]) {
          // Align top edge
          nPosY = nAnchorBottom;
        } else if (rules[ALIGN_BASELINE]) {
          // @todo Baseline alignment
        } else if (rules[ALIGN_TOP]) {
          // Align top with top edges
          nPosY = nAnchorTop;
        } else if (rules[ALIGN_BOTTOM]) {
          // Align bottom with bottom edges
          nPosY = nAnchorBottom - nHeight;
        } else if (rules[ALIGN_CENTERS_VERTICAL]) {
          // Align centers
          final int nCenterY = nAnchorTop + (nAnchorHeight / 2);

          nPosY = nCenterY - (nHeight / 2);
        } else if (rules[CENTER_VERTICAL]) {
          // Center within container
          nPosY = (getHeight() - nHeight) / 2;
        }
      } else {
        final boolean[] rules = lp.mRules;

        nPosX = rules[CENTER_HORIZONTAL] ? (getWidth() - nWidth) / 2 : lp.x;
        nPosY = rules[CENTER_VERTICAL] ? (getHeight() - nHeight) / 2 : lp.y;
      }

      // The positions are stored so the next onMeasure can size the container from them.
      lp.x = nPosX;
      lp.y = nPosY;

      viewChild.setLayoutParams(lp);
      viewChild.layout(nPosX, nPosY, nPosX + nWidth, nPosY + nHeight);
    }
  }

  //-----------------------------------------------------------------------------------------------

  protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
    // Defaults are wrap-content at 0,0, with no anchor and no rules.
    return new AnchorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  //-----------------------------------------------------------------------------------------------

  protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
    // Params of any other type are converted through generateLayoutParams(ViewGroup.LayoutParams)
    // when a child is added.
    return p instanceof AnchorLayout.LayoutParams;
  }

  //-----------------------------------------------------------------------------------------------

  protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
    // The static type selects the ViewGroup.LayoutParams constructor. Only width and height carry
    // over, and the result has x, y and anchor 0 and no rules.
    return new AnchorLayout.LayoutParams(p);
  }

  //-----------------------------------------------------------------------------------------------

  public LayoutParams generateLayoutParams(AttributeSet attrs) {
    return new AnchorLayout.LayoutParams(getContext(), attrs);
  }

  //-----------------------------------------------------------------------------------------------

  public static class LayoutParams extends ViewGroup.MarginLayoutParams {

    /**
     * The x-position relative to the container
     */
    public int x;

    /**
     * The y-position relative to the container
     */
    public int y;

    //===============================================================================================

    private int mAnchor = 0;
    /**
     * Holds one flag per rule, indexed by the rule constants.
     */
    private boolean[] mRules = new boolean[VERB_COUNT];

    //-----------------------------------------------------------------------------------------------

    /**
     *
     * @param w the desired width
     * @param h the desired height
     */
    public LayoutParams(int w,
        int h) {
      super(w, h);
      x = 0;
      y = 0;
    }

    //-----------------------------------------------------------------------------------------------

    /**
     *
     * @param w the desired width
     * @param h the desired height
     * @param nX the x-position relative to the container
     * @param nY the y-position relative to the container
     */
    public LayoutParams(int w,
        int h,
        int nX,
        int nY) {
      super(w, h);
      x = nX;
      y = nY;
    }

    //-----------------------------------------------------------------------------------------------

    public LayoutParams(Context pContext,
        AttributeSet attrs) {
      super(pContext, attrs);

      // The case labels below are indices into R.styleable.AnchorLayout, so attribute order in
      // that styleable must match them.
      final TypedArray typedArray = pContext.obtainStyledAttributes(attrs, R.styleable.AnchorLayout);

      // Indices 0 and 1 of the styleable hold the x and y positions
      x = typedArray.getDimensionPixelOffset(0, 0);
      // Absent x or y attributes default to 0.
      y = typedArray.getDimensionPixelOffset(1, 0);

      /*
       * Read the anchor and rules from XML
       */
      final boolean[] rules = mRules;
      final int nCount = typedArray.getIndexCount();

      for (int i = 0; i < nCount; ++i) {
        final int attr = typedArray.getIndex(i);

        // Index 2 is the anchor. Index n from 3 to 15 sets rule n-3; for example, 12 maps to
        // ALIGN_CENTERS_HORIZONTAL (9).
        switch (attr) {
        case 2:
          // 0 means that no anchor was given.
          mAnchor = typedArray.getResourceId(attr, 0);
          break;

        case 3:
          rules[LEFT_OF] = typedArray.getBoolean(attr, false);
          break;

        case 4:
          rules[RIGHT_OF] = typedArray.getBoolean(attr, false);
          break;

        case 5:
          rules[ABOVE] = typedArray.getBoolean(attr, false);
          break;

        case 6:
          rules[BELOW] = typedArray.getBoolean(attr, false);
          break;

        case 7:
          rules[ALIGN_BASELINE] = typedArray.getBoolean(attr, false);
          break;

        case 8:
          rules[ALIGN_LEFT] = typedArray.getBoolean(attr, false);
          break;

        case 9:
          rules[ALIGN_TOP] = typedArray.getBoolean(attr, false);
          break;

        case 10:
          rules[ALIGN_RIGHT] = typedArray.getBoolean(attr, false);
          break;

        case 11:
          rules[ALIGN_BOTTOM] = typedArray.getBoolean(attr, false);
          break;

        case 12:
          rules[ALIGN_CENTERS_HORIZONTAL] = typedArray.getBoolean(attr, false);
          break;

        case 13:
          rules[ALIGN_CENTERS_VERTICAL] = typedArray.getBoolean(attr, false);
          break;

        case 14:
          rules[CENTER_HORIZONTAL] = typedArray.getBoolean(attr, false);
          break;

        case 15:
          rules[CENTER_VERTICAL] = typedArray.getBoolean(attr, false);
          break;
        }
      }

      /*
       * This resource can be now used for another parse
       */
      typedArray.recycle();
    }

    //-----------------------------------------------------------------------------------------------

    public LayoutParams(ViewGroup.LayoutParams source) {
      // Copies are made with x, y and anchor 0 and no rules set.
      super(source);
    }

    //-----------------------------------------------------------------------------------------------

    public LayoutParams(ViewGroup.MarginLayoutParams source) {
      super(source);
    }

    public int getAnchor() {
      return mAnchor;
    }

    /**
     * This returns the live array, so changes to it affect the next layout.
     */
    public boolean[] getRules() {
      return mRules;
    }
  }
}
