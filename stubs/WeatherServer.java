// Stand-in for the online weather service, which can't be reached here: a small HTTP server on
// 127.0.0.1 that answers the app's request in the free local-weather API's JSON form, from a file of
// stations (lat,lng,weatherCode a line), with the code of the station nearest to the asked location.
// Run: java stubs/WeatherServer.java PORT DATAFILE
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class WeatherServer {
	record Station(double lat, double lng, String code) {
	}

	public static void main(String[] args) throws IOException {
		List<Station> stations = new ArrayList<>();
		for (String line : Files.readAllLines(Path.of(args[1]))) {
			String[] f = line.split(",");
			if (f.length == 3 && !line.startsWith("#")) {
				stations.add(new Station(Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()), f[2].trim()));
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> answer(exchange, stations));
		server.start();
		System.out.println("Weather stand-in on http://127.0.0.1:" + args[0] + "/ with " + stations.size() + " stations");
	}

	static void answer(HttpExchange exchange, List<Station> stations) throws IOException {
		String q = "";
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("q=")) {
				q = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
			}
		}
		String json;
		try {
			String[] latLng = q.split(",");
			if (latLng.length != 2) {
				throw new NumberFormatException(q);
			}
			Station station = nearest(stations, Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
			String icon = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/wsymbol_" + station.code() + ".png";
			// The answer carries only weatherCode and weatherIconUrl, and format, num_of_days and
			// any key in the query are ignored. The real service's current_condition also holds
			// fields such as temp_C and weatherDesc.
			json = "{\"data\":{\"current_condition\":[{\"weatherCode\":\"" + station.code()
					+ "\",\"weatherIconUrl\":[{\"value\":\"" + icon + "\"}]}]}}";
		} catch (NumberFormatException e) {
			json = "{\"data\":{\"error\":[{\"msg\":\"Unable to find any matching weather location to the query submitted!\"}]}}";
		}
		System.out.println("q=" + q + " -> " + json);
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// The station at the shortest great-circle distance.
	static Station nearest(List<Station> stations, double lat, double lng) {
		Station best = null;
		double bestAngle = Double.MAX_VALUE;
		for (Station s : stations) {
			double p1 = Math.toRadians(lat), p2 = Math.toRadians(s.lat());
			double cos = Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(Math.toRadians(s.lng() - lng));
			double angle = Math.acos(Math.max(-1, Math.min(1, cos)));
			if (angle < bestAngle) {
				bestAngle = angle;
				best = s;
			}
		}
		return best;
	}
}
