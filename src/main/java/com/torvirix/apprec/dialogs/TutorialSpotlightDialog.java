/*
 * Overlays a tutorial layout on the host activity and moves "hole" views in an AbsoluteLayout so
 * each one sits centered over an anchor view in the activity's own window, sized like its matching
 * spotlight view. The arguments carry parallel arrays: anchor, hole and spotlight ids share an
 * index, and so do explanation ids and explanation strings. onCreate reads the arguments before
 * setupGenericWidgets inflates the layout whose id they supply. setupWidgets wires spotlight
 * clicks, fills explanation text from HTML, registers a pre-draw listener that repositions holes
 * until a pass changes nothing, and fades the content in. A spotlight click dismisses the dialog
 * and notifies the activity if it implements OnSpotlightClickListener.
 */
package com.torvirix.apprec.dialogs;

import android.app.Dialog;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.common.TiBaseDialog;

public class TutorialSpotlightDialog extends TiBaseDialog {
    public static final String MODULE_NAME = "TutorialSpotlightDialog";
    
    /**
     * Indices into the two-element arrays that getLocationOnScreen and getLocationInWindow fill: x
     * at 0, y at 1.
     */
    public static final int COORDINATE_X = 0;
    public static final int COORDINATE_Y = 1;

    private static final String BUNDLE_KEY_FLURRY_PREFIX = "flurry_prefix";
    private static final String BUNDLE_KEY_WIDTH = "width";
    private static final String BUNDLE_KEY_HEIGHT = "height";
    private static final String BUNDLE_KEY_LAYOUT_RES_ID = "layout_resid";
    private static final String BUNDLE_KEY_ANCHOR_RES_IDS = "anchor_resids";
    private static final String BUNDLE_KEY_HOLE_RES_IDS = "hole_resids";
    private static final String BUNDLE_KEY_SPOTLIGHT_RES_IDS = "spotlight_resids";
    private static final String BUNDLE_KEY_EXPLANATION_RES_IDS = "explanation_resids";
    private static final String BUNDLE_KEY_EXPLANATIONS = "explanations";
    
    protected String mstrUiPathSource;
    protected String mstrFlurryPrefix;
    protected int mnWidth;
    protected int mnHeight;
    protected int mnLayoutResId;
    /**
     * layoutSpotlights indexes the anchor and hole arrays by the spotlight array's length, so both
     * must be at least that long. marExplanations must likewise be at least as long as
     * marExplanationResIds.
     */
    protected int[] marAnchorResIds;
    protected int[] marHoleResIds;
    protected int[] marSpotlightResIds;
    protected int[] marExplanationResIds;
    protected String[] marExplanations;

    /**
     * Implemented by the host activity to receive the spotlight tap after the dialog is dismissed.
     */
    public interface OnSpotlightClickListener {
        public void onClickSpotlight(int nLayoutResId, View spotlight);
    }
    
