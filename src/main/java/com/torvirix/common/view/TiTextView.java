/*
 * A TextView whose font comes from an asset named by a custom XML attribute. Each constructor
 * reads that attribute and loads the file through the app's AssetManager. A bold current typeface
 * stays bold. TiButton repeats these same steps for buttons.
 */
package com.torvirix.common.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torvirix.common.R;

public class TiTextView extends TextView {



    public TiTextView(Context context) {
        super(context);
        processSpecializedAttributes(context, null, 0);
    }

    public TiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        processSpecializedAttributes(context, attrs, 0);
    }

    public TiTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        processSpecializedAttributes(context, attrs, defStyle);
    }



    /**
     * Called after super in every constructor, so getTypeface already reflects the style from XML
     * or the theme. Without attrs, only defStyle and the theme supply values.
     */
    private void processSpecializedAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (!isInEditMode()) {
            /* Custom attributes are not applied in the layout editor */
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TiTextView, defStyle, 0);
            final int count = typedArray.getIndexCount();
            for (int i = 0; i < count; i++) {
                final int attr = typedArray.getIndex(i);

                // Index 0 is the first attribute of the TiTextView styleable; any other index is
                // ignored.
                switch (attr) {
                    case 0:
                        /* Typeface asset name */
                        final String strTypefaceName = typedArray.getString(attr);
                        if (strTypefaceName != null) {
                            setAssetTypeface(strTypefaceName);
                        }
                        break;
                }
            }
            // Returns the array to the framework once all indices are read; it is not used after
            // this.
            typedArray.recycle();
        }
    }

    private void setAssetTypeface(String strTypefaceName) {
        try {
            final Context context = getContext();
            final AssetManager am = context.getAssets();
            final Typeface typeface = Typeface.createFromAsset(am, strTypefaceName);
            final Typeface currentStyle = getTypeface();

            /* Only the bold style is carried over to the new typeface */
            if (currentStyle != null) {
                // Italic and bold-italic reach the one-argument call below, so such views lose
                // italic and show the asset's own style.
                switch (currentStyle.getStyle()) {
                    case Typeface.BOLD:
                        setTypeface(typeface, Typeface.BOLD);
                        return;
                    case Typeface.BOLD_ITALIC:
                        break;
                    case Typeface.ITALIC:
                        break;
                    default:
                }
            }
            setTypeface(typeface);
        }
        catch (Exception eTypeface) {
            // The asset could not be loaded; the current typeface stays.
        }
    }
}
