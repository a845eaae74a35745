/*
 * Fetches the current condition over HTTP and turns it into the two settings the wallpaper reads:
 * the icon URL and a scene name chosen by getSceneName. One shared instance holds an application
 * context, which getInstance replaces on every call, so getInstance must run before
 * GetWeatherInfo_Free. The fetch blocks its caller, so it runs on a background thread such as
 * WeatherThread.
 */
package com.dorlera.Beautifulweather.communicators;

import android.content.Context;

import com.dorlera.Beautifulweather.global.Global;
import com.dorlera.Beautifulweather.global.Utils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the weather service for the current condition and stores it in the settings.
 */
public class MyAPICommunicator {
	private static MyAPICommunicator mInstance = null;
	private Context mContext = null;

	private MyAPICommunicator() {
	}

	public static synchronized MyAPICommunicator getInstance(Context pContext) {
		if (mInstance == null) {
			mInstance = new MyAPICommunicator();
		}
		// One application context per process: the latest caller's is kept.
		mInstance.mContext = pContext.getApplicationContext();
		return mInstance;
	}

	/**
	 * Fetches the weather at lat,lng on the caller's thread. On a good answer stores WeatherIconURL
	 * and CurSceneName; on an error answer or a failed connection stores nothing.
	 */
	public void GetWeatherInfo_Free(double lat, double lng) {
		// A stored WeatherAPIURL is used instead of the built-in address, which lets the tests
		// point the fetch at a local server.
		String strAddress = Utils.getStringSetting(mContext, "WeatherAPIURL");
		if (strAddress.equals("")) {
			strAddress = Global.WEATHER_API_URL;
		}
		HttpURLConnection conn = null;
		try {
			// Coordinates are written as Java double text, e.g. 48.5 and -2.25 give
			// "?q=48.5,-2.25&format=json&num_of_days=1", the query WeatherThreadTest expects.
			URL url = new URL(strAddress + "?q=" + lat + "," + lng + "&format=json&num_of_days=1");
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The loop ends when read returns -1 at end of stream, because with a non-empty buffer
			// read blocks rather than return 0.
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			in.close();

			JSONObject data = new JSONObject(body.toString("UTF-8")).getJSONObject("data");
			// An error answer returns before either setting is written, so the previous icon and
			// scene stay.
			if (data.has("error")) {
				Utils.printDebug(null, "Weather error: " + data.getJSONArray("error").getJSONObject(0).optString("msg"));
				return;
			}
			JSONObject condition = data.getJSONArray("current_condition").getJSONObject(0);
			String strIconURL = condition.getJSONArray("weatherIconUrl").getJSONObject(0).getString("value");
			String strSceneName = getSceneName(condition.getInt("weatherCode"));
			// Both values are parsed before either is written, so a malformed answer changes
			// neither; the two commits are separate, so a reader can see the new icon with the old
			// scene for a moment.
			Utils.setStringSetting(mContext, "WeatherIconURL", strIconURL);
			Utils.setStringSetting(mContext, "CurSceneName", strSceneName);
		} catch (Exception e) {
			// Every failure is only logged, whether a timeout, a missing field or a weatherCode
			// that isn't a number. getInt also accepts the code as a JSON string, which is how the
			// test server sends it. Because the context is null, no toast is shown.
			Utils.printDebug(null, "Can't get weather info: " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Listed codes map straight to a scene. Any other code becomes snow when it lies in 323–338
	 * and rain otherwise: 296 gives rain, 330 gives snow, 200 gives rain.
	 */
	private static String getSceneName(int pWeatherCode) {
		switch (pWeatherCode) {
		case 113:
			return "sunny";
		case 116: case 119: case 122: case 143: case 248: case 260:
			return "cloudy";
		case 179: case 227: case 230: case 368: case 371: case 392: case 395:
			return "snow";
		default:
			return pWeatherCode >= 323 && pWeatherCode <= 338 ? "snow" : "rain";
		}
	}
}
