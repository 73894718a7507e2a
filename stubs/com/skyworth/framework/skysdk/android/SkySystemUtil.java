// Stand-in for the TV SDK's SkySystemUtil: reads the screen from the context's display metrics.
package com.skyworth.framework.skysdk.android;

import android.content.Context;

public class SkySystemUtil {

	public static int getDisplayWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static float getDisplayDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}
}
