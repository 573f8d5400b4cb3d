/*
 * Stand-in for the app's content server (its web API can't be had here): a small working HTTP
 * server on a free localhost port, serving a small sample of its own data: two areas, three
 * tours in English and German, POIs with triggers and relations, tracks, plain placeholder
 * pictures, audio and map tiles, and zip packages built on request. Sign-in hands out a session;
 * a licence request is always refused. Walk and log uploads are kept for the tests to read.
 * start() sets the app's settings sg.webapi.base, sg.webapi.sbase and sg.tiles.base to it. It also
 * serves the GetYourGuide stand-in (GuidesStandIn).
 */
package contentserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ContentServer {

	/** A POI of the sample data. */
	static final class Poi {
		final int id, containerId, type, priority, weight, audioId, pictureId;
		final double lon, lat;
		final String[] title, text;
		final int directions;
		final String number;
		final List<Object> relations = new ArrayList<Object>();
		/** Without a location trigger: it plays wherever the walker is (a tour's intro). */
		boolean anywhere;

		Poi(int id, int containerId, int type, int priority, double lon, double lat, int directions, String number, String[] title, String[] text) {
			this.id = id;
			this.containerId = containerId;
			this.type = type;
			this.priority = priority;
			this.weight = 100 - id % 100;
			this.lon = lon;
			this.lat = lat;
			this.directions = directions;
			this.number = number;
			this.audioId = 1000 + id;
			this.pictureId = 2000 + id;
			this.title = title;
			this.text = text;
		}
	}

	/** An area (type 1) or a tour (type 2). */
	static final class Container {
		final int id, areaId, type;
		final String[] name, description;
		final double west, north, east, south;
		final List<Object> tracks = new ArrayList<Object>();
		final List<Object> relations = new ArrayList<Object>();
		final List<Poi> pois = new ArrayList<Poi>();

		Container(int id, int areaId, int type, String[] name, String[] description, double west, double north, double east, double south) {
			this.id = id;
			this.areaId = areaId;
			this.type = type;
			this.name = name;
			this.description = description;
			this.west = west;
			this.north = north;
			this.east = east;
			this.south = south;
		}

		String zone() {
			return String.format(Locale.US, "POLYGON((%f %f, %f %f, %f %f, %f %f, %f %f))", west, north, east, north, east, south,
					west, south, west, north);
		}
	}

	public static final String[] LANGS = { "en", "de" };
	public static final String MAP_NAME = "town";
	public static final int MIN_ZOOM = 14, MAX_ZOOM = 15;
	private static final ObjectMapper json = new ObjectMapper();
	private static ContentServer instance;

	final Map<Integer, Container> containers = new LinkedHashMap<Integer, Container>();
	final Map<Integer, Poi> pois = new LinkedHashMap<Integer, Poi>();
	public final List<String> walks = new CopyOnWriteArrayList<String>();
	public final List<byte[]> logs = new CopyOnWriteArrayList<byte[]>();
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	/** The parameters of each sign-in. */
	public final List<Map<String, String>> signIns = new CopyOnWriteArrayList<Map<String, String>>();
	/** While set, every request answers 503, as a server that is down. */
	public volatile boolean down = false;
	/** How long each package takes to start, so that a test can cancel a download midway. */
	public volatile long packageDelayMs = 0;
	private final HttpServer server;
	private GuidesStandIn guides;

	private ContentServer() throws IOException {
		sampleData();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
	}

	/** The one server of this process, started on first use; the app's settings point at it. */
	public static synchronized ContentServer start() throws IOException {
		if (instance == null) {
			instance = new ContentServer();
			final String base = "http://127.0.0.1:" + instance.server.getAddress().getPort() + "/";
			System.setProperty("sg.webapi.base", base + "webapi/");
			System.setProperty("sg.webapi.sbase", base + "webapi/");
			System.setProperty("sg.tiles.base", base + "tiles/");
			System.setProperty("sg.gyg.base", base + "gyg/");
			System.setProperty("sg.gyg.images", base + "gyg/");
			instance.guides = new GuidesStandIn(base);
		}
		return instance;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private static String[] t(String en, String de) {
		return new String[] { en, de };
	}

	private void sampleData() {
		final Container oldTown = new Container(1, -1, 1, t("Old Town", "Altstadt"), t("Lanes and squares", "Gassen und Plätze"),
				13.390, 52.520, 13.430, 52.500);
		final Container harbour = new Container(2, -1, 1, t("Harbour", "Hafen"), t("Docks and ships", "Docks und Schiffe"),
				13.450, 52.490, 13.480, 52.470);
		final Container walk = new Container(10, 1, 2, t("Old Town Walk", "Altstadtrundgang"),
				t("Eight stories along the main street", "Acht Geschichten an der Hauptstraße"), 13.398, 52.514, 13.420, 52.506);
		final Container squares = new Container(11, 1, 2, t("Squares", "Plätze"), t("Three squares", "Drei Plätze"),
				13.400, 52.519, 13.410, 52.515);
		final Container docks = new Container(20, 2, 2, t("Docks", "Docks"), t("Along the quay", "Am Kai entlang"),
				13.455, 52.485, 13.470, 52.475);
		for (Container c : Arrays.asList(oldTown, harbour, walk, squares, docks)) {
			containers.put(c.id, c);
		}
		// Eight more small areas, so that the catalogue offers the local area (it does from ten).
		for (int i = 1; i <= 8; i++) {
			containers.put(30 + i, new Container(30 + i, -1, 1, t("Village " + i, "Dorf " + i), t("A village", "Ein Dorf"),
					14.0 + i * 0.1, 53.0, 14.05 + i * 0.1, 52.95));
		}
		// Tour 10: an intro, then eight POIs along the street from west to east, 150 m apart.
		final Poi intro = new Poi(109, 10, 1, 5, 13.401, 52.510, -1, null, t("Welcome", "Willkommen"),
				t("Welcome to the Old Town", "Willkommen in der Altstadt"));
		intro.anywhere = true;
		pois.put(intro.id, intro);
		walk.pois.add(intro);
		walk.relations.add(relation(intro.id, "CONTAINER_INTRO"));
		for (int i = 0; i < 8; i++) {
			final int directions = i == 1 ? 0b00011111 : -1;
			final Poi poi = new Poi(100 + i, 10, 1, i == 0 ? 5 : i == 7 ? 4 : 3, 13.402 + i * 0.0022, 52.510, directions,
					String.valueOf(i + 1), t("Story " + (i + 1), "Geschichte " + (i + 1)),
					t("The story of house " + (i + 1), "Die Geschichte von Haus " + (i + 1)));
			pois.put(poi.id, poi);
			walk.pois.add(poi);
		}
		pois.get(103).relations.add(relation(102, "POI_CONTEXT"));
		walk.tracks.add(track("Main street", "default", 0xFF8E24AA, walk));
		walk.tracks.add(track("Demo", "demo", 0xFFEF6C00, walk));
		for (int i = 0; i < 3; i++) {
			final Poi poi = new Poi(110 + i, 11, 1, 3, 13.402 + i * 0.003, 52.517, -1, null, t("Square " + (i + 1), "Platz " + (i + 1)),
					t("A square", "Ein Platz"));
			pois.put(poi.id, poi);
			squares.pois.add(poi);
		}
		for (int i = 0; i < 8; i++) {
			final Poi poi = new Poi(200 + i, 20, 1, 3, 13.458 + i * 0.0015, 52.480, -1, null, t("Dock " + (i + 1), "Dock " + (i + 1)),
					t("A dock", "Ein Dock"));
			pois.put(poi.id, poi);
			docks.pois.add(poi);
		}
	}

	private static Map<String, Object> relation(int childId, String name) {
		final Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("childId", childId);
		r.put("name", name);
		return r;
	}

	private static Map<String, Object> track(String title, String tags, int color, Container c) {
		final boolean demo = tags.equals("demo");
		final Map<String, Object> track = new LinkedHashMap<String, Object>();
		track.put("title", title);
		track.put("description", title);
		track.put("tags", tags);
		track.put("color", color);
		track.put("speed", demo ? 36 : 5);
		track.put("directed", true);
		track.put("enclosed", false);
		track.put("wktTrack", "LINESTRING(13.401 52.510, 13.405 52.5102, 13.410 52.5101, 13.415 52.5102, 13.420 52.510)");
		return track;
	}

	// ---------------------------------------------------------------- JSON of the data

	private static int lang(String lang) {
		return "de".equals(lang) ? 1 : 0;
	}

	Map<String, Object> containerJson(Container c, String lang) throws IOException {
		final Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", c.id);
		m.put("areaId", c.areaId);
		m.put("type", c.type);
		m.put("name", c.name[lang(lang)]);
		m.put("description", c.description[lang(lang)]);
		m.put("pictureIds", Arrays.asList(3000 + c.id));
		m.put("wktPosition", String.format(Locale.US, "POINT(%f %f)", (c.west + c.east) / 2, (c.north + c.south) / 2));
		m.put("wktZone", c.zone());
		m.put("unlocode", c.areaId == -1 ? "DE BER" : null);
		if (c.type == 2) {
			m.put("wktMapBoundary", c.zone());
			final Map<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("name", MAP_NAME);
			map.put("minZoom", MIN_ZOOM);
			map.put("maxZoom", MAX_ZOOM);
			map.put("defaultZoom", MAX_ZOOM);
			m.put("mapDescription", json.writeValueAsString(map));
			m.put("metaInformation", "{\"distanceKm\":\"2\",\"authoredBy\":\"Guide team\",\"storiesNumber\":\"" + c.pois.size() + "\"}");
			m.put("numberEnabled", c.id == 10);
			m.put("tracks", c.tracks);
			m.put("relations", c.relations);
		}
		return m;
	}

	Map<String, Object> poiJson(Poi p, String lang) {
		final Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", p.id);
		m.put("containerId", p.containerId);
		m.put("type", p.type);
		m.put("priority", p.priority);
		m.put("weight", p.weight);
		m.put("preferenses", 1);
		m.put("title", p.title[lang(lang)]);
		m.put("shortDescription", p.text[lang(lang)]);
		m.put("audioId", p.audioId);
		m.put("pictureIds", Arrays.asList(p.pictureId));
		m.put("wktPosition", String.format(Locale.US, "POINT(%f %f)", p.lon, p.lat));
		m.put("relations", p.relations);
		final Map<String, Object> trigger = new LinkedHashMap<String, Object>();
		trigger.put("type", "location");
		final double d = 0.0004;
		trigger.put("wktZone", String.format(Locale.US, "POLYGON((%f %f, %f %f, %f %f, %f %f, %f %f))", p.lon - d, p.lat + d,
				p.lon + d, p.lat + d, p.lon + d, p.lat - d, p.lon - d, p.lat - d, p.lon - d, p.lat + d));
		trigger.put("directions", p.directions);
		if (!p.anywhere) {
			m.put("triggers", Arrays.asList(trigger));
		}
		if (p.number != null) {
			final Map<String, Object> number = new LinkedHashMap<String, Object>();
			number.put("type", "number");
			number.put("data", p.number);
			m.put("stringTriggers", Arrays.asList(number));
		}
		return m;
	}

	private List<Poi> poisOf(int containerId) {
		final Container c = containers.get(containerId);
		return c == null ? new ArrayList<Poi>() : c.pois;
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getRawPath().replaceFirst("^/(webapi/)?", "");
		final String rawQuery = exchange.getRequestURI().getRawQuery();
		final Map<String, String> q = query(rawQuery);
		final String[] p = path.split("/+");
		final boolean head = "HEAD".equals(exchange.getRequestMethod());
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		if (down) {
			send(exchange, 503, "text/plain", new byte[0]);
			return;
		}

		if (path.equals("session/login")) {
			signIns.add(q);
			final String userKey = q.containsKey("user_key") ? q.get("user_key") : UUID.randomUUID().toString();
			sendJson(exchange, "{\"sessionId\":\"" + UUID.randomUUID() + "\",\"userKey\":\"" + userKey + "\"}");
		} else if (path.startsWith("license")) {
			send(exchange, 403, "text/plain", "Licence refused".getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("logging")) {
			logs.add(readAll(exchange.getRequestBody()));
			sendJson(exchange, "{}");
		} else if (path.startsWith("walks/management/save")) {
			final String form = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			walks.add(URLDecoder.decode(form.substring(form.indexOf("walk=") + 5), "UTF-8"));
			sendJson(exchange, "{\"walkId\":\"" + UUID.randomUUID() + "\"}");
		} else if (p[0].equals("gyg")) {
			guides.handle(exchange, path, q);
		} else if (p[0].equals("tiles")) {
			send(exchange, 200, "image/png", png(256, 256, 0xFFE8E0C8));
		} else if (p[0].equals("content")) {
			content(exchange, Arrays.copyOfRange(p, 1, p.length), q, head);
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	private void content(HttpExchange exchange, String[] p, Map<String, String> q, boolean head) throws IOException {
		final String first = p.length > 0 ? p[0] : "";
		if (first.equals("digest")) {
			final List<Object> entries = new ArrayList<Object>();
			for (Container c : containers.values()) {
				final Map<String, Object> e = new LinkedHashMap<String, Object>();
				e.put("id", c.id);
				e.put("type", c.type == 1 ? "area" : "container");
				e.put("langList", "en,de");
				if (c.type == 2) {
					e.put("areaId", c.areaId);
				} else {
					e.put("extras", json.readValue("{\"guideProviders\":{\"all\":\"getyourguide\"}}", Map.class));
				}
				entries.add(e);
			}
			sendJson(exchange, "{\"containers\":" + json.writeValueAsString(entries) + "}");
		} else if (first.equals("search") && p.length == 2) {
			final List<Integer> found = new ArrayList<Integer>();
			final String query = q.get("query").toLowerCase(Locale.ROOT);
			for (Poi poi : poisOf(Integer.parseInt(q.get("container_id")))) {
				final int l = lang(q.get("langcode"));
				if (poi.title[l].toLowerCase(Locale.ROOT).contains(query) || poi.text[l].toLowerCase(Locale.ROOT).contains(query)) {
					found.add(poi.id);
				}
			}
			sendJson(exchange, "{\"pois\":" + json.writeValueAsString(found) + "}");
		} else if (first.equals("search")) {
			final List<Object> found = new ArrayList<Object>();
			for (Poi poi : pois.values()) {
				if (q.get("value").equals(poi.number) && (!q.containsKey("container_id") || q.get("container_id").equals(String.valueOf(poi.containerId)))) {
					found.add(poiJson(poi, q.get("langcode")));
				}
			}
			sendJson(exchange, json.writeValueAsString(found));
		} else if (first.equals("poilist")) {
			final int cid = Integer.parseInt(p[1]), zoom = Integer.parseInt(p[2]);
			final String[] xs = p[3].split("-"), ys = p[4].split("-");
			final List<Object> lists = new ArrayList<Object>();
			for (int x = Integer.parseInt(xs[0]); x <= Integer.parseInt(xs[1]); x++) {
				for (int y = Integer.parseInt(ys[0]); y <= Integer.parseInt(ys[1]); y++) {
					final List<Integer> ids = new ArrayList<Integer>(), priorities = new ArrayList<Integer>(), prefs = new ArrayList<Integer>();
					for (Poi poi : poisOf(cid)) {
						if (tileX(poi.lon, zoom) == x && tileY(poi.lat, zoom) == y) {
							ids.add(poi.id);
							priorities.add(poi.priority);
							prefs.add(1);
						}
					}
					if (!ids.isEmpty()) {
						final Map<String, Object> list = new LinkedHashMap<String, Object>();
						list.put("x", x);
						list.put("y", y);
						list.put("z", zoom);
						list.put("containerId", cid);
						list.put("pois", ids);
						list.put("priorities", priorities);
						list.put("preferenses", prefs);
						lists.add(list);
					}
				}
			}
			sendJson(exchange, json.writeValueAsString(lists));
		} else if (first.equals("picture") && p.length > 1 && p[1].equals("package")) {
			final Container c = containers.get(Integer.parseInt(p[2]));
			final ZipBuilder zip = new ZipBuilder();
			for (Poi poi : c == null ? new ArrayList<Poi>() : c.pois) {
				zip.file(String.valueOf(poi.pictureId), png(size(q, "width"), size(q, "height"), 0xFF000000 | (poi.pictureId * 0x3F5A7) & 0xFFFFFF));
			}
			sendBinary(exchange, c == null ? null : zip.bytes(), "application/zip", head);
		} else if (first.equals("picture")) {
			final int id = Integer.parseInt(p[1]);
			final boolean known = containers.containsKey(id - 3000) || pois.containsKey(id - 2000);
			sendBinary(exchange, known ? png(size(q, "width"), size(q, "height"), 0xFF000000 | (id * 0x3F5A7) & 0xFFFFFF) : null, "image/png", head);
		} else if (first.equals("audio") && p[1].equals("package")) {
			final Container c = containers.get(Integer.parseInt(p[3]));
			final ZipBuilder zip = new ZipBuilder();
			for (Poi poi : c == null ? new ArrayList<Poi>() : c.pois) {
				zip.file(String.valueOf(poi.id), wav());
			}
			sendBinary(exchange, c == null ? null : zip.bytes(), "application/zip", head);
		} else if (first.equals("audio")) {
			sendBinary(exchange, pois.containsKey(Integer.parseInt(p[2]) - 1000) ? wav() : null, "audio/wav", head);
		} else if (first.equals("mappackage")) {
			final Container c = containers.get(Integer.parseInt(p[2]));
			final String[] zooms = p[3].split("-");
			final ZipBuilder zip = new ZipBuilder();
			for (int z = Integer.parseInt(zooms[0]); c != null && z <= Integer.parseInt(zooms[zooms.length - 1]); z++) {
				zip.dir(z + "/");
				for (int x = tileX(c.west, z); x <= tileX(c.east, z); x++) {
					zip.dir(z + "/" + x + "/");
					for (int y = tileY(c.north, z); y <= tileY(c.south, z); y++) {
						zip.file(z + "/" + x + "/" + y, png(256, 256, 0xFFD8E8D0));
					}
				}
			}
			sendBinary(exchange, c == null ? null : zip.bytes(), "application/zip", head);
		} else if (first.equals("map")) {
			send(exchange, 200, "image/png", png(256, 256, 0xFFF0E8D8));
		} else if (p.length >= 2) {
			contentOfLang(exchange, first, p[1], p.length > 2 ? p[2] : "", q);
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	private void contentOfLang(HttpExchange exchange, String lang, String kind, String ids, Map<String, String> q) throws IOException {
		final List<Object> result = new ArrayList<Object>();
		if (kind.equals("area") || kind.equals("container")) {
			for (String id : ids.split(",")) {
				final Container c = containers.get(Integer.valueOf(id));
				if (c != null && (c.type == 1) == kind.equals("area")) {
					result.add(containerJson(c, lang));
				}
			}
		} else if (kind.equals("poi") && ids.isEmpty()) {
			final List<Poi> all = poisOf(Integer.parseInt(q.get("container_id")));
			final int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : all.size();
			final int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 0;
			for (Poi poi : all.subList(Math.min(all.size(), page * limit), Math.min(all.size(), (page + 1) * limit))) {
				result.add(poiJson(poi, lang));
			}
		} else if (kind.equals("poi")) {
			for (String id : ids.split(",")) {
				final Poi poi = pois.get(Integer.valueOf(id));
				if (poi != null) {
					result.add(poiJson(poi, lang));
				}
			}
		} else if (kind.equals("poiids")) {
			final int min = Integer.parseInt(q.get("priorities").split("-")[0]);
			for (Poi poi : poisOf(Integer.parseInt(q.get("container_id")))) {
				if (poi.priority >= min) {
					result.add(poi.id);
				}
			}
			sendJson(exchange, json.writeValueAsString(result));
			return;
		}
		if (result.isEmpty()) {
			send(exchange, 404, "text/plain", new byte[0]);
		} else {
			sendJson(exchange, json.writeValueAsString(result));
		}
	}

	private static int size(Map<String, String> q, String name) {
		return q.containsKey(name) && Integer.parseInt(q.get(name)) > 0 ? Integer.parseInt(q.get(name)) : 64;
	}

	static int tileX(double lon, int zoom) {
		return (int) Math.floor((lon + 180) / 360 * (1 << zoom));
	}

	static int tileY(double lat, int zoom) {
		final double r = Math.toRadians(lat);
		return (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << zoom));
	}

	private static Map<String, String> query(String raw) throws IOException {
		final Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				final int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return q;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void sendJson(HttpExchange exchange, String body) throws IOException {
		send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	/** 404 for null; a HEAD request gets the length alone. */
	private void sendBinary(HttpExchange exchange, byte[] body, String type, boolean head) throws IOException {
		if (!head && "application/zip".equals(type)) {
			try {
				Thread.sleep(packageDelayMs);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (body == null) {
			send(exchange, 404, "text/plain", new byte[0]);
		} else if (head) {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		} else {
			send(exchange, 200, type, body);
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			final OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
		exchange.close();
	}

	// ---------------------------------------------------------------- placeholder media

	/** A solid PNG of the given size and ARGB colour. */
	static byte[] png(int width, int height, int argb) throws IOException {
		final byte[] row = new byte[1 + width * 3];
		for (int x = 0; x < width; x++) {
			row[1 + x * 3] = (byte) (argb >> 16);
			row[2 + x * 3] = (byte) (argb >> 8);
			row[3 + x * 3] = (byte) argb;
		}
		final ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++) {
			raw.write(row);
		}
		final Deflater deflater = new Deflater(9);
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		final ByteArrayOutputStream idat = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		while (!deflater.finished()) {
			idat.write(buffer, 0, deflater.deflate(buffer));
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		final ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		writeInt(ihdr, width);
		writeInt(ihdr, height);
		ihdr.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		writeInt(out, data.length);
		final byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		out.write(typeBytes);
		out.write(data);
		final CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	/** Half a second of a 440 Hz tone, 8 kHz 16-bit mono WAV. */
	static byte[] wav() {
		final int samples = 4000;
		final java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
		for (int i = 0; i < samples; i++) {
			b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
		}
		return b.array();
	}

	/** A zip in memory: directory entries come before the files inside them. */
	static final class ZipBuilder {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		private final ZipOutputStream zip = new ZipOutputStream(bytes);

		void dir(String name) throws IOException {
			zip.putNextEntry(new ZipEntry(name));
			zip.closeEntry();
		}

		void file(String name, byte[] content) throws IOException {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(content);
			zip.closeEntry();
		}

		byte[] bytes() throws IOException {
			zip.close();
			return bytes.toByteArray();
		}
	}
}
