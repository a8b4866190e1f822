/*
 * Stand-in for the app's content and store server, which cannot be had here. It serves the
 * JSON store APIs, pack zips, store web pages, the terms and the home ad page from the data folder
 * stubs/server/data: lists are filtered and paged from data/catalog.json, a pack's zip is built from the
 * files under data/packs/<product_identifier>/. It also answers the bundled collector (provisioning, config,
 * event uploads) from data/collector.json. It ignores the host (the hosts file beside it points every
 * host the app names at 127.0.0.1) and listens on 80 and on 443 with the certificate in standin.p12.
 * It runs beside the app (tests, or main), never inside it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	/** Answers one request; the path it sees has the app segment ("/hellokitty") taken off. */
	public interface Route {
		void handle(Req r) throws Exception;
	}

	/** Every endpoint: a path pattern (regex) and its handler, tried in this order. Add new ones here. */
	public static final Map<String, Route> ROUTES = new LinkedHashMap<String, Route>();
	static {
		ROUTES.put("/api/get_max_category_id", StandInServer::maxCategoryId);
		ROUTES.put("/api/get_recommended_list", StandInServer::recommendedList);
		ROUTES.put("/api/get_list_product", StandInServer::listProduct);
		ROUTES.put("/api/get_product_detail_v2", StandInServer::productDetail);
		ROUTES.put("/api/buy", r -> r.json(new JSONObject().put("pack_url", packUrl(r, pack(r)))));
		ROUTES.put("/api/download", StandInServer::download);
		ROUTES.put("/api/buy_with_point", StandInServer::buyWithPoint);
		ROUTES.put("/api/users/token", r -> r.json(new JSONObject().put("token", newToken(r.p("store_id")))));
		ROUTES.put("/api/users/register", StandInServer::register);
		ROUTES.put("/api/1/girl/legal/tos", r -> r.json(new JSONObject().put("tos", Files.readString(data("tos.txt")))));
		ROUTES.put("/api/1/girl/ad/collage-maker", StandInServer::adPage);
		ROUTES.put("/api/1/girl/legal/privacy", r -> r.html("Privacy policy", "", Files.readString(data("privacy.txt"))));
		ROUTES.put("/tips", r -> r.html("Tips", "", Files.readString(data("tips.txt"))));
		ROUTES.put("/webview/recommended", StandInServer::storePage);
		ROUTES.put("/webview/cat", StandInServer::detailPage);
		ROUTES.put("/webview/exchanged", StandInServer::exchangedPage);
		ROUTES.put("/webview/edit", StandInServer::editPage);
		ROUTES.put("/(img|packs)/.+", StandInServer::file);
		ROUTES.put("/apiv31/distribution/info/[^/]+", StandInServer::distribution);
		ROUTES.put("/api/apps/[^/]+/config", r -> r.json(collectorApp(r).getJSONObject("config")));
		ROUTES.put("/api/apps/[^/]+/(unverified-)?events", StandInServer::events);
	}

	static final String APP_SEGMENT = "/hellokitty";
	static final String PASSWORD = "standin";
	static final String SERVERS_KEY = "standin.servers";
	static final String[] ROW_KEYS = { "categoryId", "product_name", "owner", "image", "image_hot",
			"carousel_image_url", "intro_imagr1_url", "intro_imagr2_url", "description_html", "sell_type",
			"sell_from", "sell_to", "duration", "product_identifier", "product_type" };
	static final String[] IMAGE_KEYS = { "image", "image_hot", "carousel_image_url", "intro_imagr1_url",
			"intro_imagr2_url" };

	static Path sData;
	static JSONObject sCatalog;
	/** data/collector.json: the collector's distributions (provisioning) and apps (key, config). */
	static JSONObject sCollector;
	/** Every collector event received, as {"path":…,"event":{…}}, in order (tests read them back). */
	public static final List<JSONObject> EVENTS = new CopyOnWriteArrayList<JSONObject>();
	/** token -> store id, and store id -> points left. */
	static final Map<String, String> TOKENS = new ConcurrentHashMap<String, String>();
	static final Map<String, Integer> POINTS = new ConcurrentHashMap<String, Integer>();

	/** Starts the server unless this JVM already runs it (tests call this once per class). */
	public static synchronized void ensureStarted() throws Exception {
		if (System.getProperties().get(SERVERS_KEY) == null) {
			start();
		}
	}

	/** Reads the data folder and opens both ports; the servers are kept JVM-wide in the system properties. */
	public static synchronized void start() throws Exception {
		sData = Paths.get(System.getProperty("standin.data", "stubs/server/data")).toAbsolutePath().normalize();
		sCatalog = new JSONObject(Files.readString(data("catalog.json")));
		sCollector = new JSONObject(Files.readString(data("collector.json")));
		TOKENS.clear();
		POINTS.clear();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/server/standin.p12"))) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// Initialises the JDK's TLS classes now: once Robolectric puts Conscrypt first among the providers,
		// their first use fails (Conscrypt rejects some of the curves they list).
		ssl.createSSLEngine();
		InetAddress lo = InetAddress.getLoopbackAddress();
		HttpServer http = HttpServer.create(new InetSocketAddress(lo, Integer.getInteger("standin.http.port", 80)), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, Integer.getInteger("standin.https.port", 443)), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", ex -> dispatch(ex, s == https ? "https" : "http"));
			s.setExecutor(Executors.newCachedThreadPool(task -> {
				Thread t = new Thread(task, "standin");
				t.setDaemon(true);
				return t;
			}));
			s.start();
		}
		System.getProperties().put(SERVERS_KEY, new HttpServer[] { http, https });
	}

	/** Closes both ports (a "server down" case); ensureStarted or start opens them again. */
	public static synchronized void stop() {
		HttpServer[] servers = (HttpServer[]) System.getProperties().remove(SERVERS_KEY);
		if (servers != null) {
			for (HttpServer s : servers) {
				s.stop(0);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in store server on 127.0.0.1:80 and :443, data " + sData);
	}

	/** Thrown by a handler for an unknown path, product or file: the answer is 404. */
	public static class NotFound extends Exception {
	}

	static void dispatch(HttpExchange ex, String scheme) {
		int status = 404;
		try {
			Req r = new Req(ex, scheme);
			for (Map.Entry<String, Route> e : ROUTES.entrySet()) {
				if (r.path.matches(e.getKey())) {
					e.getValue().handle(r);
					break;
				}
			}
		} catch (Exception e) {
			if (!(e instanceof NotFound)) {
				e.printStackTrace();
				status = 500;
			}
		}
		try {
			if (ex.getResponseCode() == -1) {
				ex.sendResponseHeaders(status, -1);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		ex.close();
	}

	/** One request: its path (app segment taken off), query and form parameters, and the URL base to answer with. */
	public static class Req {
		public final HttpExchange ex;
		public final String path, uri, base, body;
		public final Map<String, String> params = new HashMap<String, String>();

		Req(HttpExchange ex, String scheme) throws Exception {
			this.ex = ex;
			String p = ex.getRequestURI().getPath();
			path = p.startsWith(APP_SEGMENT + "/") ? p.substring(APP_SEGMENT.length()) : p;
			uri = ex.getRequestURI().getRawPath() + "?" + String.valueOf(ex.getRequestURI().getRawQuery());
			String host = ex.getRequestHeaders().getFirst("Host");
			base = scheme + "://" + (host == null ? "localhost" : host) + APP_SEGMENT;
			parse(ex.getRequestURI().getRawQuery());
			body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if ("POST".equals(ex.getRequestMethod())) {
				parse(body);
			}
		}

		void parse(String s) {
			if (s != null) {
				for (String kv : s.split("&")) {
					int i = kv.indexOf('=');
					if (i > 0) {
						params.putIfAbsent(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
					}
				}
			}
		}

		public String p(String name) {
			return params.get(name);
		}

		public void send(int status, String type, byte[] body) throws Exception {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
		}

		public void json(Object o) throws Exception {
			send(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
		}

		void html(String title, String ids, String body) throws Exception {
			send(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
					+ title + "</title><script>function el(i){return document.getElementById(i)||{};}"
					+ "function updateDownloadProgress(p){el('progress').textContent=p+'%';}"
					+ "function startDownload(){el('progress').textContent='0%';}"
					+ "function resetDownload(){el('progress').textContent='';}"
					+ "function updatePrice(j){JSON.parse(j).forEach(function(o){el('price_'+o.product_identifier).textContent=o.price;});}"
					+ "function removeCategory(i){var e=el('row_'+i);if(e.parentNode)e.parentNode.removeChild(e);}"
					+ "window.onload=function(){if(window.PapeInterface)PapeInterface.showProductIdentifiers('" + ids
					+ "');};</script></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
		}
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	static Path data(String name) {
		return sData.resolve(name);
	}

	/** The catalog's packs of one type (all types for null), in catalog order. */
	static List<JSONObject> packs(String type) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray all = sCatalog.getJSONArray("packs");
		for (int i = 0; i < all.length(); i++) {
			if (type == null || type.equals(all.getJSONObject(i).getString("product_type"))) {
				list.add(all.getJSONObject(i));
			}
		}
		return list;
	}

	/** The pack a product identifier names (the app may encode it more than once), or null. */
	static JSONObject pack(String id) throws Exception {
		for (int i = 0; i < 3 && id != null && id.contains("%"); i++) {
			id = dec(id);
		}
		for (JSONObject p : packs(null)) {
			if (p.getString("product_identifier").equals(id)) {
				return p;
			}
		}
		return null;
	}

	/** The pack the request's product_identifier names. */
	static JSONObject pack(Req r) throws Exception {
		JSONObject p = pack(r.p("product_identifier"));
		if (p == null) {
			throw new NotFound();
		}
		return p;
	}

	/** Whether the catalog puts the pack in the named list (featured, recommended, hot). */
	static boolean listed(JSONObject p, String list) throws Exception {
		JSONArray lists = p.getJSONArray("lists");
		for (int i = 0; i < lists.length(); i++) {
			if (list.equals(lists.getString(i))) {
				return true;
			}
		}
		return false;
	}

	static boolean paid(JSONObject p) throws Exception {
		return p.getString("sell_type").startsWith("sell");
	}

	/** The catalog row with only the keys the app reads, image paths made into URLs on the host asked. */
	static JSONObject row(Req r, JSONObject p) throws Exception {
		JSONObject o = new JSONObject(p, ROW_KEYS);
		for (String k : IMAGE_KEYS) {
			if (!o.getString(k).isEmpty()) {
				o.put(k, r.base + "/" + o.getString(k));
			}
		}
		return o;
	}

	static String packUrl(Req r, JSONObject p) throws Exception {
		return r.base + "/api/download?file=" + enc(p.getString("product_identifier")) + ".zip";
	}

	/** The pack's files, relative paths with '/', ordered by file name so each full image precedes its thumbnail. */
	static List<String> packFiles(JSONObject p) throws Exception {
		Path dir = data("packs").resolve(p.getString("product_identifier"));
		try (java.util.stream.Stream<Path> s = Files.walk(dir)) {
			return s.filter(Files::isRegularFile).map(f -> dir.relativize(f).toString().replace('\\', '/'))
					.sorted(Comparator.comparing((String f) -> f.substring(f.lastIndexOf('/') + 1)).thenComparing(f -> f))
					.collect(Collectors.toList());
		}
	}

	static void maxCategoryId(Req r) throws Exception {
		JSONObject o = new JSONObject();
		for (String type : new String[] { "background", "font", "stamp", "mask" }) {
			int max = 0;
			for (JSONObject p : packs(type)) {
				max = Math.max(max, p.getInt("categoryId"));
			}
			o.put(type, new JSONArray().put(new JSONObject().put("id", max)));
		}
		r.json(o);
	}

	static void recommendedList(Req r) throws Exception {
		JSONObject o = new JSONObject();
		for (String list : new String[] { "featured", "recommended", "hot" }) {
			JSONArray a = new JSONArray();
			for (JSONObject p : packs(r.p("type"))) {
				if (listed(p, list)) {
					a.put(row(r, p));
				}
			}
			o.put(list, a);
		}
		r.json(o);
	}

	/** filter top_paid/top_free: that half of the type's packs by downloads; any other filter: catalog order. */
	static void listProduct(Req r) throws Exception {
		List<JSONObject> list = packs(r.p("type"));
		String filter = String.valueOf(r.p("filter"));
		if (filter.startsWith("top_")) {
			for (JSONObject p : new ArrayList<JSONObject>(list)) {
				if (paid(p) != filter.equals("top_paid")) {
					list.remove(p);
				}
			}
			list.sort(Comparator.comparingInt((JSONObject p) -> p.optInt("downloads")).reversed());
		}
		int limit = r.p("limit") == null ? 10 : Integer.parseInt(r.p("limit"));
		int page = r.p("page") == null ? 1 : Integer.parseInt(r.p("page"));
		JSONArray a = new JSONArray();
		for (int i = (page - 1) * limit; i >= 0 && i < Math.min(list.size(), page * limit); i++) {
			a.put(row(r, list.get(i)));
		}
		r.json(a);
	}

	/** The row plus one item per pack file (thumbnails are the items' thumbs, not items of their own). */
	static void productDetail(Req r) throws Exception {
		JSONObject p = pack(r);
		JSONObject o = row(r, p);
		List<String> files = packFiles(p);
		String packBase = r.base + "/packs/" + enc(p.getString("product_identifier")) + "/";
		JSONArray items = new JSONArray();
		for (String f : files) {
			if (!f.contains("thumbnail")) {
				String thumb = f.replace("fullsize/", "thumbnails/");
				items.put(new JSONObject().put("image", packBase + f)
						.put("thumb", files.contains(thumb) && f.endsWith(".png") ? packBase + thumb : o.getString("image"))
						.put("bg_color", p.optString("bg_color", "#FFFFFF")));
			}
		}
		r.json(o.put("items", items));
	}

	/** The zip of the pack that file=<product_identifier>.zip names, entries = the pack folder's files. */
	static void download(Req r) throws Exception {
		String file = String.valueOf(r.p("file"));
		JSONObject p = pack(file.endsWith(".zip") ? file.substring(0, file.length() - 4) : null);
		if (p == null) {
			throw new NotFound();
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String f : packFiles(p)) {
				zip.putNextEntry(new ZipEntry(f));
				zip.write(Files.readAllBytes(data("packs").resolve(p.getString("product_identifier")).resolve(f)));
				zip.closeEntry();
			}
		}
		r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file + "\"");
		r.send(200, "application/zip", bytes.toByteArray());
	}

	static String newToken(String storeId) {
		String token = UUID.randomUUID().toString();
		TOKENS.put(token, storeId == null ? "" : storeId);
		return token;
	}

	/** Registers a store id for points: access_token, or error 1 (no token) without a store id. */
	static void register(Req r) throws Exception {
		String storeId = r.p("store_id");
		r.json(storeId == null || storeId.isEmpty() ? new JSONObject().put("error", 1)
				: new JSONObject().put("access_token", newToken(storeId)));
	}

	/** Pays the pack's points from the balance of the posted token's store id: error 2 when too few are left. */
	static void buyWithPoint(Req r) throws Exception {
		JSONObject p = pack(r);
		String storeId = TOKENS.get(String.valueOf(r.p("token")));
		int price = p.optInt("points");
		synchronized (POINTS) {
			int left = storeId == null ? 0 : POINTS.getOrDefault(storeId, sCatalog.getInt("start_points"));
			if (left < price) {
				r.json(new JSONObject().put("error", 2));
				return;
			}
			if (storeId != null) {
				POINTS.put(storeId, left - price);
			}
		}
		r.json(new JSONObject().put("error", 0).put("pack_url", packUrl(r, p)));
	}

	static void file(Req r) throws Exception {
		Path f = sData.resolve(r.path.substring(1)).normalize();
		if (!f.startsWith(sData) || !Files.isRegularFile(f)) {
			throw new NotFound();
		}
		String name = f.toString();
		r.send(200, name.endsWith(".png") ? "image/png" : name.endsWith(".json") ? "application/json"
				: "application/octet-stream", Files.readAllBytes(f));
	}

	static String a(String href, String text) {
		return "<a href=\"" + href + "\">" + text + "</a> ";
	}

	/** The home banner: the first featured pack, linked through the app's own scheme. */
	static void adPage(Req r) throws Exception {
		for (JSONObject p : packs(null)) {
			if (listed(p, "featured")) {
				r.html(p.getString("product_name"), "", a("hellokittycollage://" + p.getString("product_type")
						+ "?product_identifier=" + p.getString("product_identifier"), "<img src=\""
						+ row(r, p).getString("carousel_image_url") + "\" width=\"100%\">"));
				return;
			}
		}
		throw new NotFound();
	}

	/** Store top page: tabs per type, the type's packs linking to their detail pages. */
	static void storePage(Req r) throws Exception {
		String type = r.params.getOrDefault("type", "stamp");
		String points = r.params.getOrDefault("point_enabled", "0");
		StringBuilder b = new StringBuilder("<p>");
		for (String t : new String[] { "stamp", "background", "font" }) {
			b.append(a(r.base + "/webview/recommended?client_type=2&point_enabled=" + points + "&type=" + t, t));
		}
		b.append(a("papeaction://exchanged?type=" + type + "&return_url=" + enc(r.uri), "My items"))
				.append(a("papeaction://close", "Close")).append("</p>");
		List<String> paid = new ArrayList<String>();
		for (JSONObject p : packs(type)) {
			String id = p.getString("product_identifier");
			if (paid(p)) {
				paid.add(id);
			}
			b.append("<div id=\"row_" + id + "\"><img src=\"" + row(r, p).getString("image") + "\" width=\"48\"> ")
					.append(a("papeaction://cat?product_identifier=" + id + "&type=" + type + "&point_enabled="
							+ points + "&return_url=" + enc(r.uri), p.getString("product_name")))
					.append("<span id=\"price_" + id + "\">" + (paid(p) ? "" : "free") + "</span></div>");
		}
		r.html("Store", String.join(",", paid), b.toString());
	}

	/** Pack detail page: its items and the download links (points only where the store page enabled them). */
	static void detailPage(Req r) throws Exception {
		JSONObject p = pack(r);
		JSONObject o = row(r, p);
		String id = p.getString("product_identifier");
		StringBuilder b = new StringBuilder("<h3>" + o.getString("product_name") + "</h3><p>"
				+ o.getString("owner") + "</p>" + o.getString("description_html") + "<p>");
		for (String f : packFiles(p)) {
			if (f.endsWith(".png") && !f.contains("thumbnail")) {
				b.append("<img src=\"" + r.base + "/packs/" + enc(id) + "/" + f + "\" width=\"48\"> ");
			}
		}
		b.append("</p><p>");
		if ("1".equals(r.p("downloaded"))) {
			b.append("Downloaded");
		} else {
			b.append(a("papeaction://downloadDetail?product_identifier=" + id, "Download"))
					.append("<span id=\"price_" + id + "\">" + (paid(p) ? "" : "free") + "</span> ");
			if (paid(p) && "1".equals(r.p("point_enabled"))) {
				b.append(a("papeaction://downloadWithPoint?product_identifier=" + id, p.getInt("points") + " points"));
			}
			b.append("<span id=\"progress\"></span>");
		}
		r.html(o.getString("product_name"), paid(p) ? id : "", b.append("</p>").toString());
	}

	static List<JSONObject> packsNamed(Req r) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (String id : r.params.getOrDefault("product_identifiers", "").split(",")) {
			JSONObject p = pack(id);
			if (p != null) {
				list.add(p);
			}
		}
		return list;
	}

	/** "My items": the packs the app has, each deletable; links to restore, reorder and the store. */
	static void exchangedPage(Req r) throws Exception {
		String type = r.params.getOrDefault("type", "stamp");
		StringBuilder b = new StringBuilder("<p>");
		b.append(a(r.base + "/webview/recommended?client_type=2&type=" + type, "Store"))
				.append(a("papeaction://restoreProduct?type=" + type + "&return_url=" + enc(r.uri), "Restore"))
				.append(a(r.base + "/webview/edit?type=" + type + "&product_identifiers="
						+ enc(r.params.getOrDefault("product_identifiers", "")), "Edit")).append("</p>");
		for (JSONObject p : packsNamed(r)) {
			String id = p.getString("product_identifier");
			b.append("<div id=\"row_" + id + "\">" + p.getString("product_name") + " ")
					.append(a("papeaction://deleteProduct?product_identifier=" + id, "Delete")).append("</div>");
		}
		r.html("My items", "", b.toString());
	}

	/**
	 * Reorder page: "Up" moves a pack one place up; "Done" hands the order to the app (finishOrder), the
	 * identifiers last, as the app reads them to the link's end and adds a locale only where none is.
	 */
	static void editPage(Req r) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (JSONObject p : packsNamed(r)) {
			ids.add(p.getString("product_identifier"));
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			List<String> up = new ArrayList<String>(ids);
			up.add(Math.max(i - 1, 0), up.remove(i));
			b.append("<div>" + pack(ids.get(i)).getString("product_name") + " ").append(a(r.base
					+ "/webview/edit?type=" + r.p("type") + "&product_identifiers=" + enc(String.join(",", up)), "Up"))
					.append("</div>");
		}
		b.append(a("papeaction://finishOrder?locale=" + r.params.getOrDefault("locale", "eng") + "&product_identifiers="
				+ String.join(",", ids), "Done"));
		r.html("Edit", "", b.toString());
	}

	/** Collector provisioning: the distribution's entry in data/collector.json, with its app's key. */
	static void distribution(Req r) throws Exception {
		JSONObject d = sCollector.getJSONObject("distributions").optJSONObject(r.path.split("/")[4]);
		if (d == null) {
			throw new NotFound();
		}
		String key = sCollector.getJSONObject("apps").getJSONObject(d.getString("app_id")).getString("app_key");
		r.json(new JSONObject(d.toString()).put("app_key", key));
	}

	/** The collector app the path's /apps/<id>/ names, when the request carries its id and key; else 404. */
	static JSONObject collectorApp(Req r) throws Exception {
		String id = r.path.split("/")[3];
		JSONObject app = sCollector.getJSONObject("apps").optJSONObject(id);
		if (app == null || !id.equals(r.ex.getRequestHeaders().getFirst("x-kii-appid"))
				|| !app.getString("app_key").equals(r.ex.getRequestHeaders().getFirst("x-kii-appkey"))) {
			throw new NotFound();
		}
		return app;
	}

	/** Collector upload: one event (an object) or a batch (an array), each kept in EVENTS; 201. */
	static void events(Req r) throws Exception {
		collectorApp(r);
		JSONArray a = r.body.startsWith("[") ? new JSONArray(r.body) : new JSONArray().put(new JSONObject(r.body));
		for (int i = 0; i < a.length(); i++) {
			EVENTS.add(new JSONObject().put("path", r.path).put("event", a.getJSONObject(i)));
		}
		r.send(201, "application/json", new byte[0]);
	}
}
