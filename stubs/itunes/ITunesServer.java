/*
 * A stand-in for the iTunes search/lookup API and the top-podcasts RSS, serving a local catalogue
 * (stubs/itunes/catalogue.json) over HTTPS; not the real service. Every reply is computed from the
 * request and the catalogue: /search, /lookup, /us/rss/toppodcasts/limit=50[/genre=G]/xml, the
 * podcasts' RSS feeds at /feeds/<id>.xml and their episodes' audio at /media/<id>-<n>.mp3.
 * The certificate (itunes.p12, CN and SAN itunes.apple.com) is self-signed; clients trust it
 * through javax.net.ssl.trustStore and reach this server through jdk.net.hosts.file (hosts).
 */
package itunes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ITunesServer {

    /** Folder of catalogue.json and itunes.p12; Maven runs tests from the project root. */
    public static final String DIR = System.getProperty("itunes.dir", "stubs/itunes");
    public static final String PASSWORD = "changeit";
    /** Episodes each computed feed lists. */
    public static final int EPISODES = 2;

    private static final long FIRST_EPISODE = 1704103200000L; // Mon, 01 Jan 2024 10:00:00 +0000
    private static final long WEEK = 7L * 24 * 60 * 60 * 1000;

    private final HttpsServer mServer;
    private final JSONArray mCatalogue;
    private final int mPort;

    private ITunesServer(int port) throws Exception {
        mPort = port;
        mCatalogue = new JSONArray(new String(Files.readAllBytes(Paths.get(DIR, "catalogue.json")), StandardCharsets.UTF_8));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(Paths.get(DIR, "itunes.p12").toFile())) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress(port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (JSONException e) {
                    send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        mServer.start();
    }

    public static ITunesServer start(int port) throws Exception {
        return new ITunesServer(port);
    }

    public void close() {
        mServer.stop(0);
    }

    /** "https://itunes.apple.com", with the port when it is not 443. */
    public String baseUrl() {
        return "https://itunes.apple.com" + (mPort == 443 ? "" : ":" + mPort);
    }

    public JSONArray catalogue() {
        return mCatalogue;
    }

    private void route(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String base = "https://" + exchange.getRequestHeaders().getFirst("Host");
        if (path.equals("/search")) {
            // Only term is read; the real search API also honours parameters such as media,
            // entity, country and limit. Here every catalogue podcast whose name or artist
            // contains the term comes back, and a missing or empty term matches them all.
            String term = param(exchange, "term").toLowerCase(Locale.ROOT);
            JSONArray results = new JSONArray();
            for (int i = 0; i < mCatalogue.length(); i++) {
                JSONObject p = mCatalogue.getJSONObject(i);
                if (p.getString("name").toLowerCase(Locale.ROOT).contains(term)
                        || p.getString("artist").toLowerCase(Locale.ROOT).contains(term)) {
                    results.put(result(p));
                }
            }
            sendJson(exchange, results);
        } else if (path.equals("/lookup")) {
            JSONArray results = new JSONArray();
            // The id is compared whole, so a comma-separated list of ids, which the real lookup
            // API accepts, matches nothing here and gives an empty result list.
            JSONObject p = find(param(exchange, "id"));
            if (p != null) {
                results.put(result(p));
            }
            sendJson(exchange, results);
        } else if (path.matches("/us/rss/toppodcasts/limit=\\d+(/genre=\\d+)?/xml")) {
            String genre = path.contains("/genre=") ? path.replaceAll(".*/genre=(\\d+)/xml", "$1") : null;
            send(exchange, 200, "application/atom+xml; charset=UTF-8", top(base, genre).getBytes(StandardCharsets.UTF_8));
        } else if (path.matches("/feeds/\\d+\\.xml") && find(path.replaceAll("\\D", "")) != null) {
            String rss = rss(base, find(path.replaceAll("\\D", "")));
            send(exchange, 200, "application/rss+xml; charset=UTF-8", rss.getBytes(StandardCharsets.UTF_8));
        } else if (path.matches("/media/\\d+-\\d+\\.mp3")) {
            send(exchange, 200, "audio/mpeg", audio());
        } else {
            send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject find(String id) throws JSONException {
        for (int i = 0; i < mCatalogue.length(); i++) {
            if (String.valueOf(mCatalogue.getJSONObject(i).getLong("id")).equals(id)) {
                return mCatalogue.getJSONObject(i);
            }
        }
        return null;
    }

    /** One podcast as the search and lookup APIs give it. */
    private JSONObject result(JSONObject p) throws JSONException {
        JSONObject r = new JSONObject();
        r.put("wrapperType", "track");
        r.put("kind", "podcast");
        r.put("collectionId", p.getLong("id"));
        r.put("trackId", p.getLong("id"));
        r.put("artistName", p.getString("artist"));
        r.put("collectionName", p.getString("name"));
        r.put("trackName", p.getString("name"));
        r.put("collectionViewUrl", viewUrl(p));
        r.put("feedUrl", p.getString("feedUrl"));
        r.put("artworkUrl30", p.getString("artwork"));
        r.put("artworkUrl60", p.getString("artwork"));
        r.put("artworkUrl100", p.getString("artwork"));
        r.put("artworkUrl600", p.getString("artwork"));
        // Release dates here are fixed, derived from FIRST_EPISODE and EPISODES, unlike the live
        // service, where they change over time.
        r.put("releaseDate", iso(episodeDate(EPISODES)));
        r.put("trackCount", EPISODES);
        r.put("country", "USA");
        r.put("primaryGenreName", p.getString("genre"));
        r.put("genreIds", new JSONArray().put(String.valueOf(p.getInt("genreId"))).put("26"));
        r.put("genres", new JSONArray().put(p.getString("genre")).put("Podcasts"));
        return r;
    }

    /** The top-podcasts Atom feed: the whole catalogue, or the podcasts of one genre. */
    private String top(String base, String genre) throws JSONException {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<feed xmlns:im=\"http://itunes.apple.com/rss\" xmlns=\"http://www.w3.org/2005/Atom\" xml:lang=\"en\">\n");
        s.append("<id>").append(base).append("/us/rss/toppodcasts/limit=50")
                .append(genre == null ? "" : "/genre=" + genre).append("/xml</id>\n");
        // The updated time is the same fixed date on every request, where the live feed's changes
        // as the chart is refreshed.
        s.append("<title>iTunes Store: Top Podcasts</title>\n<updated>").append(iso(episodeDate(EPISODES))).append("</updated>\n");
        for (int i = 0; i < mCatalogue.length(); i++) {
            JSONObject p = mCatalogue.getJSONObject(i);
            if (genre != null && !genre.equals(String.valueOf(p.getInt("genreId")))) {
                continue;
            }
            s.append("<entry>\n<updated>").append(iso(episodeDate(EPISODES))).append("</updated>\n");
            s.append("<id im:id=\"").append(p.getLong("id")).append("\">").append(esc(viewUrl(p))).append("</id>\n");
            s.append("<title>").append(esc(p.getString("name") + " - " + p.getString("artist"))).append("</title>\n");
            s.append("<im:name>").append(esc(p.getString("name"))).append("</im:name>\n");
            s.append("<link rel=\"alternate\" type=\"text/html\" href=\"").append(esc(viewUrl(p))).append("\"/>\n");
            s.append("<im:contentType term=\"Podcast\" label=\"Podcast\"/>\n");
            s.append("<category im:id=\"").append(p.getInt("genreId")).append("\" term=\"").append(esc(p.getString("genre")))
                    .append("\" scheme=\"").append(base).append("/us/genre/id").append(p.getInt("genreId"))
                    .append("\" label=\"").append(esc(p.getString("genre"))).append("\"/>\n");
            s.append("<im:artist>").append(esc(p.getString("artist"))).append("</im:artist>\n");
            s.append("<im:price amount=\"0\" currency=\"USD\">Get</im:price>\n");
            s.append("<im:image height=\"170\">").append(esc(p.getString("artwork"))).append("</im:image>\n");
            s.append("<summary>").append(esc(p.getString("description"))).append("</summary>\n");
            s.append("<im:releaseDate label=\"").append(new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH).format(episodeDate(EPISODES)))
                    .append("\">").append(iso(episodeDate(EPISODES))).append("</im:releaseDate>\n");
            s.append("</entry>\n");
        }
        return s.append("</feed>\n").toString();
    }

    /** The podcast's RSS 2.0 feed with EPISODES items, the newest first. */
    private String rss(String base, JSONObject p) throws IOException, JSONException {
        long id = p.getLong("id");
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n");
        s.append("<title>").append(esc(p.getString("name"))).append("</title>\n");
        s.append("<link>").append(esc(viewUrl(p))).append("</link>\n");
        s.append("<description>").append(esc(p.getString("description"))).append("</description>\n");
        s.append("<language>en-us</language>\n");
        s.append("<itunes:author>").append(esc(p.getString("artist"))).append("</itunes:author>\n");
        s.append("<itunes:image href=\"").append(esc(p.getString("artwork"))).append("\"/>\n");
        s.append("<itunes:category text=\"").append(esc(p.getString("genre"))).append("\"/>\n");
        int size = audio().length;
        for (int n = EPISODES; n >= 1; n--) {
            s.append("<item>\n<title>").append(esc(p.getString("name"))).append(" #").append(n).append("</title>\n");
            s.append("<guid isPermaLink=\"false\">").append(id).append("-").append(n).append("</guid>\n");
            s.append("<pubDate>").append(rfc822(episodeDate(n))).append("</pubDate>\n");
            s.append("<description>").append(esc("Episode " + n + " of " + p.getString("name") + ". "
                    + p.getString("description"))).append("</description>\n");
            s.append("<itunes:author>").append(esc(p.getString("artist"))).append("</itunes:author>\n");
            s.append("<itunes:duration>00:").append(10 * n).append(":00</itunes:duration>\n");
            s.append("<enclosure url=\"").append(base).append("/media/").append(id).append("-").append(n)
                    .append(".mp3\" length=\"").append(size).append("\" type=\"audio/mpeg\"/>\n</item>\n");
        }
        return s.append("</channel>\n</rss>\n").toString();
    }

    /** Episode n comes out n - 1 weeks after the first. */
    private static Date episodeDate(int n) {
        return new Date(FIRST_EPISODE + (n - 1) * WEEK);
    }

    private static String viewUrl(JSONObject p) throws JSONException {
        String slug = p.getString("name").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
        return "https://itunes.apple.com/us/podcast/" + slug + "/id" + p.getLong("id") + "?mt=2";
    }

    private static String rfc822(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The test resource tone.mp3 when it is on the class path, else a bare MP3 frame header. */
    private static byte[] audio() throws IOException {
        InputStream in = ITunesServer.class.getResourceAsStream("/tone.mp3");
        if (in == null) {
            return new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64, 0, 0, 0, 0};
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static String param(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
                }
            }
        }
        return "";
    }

    private static void sendJson(HttpExchange exchange, JSONArray results) throws IOException, JSONException {
        JSONObject answer = new JSONObject();
        answer.put("resultCount", results.length());
        answer.put("results", results);
        send(exchange, 200, "text/javascript; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        if (!head) {
            out.write(body);
        }
        out.close();
    }
}