    public static TutorialSpotlightDialog newInstance(String strFlurryPrefix,
                int width, int height, int nLayoutResId,
                int[] arAnchorResIds, int[] arHoleResIds,
                int[] arSpotlightResIds, int[] arExplanationResIds,
                String[] arExplanations) {
        TutorialSpotlightDialog f = new TutorialSpotlightDialog();
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_FLURRY_PREFIX, strFlurryPrefix);
        args.putInt(BUNDLE_KEY_WIDTH, width);
        args.putInt(BUNDLE_KEY_HEIGHT, height);
        args.putInt(BUNDLE_KEY_LAYOUT_RES_ID, nLayoutResId);
        args.putIntArray(BUNDLE_KEY_ANCHOR_RES_IDS, arAnchorResIds);
        args.putIntArray(BUNDLE_KEY_HOLE_RES_IDS, arHoleResIds);
        args.putIntArray(BUNDLE_KEY_SPOTLIGHT_RES_IDS, arSpotlightResIds);
        args.putIntArray(BUNDLE_KEY_EXPLANATION_RES_IDS, arExplanationResIds);
        args.putStringArray(BUNDLE_KEY_EXPLANATIONS, arExplanations);
        f.setArguments(args);
        return f;
    }
    
    public TutorialSpotlightDialog() {
        super(MODULE_NAME);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Parsed here because onCreate precedes onCreateView, so mnLayoutResId is set before
            // setupGenericWidgets inflates it.
            processInvocationArguments(args);
        }

        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Panel);
    }
    
    @Override
    protected View setupGenericWidgets(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(mnLayoutResId, container, false);

        return root;
    }
    
    @Override
    protected void processInvocationArguments(Bundle args) {
        mstrFlurryPrefix = args.getString(BUNDLE_KEY_FLURRY_PREFIX);
        mnWidth = args.getInt(BUNDLE_KEY_WIDTH);
        mnHeight = args.getInt(BUNDLE_KEY_HEIGHT);
        mnLayoutResId = args.getInt(BUNDLE_KEY_LAYOUT_RES_ID);
        marAnchorResIds = args.getIntArray(BUNDLE_KEY_ANCHOR_RES_IDS);
        marHoleResIds = args.getIntArray(BUNDLE_KEY_HOLE_RES_IDS);
        marSpotlightResIds = args.getIntArray(BUNDLE_KEY_SPOTLIGHT_RES_IDS);
        marExplanationResIds = args.getIntArray(BUNDLE_KEY_EXPLANATION_RES_IDS);
        marExplanations = args.getStringArray(BUNDLE_KEY_EXPLANATIONS);
    }
    
    @Override
    protected void setupWindow(Window window) {
        WindowManager.LayoutParams lp = window.getAttributes();
    
        // Raw values from the arguments; they may be pixel sizes or the MATCH_PARENT and
        // WRAP_CONTENT constants. With no arguments both are 0.
        lp.width = mnWidth;
        lp.height = mnHeight;
    
        window.setAttributes(lp);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();

            // Applied in onStart because the dialog window exists by then, and reapplied on every
            // start.
            setupWindow(window);
        }
    }
    
    private void listenToPreDraw(View root) {
        ViewTreeObserver vto = root.getViewTreeObserver();

        // Never removed in this class, so the listener runs before every draw of the root.
        vto.addOnPreDrawListener(mOnPreDrawListener);

    }

    private ViewTreeObserver.OnPreDrawListener mOnPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            View root = getView();
            boolean bChanged = layoutSpotlights(root);

            // Returning false cancels the current frame. A pass that moves a hole therefore skips
            // that draw, the new layout runs, and the next pass finds nothing to change and
            // returns true.
            return (!bChanged);
        }
    };

    private boolean layoutSpotlights(View root) {
        boolean bChanged = false;

        if (marSpotlightResIds != null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                int nItemCount = marSpotlightResIds.length;

                for (int i = 0; i < nItemCount; ++i) {
                    int nAnchorResId = marAnchorResIds[i];
                    int nHoleResId = marHoleResIds[i];
                    int nSpotlightResId = marSpotlightResIds[i];

                    // Looked up in the activity's decor view, not in the dialog, because the
                    // anchor belongs to the screen underneath.
                    View viewAnchor = getAnchorViewById(activity, nAnchorResId);

                    View viewHole = root.findViewById(nHoleResId);
                    View viewSpotlight = root.findViewById(nSpotlightResId);

                    Point ptCenter = getAnchorViewCenter(root, viewAnchor);
                    // A missing anchor leaves that hole where it is.
                    if (ptCenter == null) {
                        continue;
                    }
                    int nSpotlightCenterX = ptCenter.x;
                    int nSpotlightCenterY = ptCenter.y;
                    int nSpotlightWidth = viewSpotlight.getWidth();
                    int nSpotlightHeight = viewSpotlight.getHeight();
                    // Example: anchor center (200, 300) with a 100x60 spotlight puts the hole at
                    // (150, 270), sized 100x60.
                    int nSpotlightX = nSpotlightCenterX - nSpotlightWidth / 2;
                    int nSpotlightY = nSpotlightCenterY - nSpotlightHeight / 2;

                    // The hole's parent must be an AbsoluteLayout, or this cast throws
                    // ClassCastException.
                    AbsoluteLayout.LayoutParams lpHole = (AbsoluteLayout.LayoutParams) viewHole.getLayoutParams();
                    // Params are written only when they differ. setLayoutParams requests a new
                    // layout, and writing on every pass would make onPreDraw return false forever,
                    // so nothing would draw.
                    if (lpHole.x != nSpotlightX
                            || lpHole.y != nSpotlightY
                            || lpHole.width != nSpotlightWidth
                            || lpHole.height != nSpotlightHeight) {
                        setViewAbsPos(lpHole, nSpotlightX, nSpotlightY, nSpotlightWidth, nSpotlightHeight);

                        viewHole.setLayoutParams(lpHole);
                        bChanged = true;
                    }
                }
            }
        }

        return bChanged;
    }

    private void setViewAbsPos(AbsoluteLayout.LayoutParams lp, int nX, int nY, int nWidth, int nHeight) {
        lp.x = nX;
        lp.y = nY;
        lp.width = nWidth;
        lp.height = nHeight;
    }

    @Override
    protected void setupWidgets(Bundle savedInstanceState) {
        if (marSpotlightResIds != null) {
            int nItemCount = marSpotlightResIds.length;
            for (int i = 0; i < nItemCount; ++i) {
                int nSpotlightResId = marSpotlightResIds[i];
                // mviewRoot must contain every spotlight id, or the call below throws
                // NullPointerException.
                View viewSpotlight = mviewRoot.findViewById(nSpotlightResId);

                viewSpotlight.setOnClickListener(mOnSpotlightClickListener);
            }
        }

        if (marExplanationResIds != null) {
            int nItemCount = marExplanationResIds.length;
            for (int i = 0; i < nItemCount; ++i) {
                int nExplanationResId = marExplanationResIds[i];
                String strExplanation = marExplanations[i];
                TextView tvExplanation = (TextView) mviewRoot.findViewById(nExplanationResId);

                // Explanation strings may contain HTML markup; Html.fromHtml turns it into styled
                // text.
                tvExplanation.setText(Html.fromHtml(strExplanation));
            }
        }

        // Allows us to update movable items when coordinates change
        listenToPreDraw(mviewRoot);

        // Fade in the whole dialog content
        Animation animation = AnimationUtils.loadAnimation(mContext,
                R.anim.slow_fragment_fade_in);
        // Attached to the root view, so the fade plays as the content is drawn.
        mviewRoot.setAnimation(animation);
    }

    public static View getAnchorViewById(FragmentActivity activity, int nResId) {
        View viewAnchor = null;

        // Returns null when there is no activity or the id is not found in its window.
        if (activity != null) {
            Window window = activity.getWindow();
            View root = window.getDecorView();

            viewAnchor = root.findViewById(nResId);
        }

        return viewAnchor;
    }

    /**
     * Fetch the center of an anchor view target.
     * 
     * @return the point representing the center of an anchor view.
     */
    public static Point getAnchorViewCenter(View root, View viewAnchor) {
        Point point = null;

        if (viewAnchor != null) {
            // adjust for a top status bar or the software back/home/menu
            // button bar.
            int[]arCoordinatesRoot = new int[2];
            int[]arCoordinatesAnchor = new int[2];

            // The root's screen y is subtracted from the anchor's window y to turn it into a
            // root-relative offset that clears a top status bar. Example: root at screen y 75 and
            // anchor in-window at (40, 275), size 100x50, give top 200 and center (90, 225). x
            // gets no such adjustment.
            root.getLocationOnScreen(arCoordinatesRoot);
            viewAnchor.getLocationInWindow(arCoordinatesAnchor);

            int nTopOffset = arCoordinatesRoot[1];
            int nLeft = arCoordinatesAnchor[0];
            int nTop = arCoordinatesAnchor[1] - nTopOffset;
            int nWidth = viewAnchor.getWidth();
            int nHeight = viewAnchor.getHeight();

            point = new Point(nLeft + nWidth / 2, nTop + nHeight / 2);
        }

        return point;
    }

    public static Rect getAnchorViewBounds(View viewAnchor) {
        Rect rect = null;

        // Unlike getAnchorViewCenter, these bounds stay in raw window coordinates, with no root
        // offset subtracted.
        if (viewAnchor != null) {
            int[]arCoordinates = new int[2];

            viewAnchor.getLocationInWindow(arCoordinates);

            int nLeft = arCoordinates[0];
            int nTop = arCoordinates[1];

            int nWidth = viewAnchor.getWidth();
            int nHeight = viewAnchor.getHeight();

            rect = new Rect(nLeft, nTop, nLeft + nWidth, nTop + nHeight);
        }

        return rect;
    }

    private View.OnClickListener mOnSpotlightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dismisses before notifying, so the callback runs with the overlay already closing.
            dismiss();

            FragmentActivity activity = getActivity();
            if (activity != null) {
                try {
                    // If the activity does not implement the interface, the ClassCastException is
                    // caught and nothing happens. Exceptions thrown inside the callback are
                    // swallowed the same way.
                    OnSpotlightClickListener callback = (OnSpotlightClickListener) activity;
                    callback.onClickSpotlight(mnLayoutResId, view);
                } catch (Exception exp) {
                }
            }
        }
    };
}
