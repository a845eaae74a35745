/*
 * Static helpers over one private preferences file that the service, the weather fetch and the
 * tests all share by key name. A getter never returns null for a missing key but a fixed default,
 * so callers compare against "", 0 or -10000.
 */
package com.dorlera.Beautifulweather.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

/**
 * Settings in the preferences file "SkyWeather_Full", debug output and the network state.
 */
public class Utils {
	private static final String TAG = "Beautifulweather";

	private static SharedPreferences getSettings(Context pContext) {
		return pContext.getSharedPreferences("SkyWeather_Full", Context.MODE_PRIVATE);
	}

	// 0 when unset.
	public static int getIntSetting(Context pContext, String pKey) {
		return getSettings(pContext).getInt(pKey, 0);
	}

	// -10000 when unset, the mark of an unset coordinate.
	public static float getFloatSetting(Context pContext, String pKey) {
		return getSettings(pContext).getFloat(pKey, -10000);
	}

	// "" when unset.
	public static String getStringSetting(Context pContext, String pKey) {
		return getSettings(pContext).getString(pKey, "");
	}

	public static void setStringSetting(Context pContext, String pKey, String pValue) {
		// commit writes at once, so the value is stored before the next step. Listeners on the
		// same file, such as the manager's scene watch that WallpaperTest relies on, hear of the
		// change.
		getSettings(pContext).edit().putString(pKey, pValue).commit();
	}

	/**
	 * Writes the text to the log; with a context it is also shown to the user.
	 */
	public static void printDebug(Context pContext, String pText) {
		Log.d(TAG, pText);
		if (pContext != null) {
			// MyAPICommunicator passes null, so its messages reach only the log.
			Toast.makeText(pContext, pText, Toast.LENGTH_LONG).show();
		}
	}

	public static boolean isConnectingToInternet(Context pContext) {
		ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// When there is no active network the info is null, and that counts as not connected.
		return info != null && info.isConnected();
	}
}
