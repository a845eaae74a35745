/*
 * Each test builds a LiveWallpaperManager, either directly or through the service's engine, and
 * watches it through hooks set in setUp. Every MediaPlayer created is recorded, every opened asset
 * is named by matching its file offset against the assets under high/ and low/, and each load's
 * clip length is taken from durations by load count. A test sets durations, acts, idles the main
 * looper, then checks the loads list, the latest player's state, the settings and toasts.
 */
package com.dorlera.Beautifulweather;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceView;

import com.android.internal.os.HandlerCaller;
import com.dorlera.Beautifulweather.global.Utils;
import com.dorlera.Beautifulweather.videoplayers.LiveWallpaperManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 1 to 5 and 8: the wallpaper service and LiveWallpaperManager, with ShadowMediaPlayer in the
 * decoder's place. Robolectric's clock stands behind the app's System.currentTimeMillis().
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dorlera.Beautifulweather")
public class WallpaperTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Every player created, in order; player() returns the latest one.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	// The asset of each load, in order; the load numbered i gets durations[i] (the last one repeats).
	private final List<String> loads = new ArrayList<>();
	/**
	 * Clip length in milliseconds for each load; start() replaces it, and tests that load again
	 * set it directly.
	 */
	private int[] durations = { 2000 };

	@Before
	public void setUp() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			// The first asset whose start offset matches is taken as the file that was opened.
			loads.add(assetAt(offset));
			// Putting the load count in front makes every load a distinct data source, even for
			// the same file.
			return loads.size() + ":" + offset;
		});
		// Load n, counting from 1, gets durations[n-1], and every load past the end of the array
		// gets its last entry. With {15001, 0, 15000}, the third and all later loads last 15 s.
		// This relies on the transform above having run first for the load.
		ShadowMediaPlayer.setMediaInfoProvider(source -> clip(durations[Math.min(loads.size(), durations.length) - 1]));
	}

	// A clip whose end the stand-in decoder never reaches: its looping restarts double the pending
	// events at each loop.
	static ShadowMediaPlayer.MediaInfo clip(int duration) {
		// The second argument, 0, is the preparation delay, so prepare completes at once.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 0);
		info.events.clear();
		info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
		return info;
	}

	private String assetAt(long offset) {
		try {
			// high/ is searched before low/. An offset that matches no asset gives "?", which
			// fails any comparison of loads.
			for (String dir : new String[] { "high", "low" }) {
				for (String video : context.getAssets().list(dir)) {
					String path = dir + "/" + video;
					try (AssetFileDescriptor afd = context.getAssets().openFd(path)) {
						if (afd.getStartOffset() == offset) {
							return path;
						}
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return "?";
	}

	private LiveWallpaperManager start(String video, int... loadDurations) {
		durations = loadDurations;
		// Visibility is set before playVideo so that the load starts playing, and idle runs the
		// main-looper work the load posted.
		LiveWallpaperManager manager = new LiveWallpaperManager(context, new SurfaceView(context).getHolder());
		manager.setVisible(true);
		manager.playVideo(video);
		shadowOf(getMainLooper()).idle();
		return manager;
	}

	private MediaPlayer player() {
		return players.get(players.size() - 1);
	}

	private void idleFor(int seconds) {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	// An engine of the service as the system binds it, its surface created. The system's attach gives
	// the engine the caller that its holder reports changes to.
	static WallpaperService.Engine startEngine(Context context) {
		WallpaperService.Engine engine = Robolectric.setupService(LiveWallpaperService.class).onCreateEngine();
		// The callback ignores every message; all that matters is that the holder has a caller to
		// report to.
		ReflectionHelpers.setField(engine, "mCaller", new HandlerCaller(context, getMainLooper(), message -> { }, true));
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		shadowOf(getMainLooper()).idle();
		return engine;
	}

	@Test
	public void serviceEnginePlaysTheStoredSceneWhileVisibleAndReleasesItWhenGone() {
		Utils.setStringSetting(context, "CurSceneName", "rain");
		WallpaperService.Engine engine = startEngine(context);
		assertEquals(List.of("high/rain.mp4"), loads);
		// The engine starts hidden, so the clip is loaded but only plays once it becomes visible.
		assertFalse(player().isPlaying());
		engine.onVisibilityChanged(true);
		assertTrue(player().isPlaying());
		engine.onVisibilityChanged(false);
		assertFalse(player().isPlaying());
		engine.onDestroy();
		// END is the state of a released player, so onDestroy released the manager even after the
		// earlier hide.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).getState());
	}

	@Test
	public void serviceEnginePlaysSunnyUntilASceneIsStored() {
		startEngine(context);
		assertEquals(List.of("high/sunny.mp4"), loads);
	}

	@Test
	public void aVideoOfAGoodLengthPlaysLoopingOnceVisible() {
		start("sunny.mp4", 2000);
		assertEquals(List.of("high/sunny.mp4"), loads);
		assertTrue(player().isPlaying());
		assertTrue(player().isLooping());
		// The manager stores the folder it used under the key "high/": "high/" after a good load
		// there, "low/" after falling back.
		assertEquals("high/", Utils.getStringSetting(context, "high/"));
	}

	@Test
	public void aLoadIsAcceptedWhenItsLengthIsOverZeroAndAtMostFifteenSeconds() {
		// The first load is 15001 ms, over the limit; the second is 0 ms; the third is 15000 ms,
		// the limit itself. That makes three loads of one file, and the third is accepted.
		start("sunny.mp4", 15001, 0, 15000);
		assertEquals(Collections.nCopies(3, "high/sunny.mp4"), loads);
		assertTrue(player().isPlaying());
	}

	@Test
	public void failedLoadsAreTriedThreeMoreTimesThenLowIsUsedAndItsFailureShown() {
		// Four loads of high/ at 0 ms all fail (the first try and three retries). The fifth, from
		// low/, gets 2000 ms and plays, and the fallback itself shows no toast.
		LiveWallpaperManager manager = start("sunny.mp4", 0, 0, 0, 0, 2000);
		List<String> expected = new ArrayList<>(Collections.nCopies(4, "high/sunny.mp4"));
		expected.add("low/sunny.mp4");
		assertEquals(expected, loads);
		assertEquals("low/", Utils.getStringSetting(context, "high/"));
		assertTrue(player().isPlaying());
		assertNull(ShadowToast.getLatestToast());

		loads.clear();
		// low/ is now the stored folder, so the new video starts there and fails all four tries.
		// With no folder left, the failure becomes a toast.
		durations = new int[] { 0 };
		manager.playVideo("rain.mp4");
		shadowOf(getMainLooper()).idle();
		assertEquals(Collections.nCopies(4, "low/rain.mp4"), loads);
		assertEquals("Can't load the video file!!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNewSceneLoadsItsVideoAtOnce() {
		start("sunny.mp4", 2000);
		Utils.setStringSetting(context, "CurSceneName", "snow");
		// Storing a new scene is enough: the manager watches the setting and loads the clip
		// without a playVideo call.
		shadowOf(getMainLooper()).idle();
		assertEquals(List.of("high/sunny.mp4", "high/snow.mp4"), loads);
		assertTrue(player().isPlaying());
	}

	@Test
	public void batterySaverLeavesPlayStoppedAfterItsLimit() {
		start("sunny.mp4", 2000);
		// Index 1 means 2 minutes. Play is still on at 115 s, has stopped by 125 s, and doesn't
		// come back later.
		context.getSharedPreferences("SkyWeather_Full", 0).edit().putInt("StopVideoTimeIdx", 1).commit();
		idleFor(115);
		assertTrue(player().isPlaying());
		idleFor(10);
		assertFalse(player().isPlaying());
		idleFor(60);
		assertFalse(player().isPlaying());
	}

	@Test
	public void batterySaverLastEntryNeverStopsPlay() {
		// Index 5 is the last of the six entries in Str.StopVideoTimeArray; it is stored before
		// start, and play is still on after 400 s.
		context.getSharedPreferences("SkyWeather_Full", 0).edit().putInt("StopVideoTimeIdx", 5).commit();
		start("sunny.mp4", 2000);
		idleFor(400);
		assertTrue(player().isPlaying());
	}

	@Test
	public void monitorPausesOnScreenOffAndPlaysAgainOnScreenOn() {
		start("sunny.mp4", 2000);
		PowerManager powerManager = context.getSystemService(PowerManager.class);
		// Within one second of looper time the manager acts on the screen change, in both
		// directions.
		shadowOf(powerManager).turnScreenOn(false);
		idleFor(1);
		assertFalse(player().isPlaying());
		shadowOf(powerManager).turnScreenOn(true);
		idleFor(1);
		assertTrue(player().isPlaying());
	}

	@Test
	public void destoryReleasesThePlayerStopsTheMonitorAndIgnoresSceneChanges() {
		start("sunny.mp4", 2000).destory();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).getState());
		// ZERO means the main looper holds no more tasks, so the monitor no longer runs.
		assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
		Utils.setStringSetting(context, "CurSceneName", "snow");
		shadowOf(getMainLooper()).idle();
		assertEquals(List.of("high/sunny.mp4"), loads);
		// One load and one player show that the scene change after destory reached nothing.
		assertEquals(1, players.size());
	}
}
