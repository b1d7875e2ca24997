/*
 * A Resources object built from an existing one's assets, display metrics and configuration, with
 * an added lookup that formats a styled string resource without losing its markup.
 */
package com.torvirix.common.util;

import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;

public class TiResources extends Resources
{
	public TiResources(Resources resources)
	{
		super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
	}

	public Spanned getTextWithHtml(int resourceId, Object... formatArgs)
	{
		Spanned strRetVal;

		// The styled text is converted to HTML, filled with formatArgs, then parsed back, so spans
		// such as bold survive String.format.
		String strTemp = Html.toHtml(new SpannedString(getText(resourceId)));

		strRetVal = Html.fromHtml(String.format(strTemp, formatArgs));

		return(strRetVal);
	}
}
