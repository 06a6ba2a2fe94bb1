// Stands in for every server the app talks to: feeds, editions, PDFs, images, links, search, analytics,
// bit.ly, vimeo, YouTube, Brightcove and the subscription services. Local requests are answered by path,
// requests that come through the proxy setting by host and path. Entitlements are refused unless a test
// registered them. Run: java stubs/server/FeedServer.java [port [dataDir]] (data: -Dfeedserver.data, stubs/data).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class FeedServer {

	private static final String JSON = "application/json; charset=utf-8", XML = "text/xml; charset=utf-8",
			TEXT = "text/plain; charset=utf-8", PNG = "image/png";

	private static class Reply {
		final int code; final String type; final byte[] body; String location;
		Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
		Reply(String type, String body) { this(200, type, body.getBytes(StandardCharsets.UTF_8)); }
	}

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "FeedServer");
		t.setDaemon(true);
		return t;
	});
	private final Path data;
	private final String base;
	private boolean verbose;
	private volatile int trickleMs;
	private final Map<String, List<String>> received = new ConcurrentHashMap<>();
	private final Map<String, String> printSubscribers = new ConcurrentHashMap<>();
	private final Map<String, String> logins = new ConcurrentHashMap<>();
	private final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
	private final Map<String, String> shortCodes = new LinkedHashMap<>();
	private final Set<String> paidSingles = ConcurrentHashMap.newKeySet();
	private final List<Map<String, String>> singlePayments = new CopyOnWriteArrayList<>();
	private final Map<String, List<String>> addedPages = new ConcurrentHashMap<>();
	private final List<String> addedEditions = new CopyOnWriteArrayList<>();

	private FeedServer(int port, Path data) throws IOException {
		System.setProperty("java.awt.headless", "true");
		this.data = data;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	public static FeedServer start(int port) {
		try {
			return new FeedServer(port, Paths.get(System.getProperty("feedserver.data", "stubs/data")));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Test call: from now on edition PDFs are sent in 128-byte pieces, ms apart (0: at once), so a download can be seen running. */
	public void trickle(int ms) {
		trickleMs = ms;
	}

	public void registerPrintSubscriber(String subscriberId, String orderId) {
		printSubscribers.put(subscriberId, orderId);
	}

	public void registerLogin(String user, String pass) {
		logins.put(user, pass);
	}

	public void recordSubscription(String sku) {
		subscriptions.add(sku);
	}

	/** Test call: a single-edition purchase posted with this product and token is kept and listed as owned. */
	public void registerSinglePayment(String productId, String purchaseToken) {
		paidSingles.add(productId + " " + purchaseToken);
	}

	/** Publishes a newer edition of the publication: first in the edition list, one page a line of text. */
	public void addEdition(String eid, String name, String date, List<String> pages) throws IOException {
		addedPages.put(eid, new ArrayList<>(pages));
		String pub = pubGuid();
		addedEditions.add(0, "<edition><editionguid>" + eid + "</editionguid><pubguid>" + pub + "</pubguid><pubName>Northampton Chronicle</pubName><name>"
				+ xml(name) + "</name><date>" + date + "</date><pages>" + pages.size() + "</pages><url>" + base + "/pdf.aspx?eid=" + eid + "</url></edition>");
	}

	/** Entries recorded for "coremetrics", "webtrends" or "purchase": the request body if any, else path+query. */
	public List<String> received(String kind) {
		return new ArrayList<>(received.getOrDefault(kind, Collections.emptyList()));
	}

	public static void main(String[] args) {
		if (args.length > 1)
			System.setProperty("feedserver.data", args[1]);
		FeedServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		server.verbose = true;
		System.out.println("FeedServer listening on " + server.base + " (data " + server.data.toAbsolutePath().normalize() + ")");
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply r;
		URI uri = ex.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
		host = host == null ? "127.0.0.1" : host.replaceFirst(":\\d+$", "").toLowerCase();
		String path = uri.getRawPath(), query = uri.getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		try {
			r = route(ex.getRequestMethod(), host, path, query, params(query), body,
					body.isEmpty() ? path + (query == null ? "" : "?" + query) : body);
		} catch (Exception e) {
			e.printStackTrace();
			r = new Reply(500, TEXT, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		if (verbose)
			System.out.println(ex.getRequestMethod() + " " + host + path + (query == null ? "" : "?" + query) + " -> " + r.code);
		if (r.location != null)
			ex.getResponseHeaders().set("Location", r.location);
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
		for (int i = 0, step = trickleMs > 0 && path.equals("/pdf.aspx") ? 128 : r.body.length; i < r.body.length; i += step) {
			if (i > 0)
				sleep(trickleMs);
			ex.getResponseBody().write(r.body, i, Math.min(step, r.body.length - i));
			ex.getResponseBody().flush();
		}
		ex.close();
	}

	private Reply route(String method, String host, String path, String query, Map<String, String> q, String body, String entry) throws Exception {
		String key = host.equals("127.0.0.1") || host.equals("localhost") ? path : host + path;
		Matcher m;
		if (key.equals("/feed.aspx"))
			return file("feed.json", JSON);
		if ((m = Pattern.compile("/sections/([\\w-]+\\.json)").matcher(key)).matches())
			return file("sections/" + m.group(1), JSON);
		if (key.equals("/weather.aspx"))
			return file("weather.xml", XML);
		if (key.equals("/appsettings.xml"))
			return file("appsettings.xml", XML);
		if (key.equals("/editions.aspx"))
			return editions(q.get("pub"));
		if (key.equals("/pdf.aspx"))
			return pdf(q.get("eid"));
		if (key.equals("/printsub.aspx"))
			return new Reply(TEXT, printSub(q));
		if (key.startsWith("/api/"))
			return api(method, key.substring(4), body);
		if (key.equals("/get_subs2.aspx"))
			return login(params(body));
		if (key.startsWith("/coremetrics"))
			return record("coremetrics", entry);
		if (key.startsWith("/img/"))
			return image(key, q, 320, 240);
		if ((m = Pattern.compile("/media/(.+)\\.mp4").matcher(key)).matches() && known(m.group(1)))
			return new Reply(200, "video/mp4", media());
		if (key.equals("covers.example/get_image.aspx") || key.equals("images.example/get_image.aspx"))
			return pageImage(q);
		if (key.equals("mobile.reader-links.example/links.aspx"))
			return links(q.get("eid"), q.get("type"));
		if (key.equals("search.reader-service.example/android.aspx"))
			return search(q.getOrDefault("q", ""), q.get("eid"), "p".equals(q.get("t")));
		if (host.equals("webtrends.example"))
			return record("webtrends", entry);
		if (key.equals("api.bit.ly/v3/shorten"))
			return shorten(q.get("longUrl"));
		if (host.equals("bit.ly"))
			return expand(path.substring(1));
		// Vimeo's v2 API returns many more fields for each video; this reply holds only id, title
		// and thumbnail_large.
		if ((m = Pattern.compile("vimeo.com/api/v2/video/([\\w-]+)\\.json").matcher(key)).matches())
			return new Reply(JSON, "[{\"id\":" + quote(m.group(1)) + ",\"title\":" + quote("Video " + m.group(1))
					+ ",\"thumbnail_large\":" + quote(base + "/img/vimeo/" + m.group(1) + ".png?w=640&h=360") + "}]");
		// img.youtube.com serves JPEG thumbnails; this stub returns a solid-colour PNG, 320 by 180
		// unless w and h are given.
		if (key.startsWith("img.youtube.com/vi/"))
			return image(key, q, 320, 180);
		if (key.equals("goku.brightcove.com/services/library") && "find_video_by_reference_id".equals(q.get("command")))
			return video(q.get("reference_id"));
		return notFound();
	}

	// ---- files and feeds

	private static Reply notFound() {
		return new Reply(404, TEXT, "Not found".getBytes(StandardCharsets.UTF_8));
	}

	private Reply file(String name, String type) throws IOException {
		Path p = data.resolve(name);
		return Files.isRegularFile(p) ? new Reply(200, type, Files.readAllBytes(p)) : notFound();
	}

	private String read(String name) throws IOException {
		Path p = data.resolve(name);
		return Files.isRegularFile(p) ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8) : "";
	}

	private static String first(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group(1) : "";
	}

	private String pubGuid() throws IOException {
		return first(read("editions.xml"), "<guid>\\s*([^<]*?)\\s*</guid>");
	}

	private Reply editions(String pub) throws IOException {
		if (pub != null && pub.equalsIgnoreCase(pubGuid()))
			return new Reply(XML, editionsXml());
		return new Reply(XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<publication><guid>" + xml(pub == null ? "" : pub)
				+ "</guid><editions/></publication>");
	}

	private String editionsXml() throws IOException {
		return read("editions.xml").replaceFirst("<editions>", "<editions>" + Matcher.quoteReplacement(String.join("", addedEditions)));
	}

	/** Page texts of an edition, one line a page; null for an unknown edition. */
	private List<String> pages(String eid) throws IOException {
		if (eid != null && addedPages.containsKey(eid))
			return addedPages.get(eid);
		if (eid == null || !eid.matches("[\\w-]+") || !Files.isRegularFile(data.resolve("editions/" + eid + ".txt")))
			return null;
		List<String> lines = new ArrayList<>(Arrays.asList(read("editions/" + eid + ".txt").split("\r?\n")));
		lines.removeIf(String::isEmpty);
		return lines;
	}

	private List<String> editionIds() throws IOException {
		List<String> ids = new ArrayList<>();
		Matcher m = Pattern.compile("<editionguid>\\s*([^<]*?)\\s*</editionguid>").matcher(editionsXml());
		while (m.find())
			ids.add(m.group(1));
		return ids;
	}

	private Reply links(String eid, String type) throws IOException {
		if (eid == null || !eid.matches("[\\w-]+") || !("link".equals(type) || "video".equals(type)))
			return notFound();
		Reply r = file("links/" + eid + "-" + type + ".xml", XML);
		return r.code == 200 ? r : new Reply(XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<links/>");
	}

	private Reply search(String term, String eid, boolean allEditions) throws IOException {
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<searchresults>\n");
		term = term.trim();
		for (String e : allEditions ? editionIds() : Collections.singletonList(eid)) {
			List<String> pages = pages(e);
			for (int i = 0; pages != null && !term.isEmpty() && i < pages.size(); i++)
				if (pages.get(i).toLowerCase().contains(term.toLowerCase()))
					out.append("  <result><eid>").append(e).append("</eid><pnum>").append(i + 1).append("</pnum><thumb>")
							.append(xml("http://covers.example/get_image.aspx?h=200&eid=" + e + "&pnum=" + (i + 1)))
							.append("</thumb><summary>")
							.append(xml(pages.get(i).replaceAll("(?i)(" + Pattern.quote(term) + ")", "<b>$1</b>")))
							.append("</summary></result>\n");
		}
		return new Reply(XML, out.append("</searchresults>\n").toString());
	}

	// ---- PDFs, images, media

	private Reply pdf(String eid) throws IOException {
		List<String> pages = pages(eid);
		return pages == null ? notFound() : new Reply(200, "application/pdf", pdf(pages));
	}

	/** A small valid PDF, one page a line of text, with the text written on the page. */
	static byte[] pdf(List<String> pages) {
		int n = pages.size();
		List<String> objs = new ArrayList<>();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < n; i++)
			kids.append(4 + 2 * i).append(" 0 R ");
		objs.add("<< /Type /Catalog /Pages 2 0 R >>");
		objs.add("<< /Type /Pages /Kids [ " + kids + "] /Count " + n + " >>");
		objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		for (int i = 0; i < n; i++) {
			StringBuilder s = new StringBuilder("BT /F1 12 Tf 16 TL 40 780 Td (Page " + (i + 1) + ") Tj T* T*");
			for (String line : pages.get(i).replaceAll("(.{1,70})(\\s+|$)", "$1\n").split("\n"))
				s.append(" (").append(line.replaceAll("[^\\x20-\\x7e]", "?").replaceAll("([\\\\()])", "\\\\$1")).append(") Tj T*");
			s.append(" ET");
			objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
					+ (5 + 2 * i) + " 0 R >>");
			objs.add("<< /Length " + s.length() + " >>\nstream\n" + s + "\nendstream");
		}
		StringBuilder out = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objs.size()];
		for (int i = 0; i < objs.size(); i++) {
			offsets[i] = out.length();
			out.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
		}
		int xref = out.length();
		out.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
		for (int off : offsets)
			out.append(String.format("%010d 00000 n \n", off));
		out.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return out.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private Reply pageImage(Map<String, String> q) throws IOException {
		String eid = q.get("eid"), pnum = q.getOrDefault("pnum", "1");
		if (pages(eid) == null)
			return notFound();
		int h = Integer.parseInt(q.getOrDefault("h", "200"));
		return new Reply(200, PNG, png(Math.max(1, h * 7 / 10), h, eid + "/" + pnum));
	}

	private static Reply image(String name, Map<String, String> q, int w, int h) throws IOException {
		return new Reply(200, PNG, png(Integer.parseInt(q.getOrDefault("w", "" + w)), Integer.parseInt(q.getOrDefault("h", "" + h)), name));
	}

	/** A solid PNG whose colour comes from the name. */
	static byte[] png(int w, int h, String name) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] px = new int[w * h];
		Arrays.fill(px, (name.hashCode() * 0x9E3779B1) >>> 8);
		img.setRGB(0, 0, w, h, px, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** The smallest MP4 a player recognises: a lone "ftyp" box. */
	private static byte[] media() {
		return new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
	}

	/** True for a reference that a section's brightcoveId holds. */
	private boolean known(String ref) throws IOException {
		boolean known = false;
		try (java.util.stream.Stream<Path> files = Files.list(data.resolve("sections"))) {
			for (Path f : (Iterable<Path>) files::iterator)
				known |= ref != null && Pattern.compile("\"brightcoveId\"\\s*:\\s*" + Pattern.quote(quote(ref))).matcher(Files.readString(f)).find();
		}
		return known;
	}

	private Reply video(String ref) throws IOException {
		if (!known(ref))
			return new Reply(JSON, "null");
		String url = base + "/media/" + ref + ".mp4";
		return new Reply(JSON, "{\"id\":" + (ref.hashCode() & 0x7fffffff) + ",\"name\":" + quote("Video " + ref) + ",\"referenceId\":"
				+ quote(ref) + ",\"FLVURL\":" + quote(url) + ",\"videoStillURL\":" + quote(base + "/img/video/" + ref + ".png?w=640&h=360")
				+ ",\"videoFullLength\":{\"url\":" + quote(url) + "}}");
	}

	// ---- bit.ly

	private Reply shorten(String longUrl) {
		if (longUrl == null || longUrl.isEmpty())
			return new Reply(XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><status_code>500</status_code>"
					+ "<status_txt>MISSING_ARG_LONGURL</status_txt><data/></response>");
		String code;
		boolean isNew;
		synchronized (shortCodes) {
			isNew = !shortCodes.containsKey(longUrl);
			if (isNew)
				shortCodes.put(longUrl, "nc" + Integer.toString(1296 + shortCodes.size(), 36));
			code = shortCodes.get(longUrl);
		}
		return new Reply(XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><status_code>200</status_code><status_txt>OK</status_txt>"
				+ "<data><url>http://bit.ly/" + code + "</url><hash>" + code + "</hash><global_hash>" + code + "</global_hash><long_url>"
				+ xml(longUrl) + "</long_url><new_hash>" + (isNew ? 1 : 0) + "</new_hash></data></response>");
	}

	private Reply expand(String code) {
		synchronized (shortCodes) {
			for (Map.Entry<String, String> e : shortCodes.entrySet())
				if (e.getValue().equals(code)) {
					Reply r = new Reply(301, TEXT, new byte[0]);
					r.location = e.getKey();
					return r;
				}
		}
		return notFound();
	}

	// ---- analytics

	private Reply record(String kind, String entry) {
		received.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>()).add(entry);
		return new Reply(200, TEXT, new byte[0]);
	}

	// ---- entitlements

	/** One letter for ConstantData.checkResult: "a" only for a registered pair and the feed's subscription code. */
	private String printSub(Map<String, String> q) throws IOException {
		String order = printSubscribers.get(q.getOrDefault("SubscriberID", ""));
		if (order == null)
			return "n";
		if (!order.equals(q.get("Subscription")))
			return "o";
		if (!first(read("feed.json"), "\"SubscriptionCode\"\\s*:\\s*\"([^\"]*)\"").equals(q.get("UserVariable")))
			return "v";
		return "a";
	}

	private Reply api(String method, String path, String body) throws IOException {
		Matcher m;
		if (method.equals("GET") && path.matches("/(google|amazon)/products/bundleid/.+"))
			return file("products.json", JSON);
		if (method.equals("GET") && (m = Pattern.compile("/(google|amazon)/singlepayment/userid/(.*)/package/(.+)").matcher(path)).matches()) {
			String user = new String(Base64.getDecoder().decode(URLDecoder.decode(m.group(2).replace("+", "%2B"), "UTF-8")), StandardCharsets.UTF_8);
			StringBuilder out = new StringBuilder("[");
			for (Map<String, String> p : singlePayments)
				if (p.get("platform").equals(m.group(1)) && user.equals(p.get("user_id")) && m.group(3).equals(p.get("bundle_id")))
					out.append(out.length() > 1 ? "," : "").append("{\"user_id\":").append(quote(user)).append(",\"token\":")
							.append(quote(p.get("purchase_token"))).append(",\"product_id\":").append(quote(p.get("product_id")))
							.append(",\"purchase_guid\":").append(quote(p.get("purchase_guid"))).append("}");
			return new Reply(JSON, out.append("]").toString());
		}
		if (path.startsWith("/legacy/"))
			return new Reply(JSON, "false");
		if (!method.equals("POST"))
			return notFound();
		record("purchase", body);
		if ((m = Pattern.compile("/(google|amazon)/singlepayment").matcher(path)).matches()) {
			if (!paidSingles.contains(field(body, "product_id") + " " + field(body, "purchase_token")))
				return new Reply(JSON, "false");
			Map<String, String> p = new HashMap<>();
			p.put("platform", m.group(1));
			for (String k : new String[] {"user_id", "bundle_id", "product_id", "purchase_token", "purchase_guid"})
				p.put(k, field(body, k));
			singlePayments.add(p);
			return new Reply(JSON, "{\"status\":\"ok\"}");
		}
		if (path.equals("/google/subscription/add"))
			return new Reply(JSON, "{\"status\":\"ok\"}");
		if (path.equals("/amazon/subscription"))
			return new Reply(JSON, subscriptions.contains(field(body, "product_id"))
					? subscription(field(body, "product_id"), field(body, "purchase_token"), field(body, "user_id")) : "false");
		return notFound();
	}

	/** Login answers a JSON array of the user's subscriptions: one for a registered user and password, else none. */
	private Reply login(Map<String, String> form) throws IOException {
		String pass = logins.get(form.getOrDefault("uid_1", ""));
		return new Reply(JSON, pass != null && pass.equals(form.get("uid_2")) ? "[" + subscription("print_login", "", form.get("uid_1")) + "]" : "[]");
	}

	private String subscription(String product, String token, String user) throws IOException {
		String products = read("products.json");
		String name = first(products, "\"publication_name\"\\s*:\\s*\"([^\"]*)\"");
		return "{\"product_id\":" + quote(product) + ",\"google_token\":" + quote(token) + ",\"expiry\":" + quote(LocalDate.now().plusMonths(1).toString())
				+ ",\"publication_guid\":" + quote(pubGuid().toLowerCase()) + ",\"publication_name\":" + quote(name) + ",\"user_id\":" + quote(user) + "}";
	}

	// ---- small helpers

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static Map<String, String> params(String query) throws IOException {
		Map<String, String> map = new HashMap<>();
		if (query != null)
			for (String pair : query.split("&"))
				if (!pair.isEmpty()) {
					int i = pair.indexOf('=');
					map.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
		return map;
	}

	/** A string field of a flat JSON object, unescaped; "" if absent. */
	private static String field(String json, String key) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		if (!m.find())
			return "";
		StringBuilder out = new StringBuilder();
		String s = m.group(1);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\')
				out.append(c);
			else {
				c = s.charAt(++i);
				out.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'u' ? (char) Integer.parseInt(s.substring(i + 1, (i += 4) + 1), 16) : c);
			}
		}
		return out.toString();
	}

	private static String quote(String s) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : (s == null ? "" : s).toCharArray())
			out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return out.append('"').toString();
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
