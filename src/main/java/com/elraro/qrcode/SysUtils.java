package com.elraro.qrcode;

import android.content.Context;

import com.skyworth.framework.skysdk.android.SkySystemUtil;

public class SysUtils {

	public static final String TAG = "qrcode";

	private static float resolutionDiv = 0.0f;
	private static float dipDiv = 0.0f;

	private static SysUtils sysUtils = new SysUtils();

	private SysUtils() {
	}

	/**
	 * Sets the shared static divisors on every call. Call it before the static getters, since both
	 * divisors start at 0 and dividing by 0f gives infinity.
	 */
	public static SysUtils getInstance(Context context) {
		setDisplayDivedAndDipDived(context);
		return sysUtils;
	}

	/**
	 * use set the position dived the diplay
	 */
	private static void setDisplayDivedAndDipDived(Context context) {
		// Same formula as SkyQrcode, so width 1280 gives 1.5.
		resolutionDiv = 1920f / SkySystemUtil.getDisplayWidth(context);
		dipDiv = resolutionDiv * SkySystemUtil.getDisplayDensity(context);
	}

	/**
	 * use get dived resolution
	 *
	 * @param x
	 * @return
	 */
	public static int getDisplayDived(int x) {
		if( x >= 0 ) {
			return (int)(x / resolutionDiv);}
		return x;
	}


	/**
	 * use get dived dip
	 *
	 * @param x
	 * @return
	 */
	public static int getDipDived(int x) {
		if( x >= 0 ) {
			return (int)(x / dipDiv);}
		return x;
	}
}
