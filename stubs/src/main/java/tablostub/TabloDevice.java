/*
 * Stand-in for Tablo DVR devices on the local network (a device is not rebuilt here).
 *
 * Serves the HTTP API that APL Tablo (001_midanix) calls, on port 8885 of each device's loopback
 * address, from the state loaded out of devices.json beside this class; PATCH and DELETE change
 * that state and later GETs answer from it. Each device also answers the snapshot grid on port
 * 18080, serves the video its watch sessions point at, and announces itself by UDP to
 * 127.0.0.1:8882 every second from its own address, as a device does on the LAN.
 *
 * In an airing or recording, a number in airing_details.datetime is minutes from the start of
 * the stand-in; it is turned into the device's "yyyy-MM-ddTHH:mmZ" when the data is loaded.
 */
package tablostub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabloDevice {

	public static final int PORT = 8885;
	public static final int SNAP_PORT = 18080;
	public static final int DISCOVERY_PORT = 8882;
	private static final DateTimeFormatter AIRING_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'");
	private static final String VIDEO = System.getProperty("java.io.tmpdir") + File.separator + "tablostub-recording.mp4";

	private final String ip;
	private final JSONObject info;
	private final JSONObject settings;
	private final JSONArray harddrives;
	private final Map<String, JSONObject> objects = new LinkedHashMap<>();
	private final Set<String> sessions = new HashSet<>();
	private final List<HttpServer> servers = new ArrayList<>();
	private DatagramSocket announcer;
	private volatile boolean running = true;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Tablo stand-in running; Ctrl+C stops it");
		Thread.currentThread().join();
	}

	/** Starts every device of devices.json. */
	public static List<TabloDevice> start() throws IOException {
		JSONObject data;
		try (InputStream in = TabloDevice.class.getResourceAsStream("devices.json")) {
			data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		makeVideo();
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
		List<TabloDevice> devices = new ArrayList<>();
		for (Object device : data.getJSONArray("devices"))
			devices.add(new TabloDevice((JSONObject) device, now));
		return devices;
	}

	public static void stop(List<TabloDevice> devices) {
		for (TabloDevice device : devices)
			device.stop();
	}

	private TabloDevice(JSONObject device, ZonedDateTime now) throws IOException {
		ip = device.getString("ip");
		info = device.getJSONObject("info");
		settings = device.getJSONObject("settings");
		harddrives = device.getJSONArray("harddrives");
		for (Object o : device.getJSONArray("objects")) {
			JSONObject object = (JSONObject) o;
			JSONObject details = object.optJSONObject("airing_details");
			if (details != null && details.get("datetime") instanceof Number)
				details.put("datetime", now.plusMinutes(details.getInt("datetime")).format(AIRING_TIME));
			objects.put(object.getString("path"), object);
		}
		servers.add(serve(PORT, this::handle));
		servers.add(serve(SNAP_PORT, this::handleSnapGrid));
		announcer = new DatagramSocket(new InetSocketAddress(ip, 0));
		Thread thread = new Thread(this::announce, "announce " + ip);
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		running = false;
		announcer.close();
		for (HttpServer server : servers)
			server.stop(0);
	}

	private HttpServer serve(int port, com.sun.net.httpserver.HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(ip, port), 0);
		server.createContext("/", handler);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private void announce() {
		byte[] message = info.toString().getBytes(StandardCharsets.UTF_8);
		while (running) {
			try {
				announcer.send(new DatagramPacket(message, message.length, InetAddress.getByName("127.0.0.1"), DISCOVERY_PORT));
				Thread.sleep(1000);
			} catch (IOException | InterruptedException e) {
				return;
			}
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getQuery();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Object answer;
			synchronized (this) {
				answer = switch (method) {
					case "GET" -> get(path, query);
					case "POST" -> post(path, body);
					case "PATCH" -> patch(path, body);
					case "DELETE" -> delete(path);
					default -> null;
				};
			}
			if (answer instanceof byte[] bytes)
				send(exchange, 200, path.endsWith(".mp4") ? "video/mp4" : "image/png", bytes);
			else if (answer instanceof Integer status)
				send(exchange, status, "text/plain", new byte[0]);
			else if (answer != null)
				send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
			else
				send(exchange, 404, "text/plain", new byte[0]);
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", new byte[0]);
		}
	}

	private Object get(String path, String query) throws IOException {
		switch (path) {
		case "/server/info":
			return info;
		case "/settings/info":
			return settings;
		case "/server/guide/status":
			return new JSONObject().put("last_update", ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS)
					.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")));
		case "/server/harddrives":
			return harddrives;
		case "/guide/channels":
			return paths("/guide/channels/");
		case "/guide/shows":
			if (query != null && query.startsWith("qualifier="))
				return showsWithQualifier(query.substring("qualifier=".length()));
			return shows("/guide/");
		case "/guide/movies":
		case "/guide/sports":
			return shows(path + "/");
		case "/guide/airings":
			return airings(null);
		case "/views/guide/upcoming":
			return upcoming();
		case "/recordings/airings":
			return paths("/recordings/");
		case "/player/sessions":
			return new JSONArray(sessions);
		}
		if (path.startsWith("/images/"))
			return image(path.substring("/images/".length()));
		if (path.startsWith("/stream/"))
			return Files.readAllBytes(new File(VIDEO).toPath());
		if (path.matches("/guide/(series|movies|sports)/\\d+/(episodes|airings|events)"))
			return airings(path.substring(0, path.lastIndexOf('/')));
		return view(path);
	}

	private Object post(String path, String body) {
		if (path.equals("/batch")) {
			JSONObject answer = new JSONObject();
			for (Object p : new JSONArray(body)) {
				Object object = view(p.toString());
				if (object != null)
					answer.put(p.toString(), object);
			}
			return answer;
		}
		if (path.endsWith("/watch")) {
			JSONObject recording = objects.get(path.substring(0, path.length() - "/watch".length()));
			if (recording == null)
				return null;
			String token = UUID.randomUUID().toString();
			sessions.add(token);
			JSONObject answer = new JSONObject().put("token", token)
					.put("playlist_url", "http://" + ip + ":" + PORT + "/stream/" + recording.getInt("object_id") + ".mp4");
			if (recording.getJSONObject("video_details").getJSONObject("comskip").getString("state").equals("ready"))
				answer.put("cutlist", new JSONObject().put("cuts", recording.getJSONArray("cuts")));
			return answer;
		}
		return null;
	}

	private Object patch(String path, String body) {
		JSONObject change = new JSONObject(body);
		if (path.equals("/settings/info")) {
			for (String key : change.keySet())
				settings.put(key, change.get(key));
			return new JSONObject();
		}
		JSONObject object = objects.get(path);
		if (object == null)
			return null;
		if (change.has("scheduled")) {
			boolean scheduled = Boolean.parseBoolean(change.get("scheduled").toString());
			object.getJSONObject("schedule").put("state", scheduled ? "scheduled" : "none").put("qualifier", "");
		}
		if (change.has("protected"))
			object.getJSONObject("user_info").put("protected", Boolean.parseBoolean(change.get("protected").toString()));
		Object schedule = change.opt("schedule");
		if (schedule instanceof String rule) {
			object.getJSONObject("schedule").put("rule", rule);
			for (JSONObject airing : airingsOf(path)) {
				boolean record = rule.equals("all") || (rule.equals("new") && airing.getJSONArray("qualifiers").toList().contains("new"));
				airing.getJSONObject("schedule").put("state", record ? "scheduled" : "none").put("qualifier", record ? "show" : "");
			}
		} else if (schedule instanceof JSONObject values) {
			for (String key : values.keySet())
				object.getJSONObject("schedule").put(key, values.get(key));
		}
		if (change.has("keep"))
			object.put("keep", change.getJSONObject("keep"));
		return view(path);
	}

	private Object delete(String path) {
		if (path.startsWith("/player/sessions/"))
			return sessions.remove(path.substring("/player/sessions/".length())) ? 204 : 404;
		if (path.startsWith("/recordings/") && objects.remove(path) != null)
			return 204;
		return 404;
	}

	/** An object as the device reports it; a show's counts follow its airings. */
	private JSONObject view(String path) {
		JSONObject object = objects.get(path);
		if (object != null && isShow(path)) {
			int scheduled = 0;
			int conflicted = 0;
			for (JSONObject airing : airingsOf(path)) {
				String state = airing.getJSONObject("schedule").getString("state");
				scheduled += state.equals("scheduled") ? 1 : 0;
				conflicted += state.equals("conflict") ? 1 : 0;
			}
			object.put("show_counts", new JSONObject().put("scheduled_count", scheduled).put("conflicted_count", conflicted));
		}
		return object;
	}

	private static boolean isShow(String path) {
		return path.matches("/guide/(series|movies|sports)/\\d+");
	}

	private JSONArray paths(String prefix) {
		JSONArray answer = new JSONArray();
		for (String path : objects.keySet())
			if (path.startsWith(prefix))
				answer.put(path);
		return answer;
	}

	/** The shows under prefix, without their airings. */
	private JSONArray shows(String prefix) {
		JSONArray answer = new JSONArray();
		for (String path : objects.keySet())
			if (path.startsWith(prefix) && isShow(path))
				answer.put(path);
		return answer;
	}

	private JSONArray showsWithQualifier(String qualifier) {
		JSONArray answer = new JSONArray();
		for (Object path : shows("/guide/"))
			for (JSONObject airing : airingsOf(path.toString()))
				if (airing.getJSONArray("qualifiers").toList().contains(qualifier)) {
					answer.put(path);
					break;
				}
		return answer;
	}

	private List<JSONObject> airingsOf(String showPath) {
		List<JSONObject> answer = new ArrayList<>();
		for (JSONObject object : objects.values())
			if (object.has("schedule") && object.has("airing_details") && (showPath == null
					|| showPath.equals(object.optString("series_path", object.optString("movie_path", object.optString("sport_path"))))))
				answer.add(object);
		return answer;
	}

	private JSONArray airings(String showPath) {
		JSONArray answer = new JSONArray();
		for (JSONObject airing : airingsOf(showPath))
			answer.put(airing.getString("path"));
		return answer;
	}

	private JSONArray upcoming() {
		Map<String, JSONArray> days = new TreeMap<>();
		for (JSONObject airing : airingsOf(null))
			if (!airing.getJSONObject("schedule").getString("state").equals("none")) {
				String day = airing.getJSONObject("airing_details").getString("datetime").substring(0, 10);
				days.computeIfAbsent(day, d -> new JSONArray()).put(airing.getString("path"));
			}
		JSONArray answer = new JSONArray();
		days.forEach((day, contents) -> answer.put(new JSONObject().put("key", day).put("contents", contents)));
		return answer;
	}

	private void handleSnapGrid(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().split("/");
		JSONObject recording = null;
		synchronized (this) {
			for (JSONObject object : objects.values())
				if (parts.length == 5 && object.has("video_details") && String.valueOf(object.getInt("object_id")).equals(parts[2]))
					recording = object;
		}
		if (recording != null && recording.optBoolean("snap_grid"))
			send(exchange, 200, "application/json", new JSONObject().put("object_id", recording.getInt("object_id"))
					.put("count", recording.getJSONObject("video_details").getInt("duration") / 10).toString().getBytes(StandardCharsets.UTF_8));
		else
			send(exchange, 404, "text/plain", new byte[0]);
	}

	/** A small picture whose colour follows the image id. */
	private static byte[] image(String id) throws IOException {
		BufferedImage picture = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
		Color color = Color.getHSBColor((id.hashCode() % 360) / 360f, 0.6f, 0.8f);
		for (int x = 0; x < picture.getWidth(); x++)
			for (int y = 0; y < picture.getHeight(); y++)
				picture.setRGB(x, y, y < 6 ? Color.WHITE.getRGB() : color.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", out);
		return out.toByteArray();
	}

	/**
	 * The recording every watch session streams: 16 seconds of test picture at 10 fps with black
	 * stretches at 4-6 s and 10-12 s, made with ffmpeg when it is not there yet.
	 */
	private static void makeVideo() throws IOException {
		if (new File(VIDEO).length() > 0)
			return;
		String picture = "testsrc=size=320x240:rate=10:duration=4";
		String black = "color=c=black:size=320x240:rate=10:duration=2";
		ProcessBuilder ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error",
				"-f", "lavfi", "-i", picture, "-f", "lavfi", "-i", black, "-f", "lavfi", "-i", picture,
				"-f", "lavfi", "-i", black, "-f", "lavfi", "-i", picture,
				"-filter_complex", "[0][1][2][3][4]concat=n=5:v=1:a=0", "-c:v", "libx264", "-pix_fmt", "yuv420p",
				"-movflags", "+faststart", VIDEO);
		ffmpeg.inheritIO();
		try {
			if (ffmpeg.start().waitFor() != 0)
				throw new IOException("ffmpeg could not make " + VIDEO);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (status != 204)
				out.write(body);
		}
	}
}
