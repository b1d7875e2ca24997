/*
 * Abstract state wrapper for a panel that shows one of four things at a time: a data pane, a
 * spinner, a message label or a communication-error panel. The views are found in the panel by id
 * at construction, and the subclass supplies the error panel. onSwitchState maps each state to a
 * handler that sets the four visibilities and starts or stops the spinner's rotation. The spinner
 * also stops on pause and restarts on resume while loading.
 */
package com.torvirix.common.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.torvirix.common.R;
import com.torvirix.common.util.TiLog;
import com.torvirix.common.util.Versioning;

public abstract class TiBaseDataPaneStateView extends MultiStateViewWrapper
{
    private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
    private static final String MODULE_NAME = "TiBaseDataPaneStateView";

    /**
     * These states sit alongside the base class's STATE_START.
     */
    public static final int STATE_LOADING = 1;
    public static final int STATE_DISPLAY_DATA = 2;
    public static final int STATE_COMM_ERROR = 3;
    public static final int STATE_MESSAGE = 4;

    protected View mpaneData;
    protected View mpanelProgress;
    protected TextView mlabelMessage;
    protected View mpaneCommError;
    protected boolean mbAnimatingSpinner;
    protected Animation mAnimRotation;

    public TiBaseDataPaneStateView(Context context, ViewGroup panel, int nDataPaneViewId)
    {
	super(context, panel);

	// -1 means no data pane yet; setDataPane can supply one later, and until then visibility
	// changes skip it.
	if (nDataPaneViewId != -1)
	{
	    mpaneData = panel.findViewById(nDataPaneViewId);
	}

	mpanelProgress = panel.findViewById(R.id.pbar);
	mAnimRotation = AnimationUtils.loadAnimation(mContext, R.anim.pbar_anim);

	mlabelMessage = (TextView) panel.findViewById(R.id.label_message);

	// Called from the constructor, so the subclass override runs before the subclass's own field
	// initializers and constructor body.
	mpaneCommError = getCommErrorPanel(panel);

	// Missing views are only logged; the state handlers and setMessage use them without null
	// checks, so the layout must provide all three.
	if ((mpanelProgress == null) ||
		(mlabelMessage == null) ||
		(mpaneCommError == null))
	{
	    TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "EXITING - mpaneData=%s (OK if NULL), mpanelProgress=%s, mlabelMessage=%s, mpaneCommError=%s",
		    Versioning.isNull(mpaneData),
		    Versioning.isNull(mpanelProgress),
		    Versioning.isNull(mlabelMessage),
		    Versioning.isNull(mpaneCommError));
	}
    }

    protected abstract View getCommErrorPanel(ViewGroup panel);

    public void setMessage(CharSequence csMessage)
    {
	mlabelMessage.setText(csMessage);
    }

    public void setMessage(int nMessageResId)
    {
	mlabelMessage.setText(nMessageResId);
    }

    public void setDataPane(int nDataPaneViewId)
    {
	mpaneData = mPanel.findViewById(nDataPaneViewId);
    }

    public void setDataPane(View paneData)
    {
	mpaneData = paneData;
    }

    @Override
    protected void onSwitchState(int nStateNew)
    {
	switch (nStateNew)
	{
	    case STATE_START:
	    {
		onStart();
	    }
	    break;

	    case STATE_LOADING:
	    {
		onLoading();
	    }
	    break;

	    case STATE_DISPLAY_DATA:
	    {
		onDisplayData();
	    }
	    break;

	    case STATE_COMM_ERROR:
	    {
		onCommError();
	    }
	    break;

	    case STATE_MESSAGE:
	    {
		onDisplayMessage();
	    }
	    break;
	}
    }

    @Override
    public String getStateAsString(int nState)
    {
	// Unknown states give an empty string.
	String strState = "";

	switch (nState)
	{
	    case STATE_START:
	    {
		strState = "STATE_START";
	    }
	    break;

	    case STATE_LOADING:
	    {
		strState = "STATE_LOADING";
	    }
	    break;

	    case STATE_DISPLAY_DATA:
	    {
		strState = "STATE_DISPLAY_DATA";
	    }
	    break;

	    case STATE_COMM_ERROR:
	    {
		strState = "STATE_COMM_ERROR";
	    }
	    break;

	    case STATE_MESSAGE:
	    {
		strState = "STATE_MESSAGE";
	    }
	    break;

	    default:
	    {
	    }
	    break;
	}

	return strState;
    }

    protected void onStart()
    {
	setDataPaneVisibility(false);
	mpanelProgress.setVisibility(View.GONE);
	mlabelMessage.setVisibility(View.GONE);
	mpaneCommError.setVisibility(View.GONE);
    }

    protected void onLoading()
    {
	setDataPaneVisibility(false);
	mpanelProgress.setVisibility(View.VISIBLE);
	mlabelMessage.setVisibility(View.GONE);
	mpaneCommError.setVisibility(View.GONE);

	startSpinnerAnimation(mContext);
    }

    protected void onDisplayData()
    {
	setDataPaneVisibility(true);
	mpanelProgress.setVisibility(View.GONE);
	mlabelMessage.setVisibility(View.GONE);
	mpaneCommError.setVisibility(View.GONE);
	// The spinner is stopped here only when mnStateCurrent is STATE_LOADING; stopSpinnerAnimation
	// also checks mbAnimatingSpinner, so an extra call does nothing.
	if (mnStateCurrent == STATE_LOADING)
	{
	    stopSpinnerAnimation();
	}
    }

    protected void onCommError()
    {
	setDataPaneVisibility(false);
	mpanelProgress.setVisibility(View.GONE);
	mlabelMessage.setVisibility(View.GONE);
	mpaneCommError.setVisibility(View.VISIBLE);
	if (mnStateCurrent == STATE_LOADING)
	{
	    stopSpinnerAnimation();
	}
    }

    protected void onDisplayMessage()
    {
	setDataPaneVisibility(false);
	mpanelProgress.setVisibility(View.GONE);
	mlabelMessage.setVisibility(View.VISIBLE);
	mpaneCommError.setVisibility(View.GONE);
	if (mnStateCurrent == STATE_LOADING)
	{
	    stopSpinnerAnimation();
	}
    }

    @Override
    public void onPause()
    {
	super.onPause();
	// Pausing and resuming only touch the rotation while loading, which is the only state that
	// starts it.
	if (mnStateCurrent == STATE_LOADING)
	{
	    stopSpinnerAnimation();
	}
    }

    @Override
    public void onResume()
    {
	super.onResume();
	if (mnStateCurrent == STATE_LOADING)
	{
	    startSpinnerAnimation(mContext);
	}
    }

    protected void startSpinnerAnimation(Context context)
    {
	// The flag keeps a repeated call, such as onResume after onLoading, from restarting the
	// rotation.
	if (!mbAnimatingSpinner)
	{
	    mbAnimatingSpinner = true;
	    mpanelProgress.startAnimation(mAnimRotation);
	}
    }

    protected void stopSpinnerAnimation()
    {
	if (mbAnimatingSpinner)
	{
	    mbAnimatingSpinner = false;
	    mpanelProgress.clearAnimation();
	}
    }

    public void hideProgressBar()
    {
	// Hides the spinner without changing the state or clearing its animation.
	mpanelProgress.setVisibility(View.GONE);
    }

    protected void setDataPaneVisibility(boolean bIsVisible)
    {
	if (mpaneData != null)
	{
	    // INVISIBLE rather than GONE keeps the pane's layout space while it is hidden.
	    mpaneData.setVisibility((bIsVisible) ? View.VISIBLE : View.INVISIBLE);
	}
    }
}
