/*
 * Plays a scene video onto a wallpaper SurfaceHolder through a MediaPlayer and keeps it going
 * across errors, scene changes and screen-off. playVideo loads from a file path or an asset, and
 * prepareAsync ends in onPrepared. onPrepared starts playback only when visible and when the clip
 * reports a non-zero duration of at most 15000 ms; otherwise reload retries up to three times and
 * then calls the PermanentErrorListener. On API levels above ICE_CREAM_SANDWICH, playVideo also
 * starts a one-second handler loop that pauses on screen-off or when the "StopVideoTimeIdx" play
 * time runs out, and replays when the screen comes back on. A "CurSceneName" preference change
 * rebuilds the player and loads the new asset.
 */
package com.dorlera.Beautifulweather.videoplayers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.dorlera.Beautifulweather.global.Global;
import com.dorlera.Beautifulweather.global.Str;
import com.dorlera.Beautifulweather.global.Utils;

import java.io.File;

/**
 * Plays video inside a SurfaceHolder.
 *
 */
public class WeatherVideoPlayer implements MediaPlayer.OnCompletionListener, SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Passes each SurfaceHolder call through to the wrapped holder; this wrapper, not the raw
	 * holder, is what the MediaPlayer receives as its display.
	 */
	private class MySurfaceHolder implements SurfaceHolder {
		private SurfaceHolder mSurfaceHolder = null;
	    
		public MySurfaceHolder(SurfaceHolder pSurfaceHolder) {
			super();
			mSurfaceHolder = pSurfaceHolder;
			
		}
		
		// Keep-screen-on requests are ignored.
		public void setKeepScreenOn(boolean screenOn) {
		}
		
		public void addCallback(Callback callback) {
			mSurfaceHolder.addCallback(callback);
		}
		
		public Surface getSurface() {
			return mSurfaceHolder.getSurface();
		}
		
		public Rect getSurfaceFrame() {
			return mSurfaceHolder.getSurfaceFrame();
		}
		
		public boolean isCreating() {
			return mSurfaceHolder.isCreating();
		}
		
		public Canvas lockCanvas() {
			return mSurfaceHolder.lockCanvas();
		}
		
		public Canvas lockCanvas(Rect dirty) {
			return mSurfaceHolder.lockCanvas(dirty);
		}
		
		public void removeCallback(Callback callback) {
			mSurfaceHolder.removeCallback(callback);
		}
		
		public void setFixedSize(int width, int height) {
			mSurfaceHolder.setFixedSize(width, height);
		}
		
		public void setFormat(int format) {
			mSurfaceHolder.setFormat(format);
		}
		
		public void setSizeFromLayout() {
			mSurfaceHolder.setSizeFromLayout();
		}
		
		public void setType(int type) {
			mSurfaceHolder.setType(type);
		}
		
		public void unlockCanvasAndPost(Canvas canvas) {
			mSurfaceHolder.unlockCanvasAndPost(canvas);
		}
	}
    
	private Context mContext = null;
	private Handler mHandler = new Handler();
	
	private AssetFileDescriptor mAssetFileDescriptor = null;
	private MediaPlayer mMediaPlayer = null;
	private MySurfaceHolder mMySurfaceHolder = null;
	private LiveWallpaperManager.PermanentErrorListener mPermanentErrorListener = null;
    
	/**
	 * Counts reloads since the last playVideo that started a new load; the fourth reload call goes
	 * to the permanent error listener instead of loading.
	 */
	private int mReloadCount = 0;
	/**
	 * Chooses the loader reload uses: a file path passed to setDataSource(String), or an asset
	 * opened through AssetManager.openFd.
	 */
	private boolean mIsExternalResource = true;
	private boolean mVisible = false;
    
	/**
	 * Path of the video loaded or being loaded; playVideo compares against it to avoid loading the
	 * same video again.
	 */
	private String mVideoPath = "";
	private String mNewVideoPath = "";
	/**
	 * Wall-clock time of the last playVideo call, measured against mStopVideoTime by onCompletion
	 * and by the monitor.
	 */
	private long mStartVideoTime = 0;
    
	// Battery saver: play time after which the video is paused (0 = never)
	private long mStopVideoTime = 0;
	/**
	 * Screen state from the previous monitor tick; a change from off to on triggers playVideo
	 * again.
	 */
	private boolean mPrevIsScreenOn = true;
	
	public WeatherVideoPlayer(Context pContext, SurfaceHolder pSurfaceHolder) {
		mContext = pContext;
		mContext.getSharedPreferences("SkyWeather_Full", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
		updateStopVideoTime();
		mMySurfaceHolder = new MySurfaceHolder(pSurfaceHolder);
		mMySurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		initMediaPlayer();
	}
	
	private void updateStopVideoTime() {
		int nStopVideoTimeIdx = Utils.getIntSetting(mContext, "StopVideoTimeIdx");
		// The last entry of Str.StopVideoTimeArray means no limit (0); any other index i gives i+1
		// minutes, so index 2 gives 3 * 60 * 1000 = 180000 ms.
		if(nStopVideoTimeIdx == Str.StopVideoTimeArray[Global.LANG].length -1) {
			mStopVideoTime = 0;
		}else {
			mStopVideoTime = (nStopVideoTimeIdx + 1) * 60 * 1000;
		}
	}
	
	private void initMediaPlayer() {
		try {
			// Each call makes a fresh player with no data source, so callers release the old one
			// first and must load a source again.
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setDisplay(mMySurfaceHolder);
			initOnPreparedListener();
			initOnErrorListener();
		} catch (IllegalArgumentException e) {
			Utils.printDebug(null, "Android Version is upper than GingerBread.");
			e.printStackTrace();
		}
		
	}
	
	private void initOnPreparedListener() {
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			// MediaPlayer.OnPrepared event handler
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (!isLoadSuccess()) {
					reload();
				} else {
					// The asset descriptor is closed once a load has been accepted, or before the next one.
					closeFileDescriptorIfExist();
					play();
				}
			}
			
			private boolean isLoadSuccess() {
				int duration = 0;
				try {
					duration = mMediaPlayer.getDuration();
					Utils.printDebug(null, "Prepared Video Duration = " + duration);
				} catch (Exception e)  {
					e.printStackTrace();
				}
				// A duration of 0, which includes a failed getDuration call, or one over 15000 ms
				// counts as a failed load; for example, a 12000 ms clip plays and a 20000 ms clip
				// triggers reload.
				return duration != 0 && duration <= 15000;
			}
			
		}
		
		);
	}
	
	private void closeFileDescriptorIfExist() {
		if (mAssetFileDescriptor != null) {
			try {
				mAssetFileDescriptor.close();
				mAssetFileDescriptor = null;
			} catch (Exception e) {
				Utils.printDebug(null, "AssetFileDescriptor IOExcpetion");
				e.printStackTrace();
			}
			
		}
	}
	
	private void initOnErrorListener() {
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			// MediaPlayer.OnError event handler
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Utils.printDebug(null, "MediaPlayer error what = " + what + "/extra = " + extra);
				// Reset the media player to recover
				if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
					
					// On MEDIA_ERROR_SERVER_DIED the player is released and rebuilt, and it is
					// reset when no file exists at mVideoPath; no data source is loaded into it
					// here.
					mMediaPlayer.release();
					initMediaPlayer();
					if (!isSourceFileExist()) {
						mMediaPlayer.reset();
					}
				}
				// An unknown error goes through reload, so it counts toward the three-retry limit.
				if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
					reload();
				}
				
				// Returning false makes MediaPlayer also call the completion listener, so
				// onCompletion runs after an error as well.
				return false;
			}
			
			private boolean isSourceFileExist() {
				if (mVideoPath == null || mVideoPath.length() == 0) {
					return false;
				}
				
				File videoFile = new File(mVideoPath);
				// Checks the file system with File.exists, not the APK assets.
				return videoFile.exists();
			}
		});
	}
	
	private void reload() {
		mReloadCount++;
		
		// Calls 1 to 3 reload the same source; the fourth and later calls only notify the
		// listener, since nothing here resets the counter.
		if (mReloadCount > 3) {
			callPermanentErrorCallback();
		} else if (mIsExternalResource) {
			loadWeatherWithExternalSource();
		}
		else {
			loadWeatherWithAssetSource();
		}
	}
	
	private void callPermanentErrorCallback() {
		if (mPermanentErrorListener != null) {
			mPermanentErrorListener.onPermanentErrorDetected();
		}
	}
	
	private void loadWeatherWithExternalSource() {
		Utils.printDebug(null, "mVideoPath=" + mVideoPath);
		try {
			// reset returns the player to idle so setDataSource is allowed; an exception is
			// logged, and no prepare is then pending and no retry is scheduled.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(mVideoPath);
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			Utils.printDebug(null, "Data Load Error");
			e.printStackTrace();
		}
	}
	
	private void loadWeatherWithAssetSource() {
		Utils.printDebug(null, "loadWeatherWithAssetSource() - mVideoPath=" + mVideoPath);
		try {
			// Closes any earlier descriptor before opening a new one, so at most one asset
			// descriptor stays open.
			closeFileDescriptorIfExist();
			mAssetFileDescriptor = mContext.getAssets().openFd(mVideoPath);
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(mAssetFileDescriptor.getFileDescriptor(), mAssetFileDescriptor.getStartOffset(),
					mAssetFileDescriptor.getLength());
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			Utils.printDebug(null, "Data Load Error");
			e.printStackTrace();
		}
	}
	
	private boolean isMovieLoaded() {
		int nWidth = 0;
		try {
			nWidth = mMediaPlayer.getVideoWidth();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A width of 0, from an unloaded or audio-only source or from a failed call, counts as not
		// loaded.
		return nWidth != 0;
	}
	
	private boolean isReloadNecessary() {
		int nCurPosition = 0;
		int nDuration = 0;
		
		// Once loaded, position 9800 with duration 10000 gives 9800 + 300 > 10000, so a reload is
		// requested; at 9600 it is not.
		if( isMovieLoaded() ){
			try{
				nCurPosition = mMediaPlayer.getCurrentPosition();
				nDuration = mMediaPlayer.getDuration();
			}catch (Exception e) {
				e.printStackTrace();
			}
			Utils.printDebug(null, "isReloadNecessary : " + nCurPosition + "/" + nDuration);
		}
		// Reload when nothing is loaded or the playing position is close to the end of the video.
		return !isMovieLoaded() || ( (nCurPosition + 300) > nDuration );
	}
	
	private void play() {
		// Nothing starts while invisible; the prepared player waits for a later play through
		// playVideo with the same path, or for resume.
		if (mVisible) {
			if (setHolderAsDisplay()) {
				startMoviePlayback();
			}
		}
	}
	
	private boolean setHolderAsDisplay() {
		try {
			mMediaPlayer.setDisplay(mMySurfaceHolder);
			return true;
		} catch (IllegalArgumentException e) {
			Utils.printDebug(null, "Surface has released");
			e.printStackTrace();
			// A released surface goes straight to the permanent error listener and skips the
			// reload retries.
			callPermanentErrorCallback();
			return false;
		}
	}
	
	private void startMoviePlayback() {
		try {
			mMediaPlayer.start();
			// Looping is enabled only on API levels above ICE_CREAM_SANDWICH.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mMediaPlayer.setLooping(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void pause() {
		Utils.printDebug(null, "pause()");
		
		try{
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public void playVideo(String pVideoPath, boolean pIsExternalSource) {
		mStartVideoTime = System.currentTimeMillis();
		Utils.printDebug(null, String.format("playVideo - startTime = [%d]", mStartVideoTime));
		
		// A new path, or a video that is unloaded or near its end, resets the retry count and
		// loads again; otherwise the loaded video just goes through play.
		if (!mVideoPath.equals(pVideoPath) || isReloadNecessary()) {
			mReloadCount = 0;
			mIsExternalResource = pIsExternalSource;
			mVideoPath = pVideoPath;
			if (pIsExternalSource) {
				loadWeatherWithExternalSource();
			}
			else {
				loadWeatherWithAssetSource();
			}
			
		} else {
			play();
		}
		// Removing before posting leaves a single pending monitor run, even when playVideo is
		// called repeatedly.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			//for Battery saver
			mPrevIsScreenOn = true;
			mHandler.removeCallbacks(monitorRunnable);
			mHandler.postDelayed(monitorRunnable, 1000);
		}
	}
	
	public void resume() {
		// Starts playback regardless of mVisible or the battery-saver limit.
		if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
		}
	}
	
	public void setPermanentErrorListener(LiveWallpaperManager.PermanentErrorListener pListener) {
		mPermanentErrorListener = pListener;
	}
	
	public void setVisible(boolean pIsVisible) {
		mVisible = pIsVisible;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(key.equals("CurSceneName")) {
			// The new path joins the stored directory setting with the scene name plus ".mp4", and
			// it is always loaded as an asset.
			String videoName = Utils.getStringSetting(mContext, "CurSceneName") + ".mp4";
			
			mNewVideoPath = Utils.getStringSetting(mContext, "high/") + videoName;
			
			Utils.printDebug(null, "Complete - New VideoPath = " + mNewVideoPath);
			
			// A different path releases and rebuilds the player before loading; the same path only
			// restarts the current player.
			if(!mNewVideoPath.equals(mVideoPath)) {
				if(mMediaPlayer != null) {
					mMediaPlayer.release();
					initMediaPlayer();
					mVideoPath = mNewVideoPath;
					loadWeatherWithAssetSource();
				}else {
					Utils.printDebug(null, "Media Player is NULL");
				}
			}else {
				mMediaPlayer.start();
			}
		}else if(key.equals("StopVideoTimeIdx")) {
			// Battery saver time setting changed
			updateStopVideoTime();
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		Utils.printDebug(null, "Complete - VideoPath = " + mVideoPath);
		
		// Battery saver: stop looping once the configured play time has passed
		Utils.printDebug(null, String.format("playing = [%d],  end = [%d]", (System.currentTimeMillis() - mStartVideoTime), mStopVideoTime));
		// With a 3-minute limit, a completion 200000 ms after playVideo returns without
		// restarting, so the video stays stopped until playVideo runs again.
		if(mStopVideoTime != 0 && ((System.currentTimeMillis() - mStartVideoTime) >= mStopVideoTime)) {
			Utils.printDebug(null, "Batter saver - Video is paused.");
			return;
		}
		
		// Above ICE_CREAM_SANDWICH, each completion rebuilds the player and reloads the asset at
		// mVideoPath; below that level, the same player is simply started again.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Utils.printDebug(null, "above ICE_CREAM_SANDWICH");
		mMediaPlayer.release();
		initMediaPlayer();
		loadWeatherWithAssetSource();
		}else {
			Utils.printDebug(null, "below ICE_CREAM_SANDWICH");
			mMediaPlayer.start();
		}
	}
	
	private Runnable monitorRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Battery saver: pause when the screen is off or the play time is over
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			boolean isScreenOn = pm.isScreenOn();
			Utils.printDebug(null, "Screen status = " + isScreenOn);
			
			Utils.printDebug(null, String.format("Monitor - playing = [%d],  end = [%d]", (System.currentTimeMillis() - mStartVideoTime), mStopVideoTime));
			// When the screen comes back on with the player idle and a known path, playVideo
			// resets the start time and posts this runnable again, so this run returns without
			// reposting.
			if(!mPrevIsScreenOn && isScreenOn && !mMediaPlayer.isPlaying() && !mVideoPath.equals("")) {
				playVideo(mVideoPath, false);
				return;
			}else {
				mPrevIsScreenOn = isScreenOn;
				if(!isScreenOn) {
					pause();
				}
			}
			
			// Once past the limit, every tick calls pause, even if the player is already paused.
			if(mStopVideoTime != 0 && ((System.currentTimeMillis() - mStartVideoTime) > mStopVideoTime)) {
				Utils.printDebug(null, "Batter saver - Video is paused.");
				pause();
			}
			
            // Reposts every second until destroy removes it or the screen-on branch hands over to
            // playVideo.
            mHandler.postDelayed(this, 1000);
		}
	};
	
	public void destroy() {
		Utils.printDebug(null, "destory()");
		try {
			if(mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			
			// The listeners are cleared and the monitor removed so that neither the fallback, a scene
			// change nor the screen loop acts on the released player.
			mMediaPlayer.reset();
			mMediaPlayer.release();
			
			mPermanentErrorListener = null;
			mContext.getSharedPreferences("SkyWeather_Full", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
			
			mHandler.removeCallbacks(monitorRunnable);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
