package com.dorlera.Beautifulweather.global;

/**
 * Texts of the app, one array per language (Global.LANG).
 */
public class Str {
	// Battery saver choices: index i stops the video after i+1 minutes, the last one never does.
	public static final String[][] StopVideoTimeArray = {
		{ "1 minute", "2 minutes", "3 minutes", "4 minutes", "5 minutes", "Never" }
	};
}
