/*
 * Helpers shared through one lazily created instance that holds no state: converting dp to pixels
 * by the screen's density, and deciding from telephony country codes whether the device is in
 * Korea.
 */
package com.brilavik.common;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DisplayUtil {

	private static DisplayUtil instance = null;

	public static synchronized DisplayUtil getInstance() {
		if (instance == null) {
			instance = new DisplayUtil();
		}
		return instance;
	}

	/**
	 * Pixels for dp at the screen's density, rounded: 50 dp is 75 pixels at 240 dpi.
	 */
	public int PixelFromDP(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds halves up for positive dp: 10 dp at density 2.625 is
		// 26.25, plus 0.5 is 26.75, so 26.
		return (int) (dp * density + 0.5f);
	}

	/**
	 * True when the SIM's or, failing that, the network's country is Korea.
	 */
	public boolean checkKorea(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return false;
		}
		String country = tm.getSimCountryIso();
		if (country == null || country.length() == 0) {
			country = tm.getNetworkCountryIso();
		}
		// equalsIgnoreCase accepts either letter case and returns false when country is null.
		return "kr".equalsIgnoreCase(country);
	}
}
