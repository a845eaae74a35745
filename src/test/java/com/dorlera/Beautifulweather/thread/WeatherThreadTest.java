/*
 * A real HTTP server on a free local port answers every request with the current answer text and
 * records each query. setUp points WeatherAPIURL at that server and stores a fixed location.
 * wake() starts the one WeatherThread on first use, cuts its sleep short, and waits until it has
 * made another pass, so each wake is one pass of the thread's loop. The tests then count the
 * server's queries after each wake and read the stored settings.
 */
package com.dorlera.Beautifulweather.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorlera.Beautifulweather.communicators.MyAPICommunicator;
import com.dorlera.Beautifulweather.global.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Jobs 6 and 7: WeatherThread fetching through MyAPICommunicator from a weather server started here.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherThreadTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = context.getSharedPreferences("SkyWeather_Full", 0);
	/**
	 * The server's threads write to it and the test reads it, so the list is synchronized.
	 */
	private final List<String> queries = Collections.synchronizedList(new ArrayList<>());
	/**
	 * volatile, so an answer set between wakes is seen by the server's handler thread.
	 */
	private volatile String answer;
	private HttpServer server;
	private WeatherThread thread;

	@Before
	public void setUp() throws Exception {
		// Port 0 picks any free port; the stored URL is built from the port that was actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			queries.add(exchange.getRequestURI().getQuery());
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			// Status 200 with the full body length, whatever the path or query.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		settings.edit().putString("WeatherAPIURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/weather")
				.putFloat("Latitude", 48.5f).putFloat("Longitude", -2.25f).commit();
		// 296 is in no listed group and outside 323–338, so it maps to rain.
		answerCode("296");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void answerCode(String code) {
		answer = "{\"data\":{\"current_condition\":[{\"weatherCode\":\"" + code
				+ "\",\"weatherIconUrl\":[{\"value\":\"http://icons/wsymbol_" + code + ".png\"}]}]}}";
	}

	private int wakes() {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// The thread logs this line once per pass of its loop, so the count tells how many
			// passes have started.
			if (item.msg.startsWith("nIntervalTime = ")) {
				count++;
			}
		}
		return count;
	}

	// Cuts the thread's one-minute sleep short and waits until it sleeps again.
	private void wake() throws InterruptedException {
		if (thread == null) {
			thread = new WeatherThread(context);
			thread.start();
		}
		int before = wakes();
		thread.interrupt();
		long end = System.currentTimeMillis() + 20000;
		// Both checks are needed: a new log line shows a pass began, and TIMED_WAITING shows it is
		// asleep again, so its fetch is over. The wait gives up after 20 s of wall time.
		while (wakes() == before || thread.getState() != Thread.State.TIMED_WAITING) {
			assertTrue("the thread did not come back to its sleep", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	@Test
	public void firstWakeFetchesTheWeatherAndStoresIconAndScene() throws Exception {
		wake();
		// The stored floats 48.5 and -2.25 appear in the query exactly as written.
		assertEquals(List.of("q=48.5,-2.25&format=json&num_of_days=1"), queries);
		assertEquals("http://icons/wsymbol_296.png", Utils.getStringSetting(context, "WeatherIconURL"));
		assertEquals("rain", Utils.getStringSetting(context, "CurSceneName"));
	}

	@Test
	public void aChangedIntervalForcesAFetchAtTheNextWakeAndTheSameIndexDoesNot() throws Exception {
		wake();
		// IntervalIdx was unset and read as 0, so storing 0 changes nothing and causes no fetch.
		// Storing 2 does change it and forces one. The next wake, long before INTERVAL_ARRAY[2]
		// (one hour) has passed, doesn't fetch.
		settings.edit().putInt("IntervalIdx", 0).commit();
		wake();
		assertEquals(1, queries.size());
		settings.edit().putInt("IntervalIdx", 2).commit();
		wake();
		assertEquals(2, queries.size());
		wake();
		assertEquals(2, queries.size());
	}

	@Test
	public void anUnsetLocationSkipsTheFetch() throws Exception {
		// A missing Latitude reads as -10000, and the thread makes no request for it.
		settings.edit().remove("Latitude").commit();
		wake();
		assertEquals(0, queries.size());
		assertEquals("", Utils.getStringSetting(context, "WeatherIconURL"));
	}

	@Test
	public void anErrorAnswerStoresNothingAndTheNextWakeFetchesAgain() throws Exception {
		answer = "{\"data\":{\"error\":[{\"msg\":\"Unable to find any matching weather location to the query submitted!\"}]}}";
		// The error answer stores nothing, so the next wake fetches again instead of waiting out
		// the interval.
		wake();
		assertEquals("", Utils.getStringSetting(context, "WeatherIconURL"));
		assertEquals("", Utils.getStringSetting(context, "CurSceneName"));
		answerCode("113");
		wake();
		assertEquals(2, queries.size());
		assertEquals("sunny", Utils.getStringSetting(context, "CurSceneName"));
	}

	@Test
	public void weatherCodesMapToScenes() {
		String[][] cases = { { "113", "sunny" }, { "116", "cloudy" }, { "260", "cloudy" }, { "179", "snow" },
				{ "323", "snow" }, { "338", "snow" }, { "395", "snow" }, { "200", "rain" }, { "353", "rain" } };
		for (String[] c : cases) {
			answerCode(c[0]);
			// Calls the fetch directly on the test thread, without WeatherThread; this server
			// ignores the coordinates. The cases include both ends of 323–338, which give snow,
			// and 353, just above that range, which gives rain.
			MyAPICommunicator.getInstance(context).GetWeatherInfo_Free(1, 2);
			assertEquals(c[0], c[1], Utils.getStringSetting(context, "CurSceneName"));
		}
	}
}
