/*
 * A stand-in of the tourism web API and its image/tile/audio hosts, written for this project.
 * It listens on 127.0.0.1:80 (-Dapistub.ip), routes on the Host header (a hosts file maps the names to
 * 127.0.0.1) and computes every answer from the data set stubs/data/dataset.json (-Dapistub.data).
 */
package apistub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ApiServer {

	private static final String API_HOST = "www.outdooractive.com";
	private static final String JSON = "application/json; charset=utf-8";
	private static final String OCTET = "application/octet-stream";
	private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private static HttpServer server;
	private static ExecutorService executor;
	private static JsonObject data;
	private static boolean verbose;

	/**
	 * Loads the data set and starts the server; does nothing when it already runs.
	 */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(
				System.getProperty("apistub.data", "stubs/data/dataset.json")), StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(in).getAsJsonObject();
			server = HttpServer.create(new InetSocketAddress(
					InetAddress.getByName(System.getProperty("apistub.ip", "127.0.0.1")), 80), 50);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "apistub");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", ApiServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	/** The requests so far as "METHOD host path?query UA=…", oldest first; a test may clear it. */
	public static List<String> requests() {
		return requests;
	}

	/** Sets the object's lastModified to now, so the next update request (lmf_d) returns it. */
	public static void touch(String id) {
		touch(id, null);
	}

	/** Like {@link #touch(String)}, and gives the object a new title when title is not null. */
	public static synchronized void touch(String id, String title) {
		JsonObject o = object(id);
		o.getAsJsonObject("meta").getAsJsonObject("date").addProperty("lastModified",
				OffsetDateTime.now(ZoneOffset.UTC).toString());
		if (title != null) {
			o.addProperty("title", title);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		verbose = true;
		start();
		System.err.println("apistub: serving on port 80");
		Thread.currentThread().join();
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			String path = uri.getPath() == null ? "/" : uri.getPath();
			String line = ex.getRequestMethod() + " " + host + " " + uri.getRawPath()
					+ (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + " UA="
					+ ex.getRequestHeaders().getFirst("User-Agent");
			requests.add(line);
			if (verbose) {
				System.err.println(line);
			}
			List<String> seg = segments(path);
			if (host.equals("res.oastatic.com")) {
				String name = seg.isEmpty() ? "" : seg.get(seg.size() - 1);
				// Each icon here is a 28×28 circle whose hue comes from the hash of the file name
				// without its extension, so "a.png" and "a.gif" get the same colour. The real
				// static host returns the stored icon image.
				send(ex, 200, OCTET, png(28, 28, colour(name.replaceFirst("\\..*", "")), 1));
			} else if (host.matches("s[0-3]\\.tiles\\.example") && path.matches(".*/\\d+/\\d+/\\d+\\.png")) {
				int n = seg.size();
				int z = Integer.parseInt(seg.get(n - 3)), x = Integer.parseInt(seg.get(n - 2)),
						y = Integer.parseInt(seg.get(n - 1).replace(".png", ""));
				int base = path.contains("winter") ? 0xe4ecf8 : 0xdde8c4;
				// Each tile is a flat square with a grey frame and a diagonal, and no map content,
				// unlike a real tile server. For z=5, x=2, y=3 the odd x+y parity gives base -
				// 0x101010, and z % 4 = 1 takes 0x030303 off once more.
				send(ex, 200, OCTET, png(256, 256, ((x + y) % 2 == 0 ? base : base - 0x101010) - 0x030303 * (z % 4), 2));
			} else if (host.equals(API_HOST) && path.startsWith("/api/")) {
				String body = api(seg, query(uri.getRawQuery()));
				if (body == null) {
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, JSON, body.getBytes(StandardCharsets.UTF_8));
				}
			} else if (host.equals(API_HOST) && path.startsWith("/img/")) {
				// img, w, h, [fit], id, t
				int w = size(seg, 1), h = size(seg, 2);
				// Each image request gets a plain w×h rectangle with a darker frame and diagonal,
				// hued by the second-to-last path segment, instead of the stored photo. A fit
				// segment changes nothing but which segment sets the hue. Each size is clamped to
				// 1..2048, and is 120 when it is missing or not a number.
				send(ex, 200, OCTET, png(w, h, colour(seg.size() > 2 ? seg.get(seg.size() - 2) : ""), 0));
			} else if (host.equals(API_HOST) && audio().contains("http://" + host + path)) {
				// Any listed audio URL gets one second of a sine tone, pitched from the path's
				// hash, instead of the recorded file.
				send(ex, 200, "audio/x-wav", wav(path));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/**
	 * Answers /api/project/P/… and /api/… alike; null when the path is unknown.
	 */
	private static synchronized String api(List<String> seg, Map<String, String> q) {
		List<String> r = seg.subList(seg.size() > 2 && seg.get(1).equals("project") ? 3 : 1, seg.size());
		String a = r.size() > 0 ? r.get(0) : "", b = r.size() > 1 ? r.get(1) : "", c = r.size() > 2 ? r.get(2) : "";
		JsonObject res = new JsonObject();
		if (a.equals("category") && b.equals("tree") && r.size() == 4) {
			res.add("category", tree(c));
		} else if (a.equals("category") && r.size() == 3 && (c.equals("tours") || c.equals("pois"))) {
			Set<String> cats = subtree(b);
			JsonArray ids = new JsonArray();
			for (JsonObject o : objects()) {
				if (cats.contains(categoryId(o)) && isTour(o) == c.equals("tours")) {
					ids.add(idOnly(o));
				}
			}
			res.add("data", ids);
		} else if (a.equals("category") && r.size() == 3 && c.equals("oois")) {
			Set<String> cats = subtree(b);
			long after = millis(q.get("lastModifiedAfter"));
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject o : objects()) {
				if (cats.contains(categoryId(o)) && lastModified(o) > after) {
					list.add(o);
				}
			}
			res = objectList(list);
		} else if (a.equals("category") && r.size() == 2) {
			// theme topic: its objects, else a category's; known bracket params filter, lmf_d like lastModifiedAfter
			JsonArray topic = data.getAsJsonObject("topics").getAsJsonArray(b);
			Set<String> cats = subtree(b);
			long after = millis(q.get("lmf_d"));
			JsonArray ids = new JsonArray();
			for (JsonObject o : objects()) {
				boolean in = topic != null ? topic.contains(o.get("id")) : cats.contains(categoryId(o));
				for (Map.Entry<String, String> p : q.entrySet()) {
					JsonElement v = o.get(p.getKey());
					if (v != null && v.isJsonPrimitive() && !v.getAsString().equals(p.getValue())) {
						in = false;
					}
				}
				if (in && lastModified(o) > after) {
					ids.add(idOnly(o));
				}
			}
			res.add("data", ids);
		} else if (a.equals("toptipps")) {
			res = data.getAsJsonObject("toptipps");
		} else if (a.equals("oois") && r.size() <= 2) {
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (String id : b.split(",")) {
				if (!id.isEmpty() && object(id) != null) {
					list.add(object(id));
				}
			}
			res = objectList(list);
		} else if (a.equals("search") && r.size() == 2) {
			Set<String> cats = subtree(b);
			String text = q.containsKey("q") ? q.get("q").trim().toLowerCase(Locale.GERMAN) : "";
			JsonArray hits = new JsonArray();
			for (JsonObject o : objects()) {
				boolean found = false;
				for (String f : new String[] { "title", "shortText", "longText" }) {
					found |= o.has(f) && o.get(f).getAsString().toLowerCase(Locale.GERMAN).contains(text);
				}
				if (found && cats.contains(categoryId(o))) {
					hits.add(idOnly(o));
				}
			}
			res.add("result", hits);
		} else if (a.equals("region") && b.equals("tree")) {
			JsonArray roots = new JsonArray();
			JsonObject root = region(data.getAsJsonArray("regions"), q.get("territory"));
			if (root != null) {
				roots.add(root);
			}
			res.add("region", roots);
		} else {
			return null;
		}
		return ascii(new GsonBuilder().disableHtmlEscaping().create().toJson(res));
	}

	/** The pruned category tree of a kind: subcategories without objects and groups without them are left out. */
	private static JsonArray tree(String kind) {
		JsonArray groups = new JsonArray();
		if (!data.getAsJsonObject("categories").has(kind)) {
			return groups;
		}
		Set<String> used = new HashSet<String>();
		for (JsonObject o : objects()) {
			used.add(categoryId(o));
		}
		for (JsonElement g : data.getAsJsonObject("categories").getAsJsonArray(kind)) {
			JsonObject group = g.getAsJsonObject().deepCopy();
			JsonArray kept = new JsonArray();
			for (JsonElement child : group.getAsJsonArray("category")) {
				if (used.contains(child.getAsJsonObject().get("id").getAsString())) {
					kept.add(child);
				}
			}
			group.add("category", kept);
			if (kept.size() > 0) {
				groups.add(group);
			}
		}
		return groups;
	}

	/** The category id plus the ids of its subcategories. */
	private static Set<String> subtree(String id) {
		Set<String> ids = new HashSet<String>();
		ids.add(id);
		for (Map.Entry<String, JsonElement> kind : data.getAsJsonObject("categories").entrySet()) {
			for (JsonElement g : kind.getValue().getAsJsonArray()) {
				if (g.getAsJsonObject().get("id").getAsString().equals(id)) {
					for (JsonElement child : g.getAsJsonObject().getAsJsonArray("category")) {
						ids.add(child.getAsJsonObject().get("id").getAsString());
					}
				}
			}
		}
		return ids;
	}

	private static JsonObject region(JsonArray regions, String id) {
		for (int i = 0; regions != null && i < regions.size(); i++) {
			JsonObject r = regions.get(i).getAsJsonObject();
			JsonObject found = r.get("id").getAsString().equals(id) ? r : region(r.getAsJsonArray("region"), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** {"tour":[…]} when every object is a tour, else {"poi":[…]}. */
	private static JsonObject objectList(List<JsonObject> list) {
		boolean tours = !list.isEmpty();
		JsonArray a = new JsonArray();
		for (JsonObject o : list) {
			tours &= isTour(o);
			a.add(o);
		}
		JsonObject res = new JsonObject();
		res.add(tours ? "tour" : "poi", a);
		return res;
	}

	private static List<JsonObject> objects() {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : data.getAsJsonArray("objects")) {
			list.add(e.getAsJsonObject());
		}
		return list;
	}

	private static synchronized JsonObject object(String id) {
		for (JsonObject o : objects()) {
			if (o.get("id").getAsString().equals(id)) {
				return o;
			}
		}
		return null;
	}

	private static JsonObject idOnly(JsonObject o) {
		JsonObject id = new JsonObject();
		id.add("id", o.get("id"));
		return id;
	}

	private static boolean isTour(JsonObject o) {
		return o.get("frontendtype").getAsString().equals("tour");
	}

	private static String categoryId(JsonObject o) {
		return o.getAsJsonObject("category").get("id").getAsString();
	}

	private static long lastModified(JsonObject o) {
		String s = o.getAsJsonObject("meta").getAsJsonObject("date").get("lastModified").getAsString();
		try {
			return OffsetDateTime.parse(s).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			return LocalDate.parse(s.substring(0, 10)).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
		}
	}

	/** Epoch milliseconds, or Long.MIN_VALUE (everything) when absent, "null" or not a number. */
	private static long millis(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return Long.MIN_VALUE;
		}
	}

	/** The audio URLs served: the objects' media.audio and the additional media. */
	private static synchronized Set<String> audio() {
		Set<String> urls = new HashSet<String>();
		for (JsonElement u : data.getAsJsonArray("additionalMedia")) {
			urls.add(u.getAsString());
		}
		for (JsonObject o : objects()) {
			if (o.has("media") && o.getAsJsonObject("media").has("audio")) {
				for (JsonElement a : o.getAsJsonObject("media").getAsJsonArray("audio")) {
					urls.add(a.getAsJsonObject().get("url").getAsString());
				}
			}
		}
		return urls;
	}

	/** Non-ASCII characters as \\uXXXX escapes (they occur in strings only), so any reader charset decodes them. */
	private static String ascii(String json) {
		StringBuilder sb = new StringBuilder(json.length());
		for (char ch : json.toCharArray()) {
			if (ch < 128) {
				sb.append(ch);
			} else {
				sb.append(String.format("\\u%04x", (int) ch));
			}
		}
		return sb.toString();
	}

	private static List<String> segments(String path) {
		List<String> seg = new ArrayList<String>();
		for (String s : path.split("/")) {
			if (!s.isEmpty()) {
				seg.add(s);
			}
		}
		return seg;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		for (String p : raw == null ? new String[0] : raw.split("&")) {
			int i = p.indexOf('=');
			if (i > 0) {
				q.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static int size(List<String> seg, int i) {
		try {
			return Math.max(1, Math.min(2048, Integer.parseInt(seg.get(i))));
		} catch (RuntimeException e) {
			return 120;
		}
	}

	private static int colour(String s) {
		return Color.HSBtoRGB(Math.floorMod(s.hashCode(), 360) / 360f, 0.55f, 0.85f) & 0xffffff;
	}

	/** A PNG: style 0 = filled with a darker frame, 1 = round marker, 2 = tile with grid lines. */
	private static byte[] png(int w, int h, int rgb, int style) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		Color c = new Color(rgb);
		g.setColor(c);
		if (style == 1) {
			g.fillOval(0, 0, w - 1, h - 1);
			g.setColor(c.darker());
			g.drawOval(0, 0, w - 1, h - 1);
		} else {
			g.fillRect(0, 0, w, h);
			g.setColor(style == 2 ? Color.GRAY : c.darker());
			g.drawRect(0, 0, w - 1, h - 1);
			g.drawLine(0, 0, w - 1, h - 1);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** One second of a 16-bit mono 8 kHz PCM tone whose pitch follows the name. */
	private static byte[] wav(String name) {
		int rate = 8000, n = rate;
		ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * n);
		b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
		b.putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * n);
		double f = 330 + Math.floorMod(name.hashCode(), 440);
		for (int i = 0; i < n; i++) {
			b.putShort((short) (8000 * Math.sin(2 * Math.PI * f * i / rate)));
		}
		return b.array();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}
}
