/*
 * Clips its children to a pill-shaped rounded rectangle. Hardware acceleration is turned off when
 * the view is created, and whether the canvas is accelerated is checked once on the first draw and
 * then cached. The clip is applied only when the canvas is not accelerated.
 */
package com.torvirix.apprec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.torvirix.common.util.ViewUtils;

/** Extension of RelativeLayout that clips its children to a rounded rectangle when drawn in software. */
public class ClipRelativeLayout extends RelativeLayout {
    private static final byte HARDWARE_ACCEL_UNKNOWN = 0;
    private static final byte HARDWARE_ACCEL_ON = 1;
    private static final byte HARDWARE_ACCEL_OFF = 2;

    private byte mnHardwareAccelerationStatus;
    
    private void init() {
		ViewUtils.disableHardwareAcceleration(this);
    	// The state stays UNKNOWN until the first dispatchDraw, when a real canvas can be checked.
    	mnHardwareAccelerationStatus = HARDWARE_ACCEL_UNKNOWN;
    }
    
    public ClipRelativeLayout(Context context) {
        super(context);
        init();
    }

    public ClipRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClipRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
    	if (mnHardwareAccelerationStatus == HARDWARE_ACCEL_UNKNOWN) {
        	mnHardwareAccelerationStatus = (ViewUtils.isHardwareAccelerated(canvas) ?
        			HARDWARE_ACCEL_ON : HARDWARE_ACCEL_OFF);
        }
    	
    	if (mnHardwareAccelerationStatus == HARDWARE_ACCEL_OFF) {
    	    int h = getHeight();
    	    
    	    RectF rect = new RectF(0, 0, this.getWidth(), h);
    	
    	    // A radius of half the height gives fully round ends; integer division means a height
    	    // of 45 gives a radius of 22.
    	    float r = h/2;
    	
    	    // Create Bubble path
    	    Path mBubblePath = new Path();
    	    mBubblePath.addRoundRect(rect, r, r, Path.Direction.CCW);
    	
    	    // Clipping before super.dispatchDraw confines every child's drawing to the rounded
    	    // shape.
    	    canvas.clipPath(mBubblePath);
    	}
    	
        super.dispatchDraw(canvas);
    }
}
