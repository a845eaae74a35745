package com.dorlera.Beautifulweather.videoplayers;

import android.content.Context;
import android.view.SurfaceHolder;

import com.dorlera.Beautifulweather.global.Utils;

/**
 * Manages the wallpaper video player and falls back to low-resolution assets on errors.
 *
 */
public class LiveWallpaperManager {
	private Context mContext = null;
    
	private WeatherVideoPlayer mWeatherVideoPlayer = null;
	private String mAssetDirName = "";
	private String mVideoName = "";

	/**
	 * Raised by the player when reloads are exhausted or its surface can no longer be used.
	 */
	interface PermanentErrorListener {
		void onPermanentErrorDetected();
	}

	public LiveWallpaperManager(Context pContext, SurfaceHolder pSurfaceHolder) {
		mContext = pContext;

		mWeatherVideoPlayer = new WeatherVideoPlayer(pContext, pSurfaceHolder);
		// Falls back from "high/" to "low/" only once and stores the choice, so later playVideo
		// calls also use "low/". A failure in "low/" is shown to the user.
		mWeatherVideoPlayer.setPermanentErrorListener(new PermanentErrorListener() {

			@Override
			public void onPermanentErrorDetected() {
				Utils.printDebug(null, "Error occurs.");
				if(mAssetDirName.equals("high/")) {
					mAssetDirName = "low/";
					Utils.setStringSetting(mContext, "high/", mAssetDirName);
					playVideo(mVideoName);
				}else {
					Utils.printDebug(mContext, "Can't load the video file!!");
				}
			}
		});
	}

	public void resume() {
		mWeatherVideoPlayer.resume();
	}

	public void playVideo(String pVideoName) {
		// The setting keyed "high/" holds the chosen asset directory. An empty value means none is
		// stored yet, so it defaults to "high/".
		mAssetDirName = Utils.getStringSetting(mContext, "high/");
		if (mAssetDirName.equals("")) {
			mAssetDirName = "high/";
			Utils.setStringSetting(mContext, "high/", mAssetDirName);
		}

		mVideoName = pVideoName;
		mWeatherVideoPlayer.playVideo(mAssetDirName + pVideoName, false);
	}

	public void pause() {
		mWeatherVideoPlayer.pause();
	}

	public void setVisible(boolean pVisibility) {
		mWeatherVideoPlayer.setVisible(pVisibility);
	}

	public void destory() {
		mWeatherVideoPlayer.destroy();
	}

}
