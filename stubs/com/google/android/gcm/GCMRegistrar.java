// Stand-in for the GCM client library's registrar. There is no push service here: register()
// sends nothing. The registration id that GCMBaseIntentService receives is kept in this store, so
// getRegistrationId returns it ("" until then).
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	public static String getRegistrationId(Context context) {
		return getStore(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
	}

	static void setRegistrationId(Context context, String regId) {
		getStore(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences getStore(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
