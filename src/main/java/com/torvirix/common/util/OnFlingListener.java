/*
 * Callback for vertical fling gestures, with one boolean-returning method per direction.
 */
package com.torvirix.common.util;

public interface OnFlingListener
{
    public boolean onUpFling();
    
    public boolean onDownFling();        
}
