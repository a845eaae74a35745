/*
 * A Robolectric harness that stores a location and a server address and gives every clip 10 s. It
 * starts an engine through WallpaperTest's helpers, which also starts the service's real
 * WeatherThread, and makes the engine visible. It then advances the main looper and sleeps, 100 ms
 * each, until the given seconds have passed, and finally tears the engine down.
 */
package com.dorlera.Beautifulweather;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.service.wallpaper.WallpaperService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the wallpaper the way a device would, under Robolectric, and runs it for a while:
 * mvn test -Dtest=WallpaperStart -Dlatitude=51.5 -Dlongitude=-0.12 -Dserver=http://127.0.0.1:8080/ -Dseconds=70
 * Not named like a test, so that the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {

	@Test
	public void run() throws InterruptedException {
		// Sends android.util.Log output, the app's debug lines included, to the console.
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();
		// What the settings screen would store.
		context.getSharedPreferences("SkyWeather_Full", 0).edit()
				.putFloat("Latitude", Float.parseFloat(System.getProperty("latitude", "51.5")))
				.putFloat("Longitude", Float.parseFloat(System.getProperty("longitude", "-0.12")))
				.putString("WeatherAPIURL", System.getProperty("server", "http://127.0.0.1:8080/")).commit();
		// The device's decoder: each clip lasts 10 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> WallpaperTest.clip(10000));

		WallpaperService.Engine engine = WallpaperTest.startEngine(context);
		engine.onVisibilityChanged(true);

		long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("seconds", "70"));
		while (System.currentTimeMillis() < end) {
			// Idling the looper runs the manager's timers. The real sleep gives the weather
			// thread, which the looper doesn't drive, wall time to fetch.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		// Surface destruction comes first, then engine destruction; the second release finds no
		// manager.
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onDestroy();
	}
}
