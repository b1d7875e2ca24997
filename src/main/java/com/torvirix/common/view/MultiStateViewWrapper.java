package com.torvirix.common.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torvirix.common.util.TiLog;

/**
 * Wraps and embodies the multiple-state machine of a view.
 * The class is merely a utility to thinly wrap and structure the normally
 * complex handling of a multi-view by its state.
 *
 */

public abstract class MultiStateViewWrapper {
  private static final String MODULE_NAME = "MultiStateViewWrapper";
  private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

  //------------------------------------------------------------------------------------------------

  protected Context mContext;
  protected View mPanel;
  /**
   * States are plain ints defined by subclasses.
   */
  protected int mnStateCurrent = 0;   // Assume STATE_START is the 0th

  //------------------------------------------------------------------------------------------------

  /**
   * All sub-classes should have a state called "start".
   */
  public static final int STATE_START = 0;

  //------------------------------------------------------------------------------------------------

  public MultiStateViewWrapper(Context pContext, ViewGroup viewPanel) {
    mContext = pContext;
    mPanel = viewPanel;

    // Redundant with the field initializer
    mnStateCurrent = STATE_START;
  }

  /**
   * Sets/switches state for this state-machine.
   *
   * @param nStateNew The new state to apply to this state-machine.
   *
   * @return Returns the old state.
   */
  public int setState(int nStateNew) {
    // If the state is unchanged, onSwitchState is not called and the current state is returned.
    int nStateOld = this.mnStateCurrent;

    if (nStateNew != nStateOld) {
      TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "setState(): nStateOld=%s ==> nStateNew=%s",
          getStateAsString(nStateOld), getStateAsString(nStateNew));

      // This runs before mnStateCurrent is updated, so getState() inside it still returns the old
      // state. If it throws, the old state is kept.
      onSwitchState(nStateNew);
      this.mnStateCurrent = nStateNew;
    } else {
      TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
          "setState(): Short-circuiting state-change to the same state as the current");
    }

    return nStateOld;
  }

  /**
   * Suggestions for things to control when an activity can go <i>out-of-focus</i>(i.e., invisible).
   * <p>
   * Control the following state-machine features:<br/>
   * <ol>
   * <li>Activity alarms</li>
   * <li>Buffering tasks</li>
   * <li>Task synchronization</li>
   * </ol>
   */
  public void onPause() {
  }

  /**
   * Suggestions for activity features to turn-on when an activity gets <i>in-focus</i> (i.e., focusable).
   * <p>
   * Control the following state-machine features:
   * <ol>
   * <li>Activity alarms</li>
   * <li>Buffering tasks</li>
   * <li>Task synchronization</li>
   * </ol>
   */
  public void onResume() {
  }

  /**
   * Gets the current state as a human-readable string.
   *
   * @param nState The state to convert into a string.
   * @return String representation of the given state.
   */
  public abstract String getStateAsString(int nState);

  /**
   * Actualize the state, given by the sub-class.
   *
   * @param nStateNew The new state to switch to.
   */
  protected abstract void onSwitchState(int nStateNew);

  /**
   * Gets the state managed by this view wrapper.
   *
   * @return An int representing the state of this view.
   */
  public int getState() {
    return mnStateCurrent;
  }

}
