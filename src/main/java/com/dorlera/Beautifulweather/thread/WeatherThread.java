/*
 * Runs a background loop that wakes once a minute, adds a minute to an elapsed counter, and asks
 * MyAPICommunicator for weather at the stored latitude and longitude. The fetch happens once the
 * counter passes the Global.INTERVAL_ARRAY entry picked by the "IntervalIdx" setting, or at the
 * next wake-up after that setting changes. The preference listener only swaps the index and raises
 * a volatile flag that run() reads. A fetch counts as done when "WeatherIconURL" is non-empty
 * afterwards; otherwise nothing is reset and the fetch is tried again the next minute.
 */
package com.dorlera.Beautifulweather.thread;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorlera.Beautifulweather.communicators.MyAPICommunicator;
import com.dorlera.Beautifulweather.global.Global;
import com.dorlera.Beautifulweather.global.Utils;

public class WeatherThread extends Thread implements SharedPreferences.OnSharedPreferenceChangeListener{
	private Context mContext = null;
	private long m_nPrevTick = 0;
	private int m_nPrevIntervalIdx = 0;
	private volatile int m_nCurIntervalIdx = 0;
	/**
	 * Starts true so the first wake-up fetches without waiting for a full interval.
	 */
	private volatile boolean isInterrupt = true;
	
	public WeatherThread(Context pContext) {
		this.mContext = pContext;
		
		mContext.getSharedPreferences("SkyWeather_Full", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
		
		m_nCurIntervalIdx = Utils.getIntSetting(this.mContext, "IntervalIdx");
		m_nPrevIntervalIdx = m_nCurIntervalIdx;
		Utils.printDebug(null, "WeatherThread is created");
	}
	
	@Override
	public void run() {
		while(true) {
			try {
				Thread.sleep(1* 60 * 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			m_nPrevTick += (1* 60 * 1000);
			int nIntervalTime = Global.INTERVAL_ARRAY[m_nCurIntervalIdx];
			
			Utils.printDebug(null, "nIntervalTime = " + nIntervalTime + ", m_nPrevTick = " + m_nPrevTick);
			// Fetch weather when the interval has elapsed or the interval setting was changed.
			if( isInterrupt || m_nPrevTick > nIntervalTime ){
				Utils.printDebug(null, "Run thread...");
				// Cleared first so that only a URL stored during this fetch can mark it as done.
				Utils.setStringSetting(mContext, "WeatherIconURL", "");
				
				double lat = Utils.getFloatSetting(this.mContext, "Latitude");
				double lng = Utils.getFloatSetting(this.mContext, "Longitude");
				// With no network or a -10000.0 coordinate, the flag and counter are reset, so the
				// next attempt waits a whole interval.
				if(!Utils.isConnectingToInternet(this.mContext) || lat == -10000.0 || lng == -10000.0 ) {
					Utils.printDebug(null, "The location is not set yet, so can't get weather info...");
					isInterrupt = false;
					m_nPrevTick = 0;
					continue;
				}
				
				MyAPICommunicator.getInstance(mContext).GetWeatherInfo_Free(lat, lng);
				String strIconURL = Utils.getStringSetting(this.mContext, "WeatherIconURL");
				Utils.printDebug(null, String.format("Icon URL = [%s]", strIconURL));
				if(!strIconURL.equals("")) {
					isInterrupt = false;
					m_nPrevTick = 0;
				}
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(key.equals("IntervalIdx")) {
			m_nCurIntervalIdx = Utils.getIntSetting(this.mContext, "IntervalIdx");
			if(m_nPrevIntervalIdx != m_nCurIntervalIdx) {
				m_nPrevIntervalIdx = m_nCurIntervalIdx;
				
				Utils.printDebug(null, "Update interval is changed");
				
				isInterrupt = true;
			}
		}
	}

}
