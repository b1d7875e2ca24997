/*
 * ImageView that shows one of three images, chosen by an integer check state. The image ids come
 * from custom XML attributes in its own namespace. Constructors that take attributes read the ids
 * and show the unchecked image. The context-only constructor reads nothing, so all three ids stay
 * 0.
 */
package com.torvirix.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DualImageView extends ImageView {
  private static final String NAMESPACE = "http://torvirix.com/android";
  private static final String PARAM_UNCHECKED = "src_unchecked";
  private static final String PARAM_CHECKED = "src_checked";
  private static final String PARAM_INDETERMINATE = "src_indeterminate";

  public static final int STATE_UNCHECKED = 0;
  public static final int STATE_CHECKED = 1;
  public static final int STATE_INDETERMINATE = 2;

  private int mnState;
  private int mnUncheckedSrcResId;
  private int mnCheckedSrcResId;
  private int mnIndeterminateSrcResId;

  public DualImageView(Context context) {
    super(context);
  }

  public DualImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  public DualImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs);
  }

  private void init(AttributeSet attrs) {
    // An attribute that is not set yields id 0.
    mnUncheckedSrcResId = attrs.getAttributeResourceValue(NAMESPACE, PARAM_UNCHECKED, 0);
    mnCheckedSrcResId = attrs.getAttributeResourceValue(NAMESPACE, PARAM_CHECKED, 0);
    mnIndeterminateSrcResId = attrs.getAttributeResourceValue(NAMESPACE, PARAM_INDETERMINATE, 0);

    // 0 is STATE_UNCHECKED.
    setCheckState(0);
  }

  /**
   * The state is stored without a range check. For example, setCheckState(5) keeps 5 as the state
   * and passes id 0 to setImageResource.
   */
  public void setCheckState(int nState) {
    mnState = nState;

    int nStateResId = 0;
    switch (mnState) {
    case STATE_UNCHECKED:
      nStateResId = mnUncheckedSrcResId;
      break;
    case STATE_CHECKED:
      nStateResId = mnCheckedSrcResId;
      break;
    case STATE_INDETERMINATE:
      nStateResId = mnIndeterminateSrcResId;
      break;
    }

    setImageResource(nStateResId);
  }

  public int getCheckState() {
    return mnState;
  }
}
