package com.dorlera.Beautifulweather.global;

/**
 * Values shared by the whole app.
 */
public class Global {
	// Index into the language arrays of Str (0 = English).
	public static int LANG = 0;

	// Weather update intervals in milliseconds, chosen by the setting IntervalIdx.
	public static final int[] INTERVAL_ARRAY = {
		15 * 60 * 1000, 30 * 60 * 1000, 60 * 60 * 1000, 3 * 60 * 60 * 1000, 6 * 60 * 60 * 1000
	};

	// The free local-weather service, used while the setting WeatherAPIURL is unset.
	public static final String WEATHER_API_URL = "http://api.worldweatheronline.com/free/v1/weather.ashx";
}
