/*
 * The service starts one WeatherThread each time Android creates it, then hands out a
 * WeatherEngine per wallpaper instance. Each engine builds a LiveWallpaperManager on its surface,
 * starts the stored scene's clip, and passes visibility changes on as setVisible followed by
 * resume or pause. The manager lives from surface creation until the surface or the engine is
 * destroyed, whichever comes first.
 */
package com.dorlera.Beautifulweather;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.dorlera.Beautifulweather.global.Utils;
import com.dorlera.Beautifulweather.thread.WeatherThread;
import com.dorlera.Beautifulweather.videoplayers.LiveWallpaperManager;

/**
 * The live wallpaper that Android binds: starts the weather updates and plays the current scene.
 */
public class LiveWallpaperService extends WallpaperService {

	@Override
	public void onCreate() {
		super.onCreate();
		// The thread shares nothing with the engines except the settings file, where it writes
		// CurSceneName for them to read.
		new WeatherThread(this).start();
	}

	@Override
	public Engine onCreateEngine() {
		return new WeatherEngine();
	}

	private class WeatherEngine extends Engine {
		private LiveWallpaperManager mLiveWallpaperManager = null;

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			mLiveWallpaperManager = new LiveWallpaperManager(LiveWallpaperService.this, holder);
			// Sunny until a weather fetch has stored a scene.
			String strSceneName = Utils.getStringSetting(LiveWallpaperService.this, "CurSceneName");
			// The asset name is the scene plus ".mp4", e.g. "rain" gives "rain.mp4"; WallpaperTest
			// expects the manager to look for it under "high/" first.
			mLiveWallpaperManager.playVideo((strSceneName.equals("") ? "sunny" : strSceneName) + ".mp4");
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// Visibility can change before a surface exists or after release, when there is no
			// manager.
			if (mLiveWallpaperManager == null) {
				return;
			}
			mLiveWallpaperManager.setVisible(visible);
			if (visible) {
				mLiveWallpaperManager.resume();
			} else {
				mLiveWallpaperManager.pause();
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			release();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			release();
		}

		/**
		 * Both surface destruction and engine destruction call this; clearing the field makes the
		 * second call do nothing and keeps visibility changes away from a destroyed manager.
		 */
		private void release() {
			if (mLiveWallpaperManager != null) {
				mLiveWallpaperManager.destory();
				mLiveWallpaperManager = null;
			}
		}
	}
}
