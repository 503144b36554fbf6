// Backend replacement server (not served): the HTTP side on localhost (JDK HttpServer), its entry points, uploads served back, and the Play Store details page for proxied requests.
package backend;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's API base URL comes from the system property {@link #BASE_URL_PROPERTY}; {@link #install()}
 * sets it, and points the JVM's http proxy here so that the app's plain-http request for the Play
 * Store page (an absolute URL) arrives here too. Other hosts asked through the proxy get a 404.
 */
public final class BackendServer {
    public static final String BASE_URL_PROPERTY = "draralin.api.baseUrl";

    private final HttpServer http;
    private final ExecutorService executor;
    private final String baseUrl;
    final Backend backend;
    /**
     * A fixed default, unlike the live Play Store page, which shows whatever version is published
     * at the time; only setPlayStoreVersion changes it here.
     */
    private volatile String playVersion = "1.0.47";
    private volatile String playReleaseNote = "";

    /** Ports that earlier servers had: the app's shared pool may still hold a connection that names one. */
    private static final java.util.Set<Integer> USED_PORTS = new java.util.HashSet<>();

    private BackendServer() throws IOException {
        java.util.List<HttpServer> taken = new java.util.ArrayList<>();
        HttpServer server;
        while (!USED_PORTS.add((server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)).getAddress().getPort())) {
            taken.add(server); // held until a new port comes, then let go
        }
        for (HttpServer old : taken) {
            old.stop(0);
        }
        http = server;
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        backend = new Backend(baseUrl);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "BackendServer");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
    }

    /** Starts a new server with empty state on a free localhost port and seeds api/versions. */
    public static BackendServer start() throws IOException {
        BackendServer server = new BackendServer();
        server.http.start();
        server.setApiVersions("0.0.0", "0.0.0");
        return server;
    }

    /** Starts a server, points the app (and the http proxy) at it, and answers its base URL. */
    public static String startForApp() throws IOException {
        return start().install();
    }

    public String baseUrl() {
        return baseUrl;
    }

    /**
     * Sets {@link #BASE_URL_PROPERTY} and the http and https proxies to this server (so that the
     * SDKs' own requests stay on this machine too); answers the base URL.
     */
    public String install() {
        System.setProperty(BASE_URL_PROPERTY, baseUrl);
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(http.getAddress().getPort()));
        }
        return baseUrl;
    }

    /** Stops the server and clears the settings that {@link #install()} made. */
    public void stop() {
        if (baseUrl.equals(System.getProperty(BASE_URL_PROPERTY))) {
            System.clearProperty(BASE_URL_PROPERTY);
            for (String scheme : new String[] {"http", "https"}) {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            }
        }
        http.stop(0);
        executor.shutdownNow();
    }

    /** The version (and release note) that the Play Store page shows; by default the app's own, 1.0.47. */
    public void setPlayStoreVersion(String version, String releaseNote) {
        playVersion = version;
        playReleaseNote = releaseNote;
    }

    /** Writes api/versions, the minimum and suggested app versions that the app's update check reads. */
    public void setApiVersions(String min, String suggest) {
        FirebaseDatabase.getInstance().getReference("api/versions").setValue(Backend.map("min", min, "suggest", suggest));
    }

    /** Lifetime and quotas given to matches created from now on (defaults: 24 h, 5 replies, 3 accepts). */
    public void setMatchRules(long lifetimeMillis, int competitionQuota, int acceptQuota) {
        synchronized (backend) {
            backend.matchLifetimeMillis = lifetimeMillis;
            backend.competitionQuota = competitionQuota;
            backend.acceptQuota = acceptQuota;
        }
    }

    /** Where a user last said they are, as {longitude, latitude}; null while unknown. */
    public double[] location(String userId) {
        return backend.location(userId);
    }

    /** From now on every API request answers this error, as a server gone wrong does; a null message serves again. */
    public void refuse(int status, int errorCode, String message) {
        synchronized (backend) {
            backend.refuse(status, errorCode, message);
        }
    }

    /** Registers another user (matching "All" genders, ages 18-99, in their language) to act as. */
    public Partner registerPartner(String name, String gender, int age, String language) {
        return new Partner(backend, name, gender, age, language);
    }

    /** What the server holds for the user with that id (their own view: language, birthday, preference). */
    public JsonObject user(String id) {
        return backend.userState(id);
    }

    /** The abuse reports sent with leaving the room, as "userId: comment". */
    public java.util.List<String> abuseReports(String roomId) {
        return backend.abuseReports(roomId);
    }

    // ---- HTTP

    private void serve(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            byte[] body = readAll(exchange.getRequestBody());
            Backend.Response response;
            if (uri.getHost() != null && !baseUrl.startsWith("http://" + uri.getRawAuthority() + "/")) {
                response = proxied(uri);
            } else {
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                Map<String, Backend.Part> parts = contentType != null && contentType.startsWith("multipart/")
                        ? multipart(contentType, body) : new HashMap<String, Backend.Part>();
                response = backend.handle(new Backend.Request(exchange.getRequestMethod(), uri.getRawPath(),
                        query(uri.getRawQuery()), exchange.getRequestHeaders().getFirst("x-jwt-token"), parts, body));
            }
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
            for (Map.Entry<String, String> header : response.headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(response.body);
            out.close();
        } catch (RuntimeException e) {
            // a fault in this replacement: said, and answered as a server error
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** The Play Store details page (what PlayPackageInfo parses); anything else asked through the proxy is not here. */
    private Backend.Response proxied(URI uri) {
        if (!"play.google.com".equals(uri.getHost()) || !"/store/apps/details".equals(uri.getPath())) {
            return new Backend.Response(404, "text/plain", ("not served here: " + uri).getBytes(StandardCharsets.UTF_8));
        }
        String note = playReleaseNote.isEmpty() ? "" : "<div class=\"recent-change\">" + playReleaseNote + "</div>";
        // Only the version element and the optional release note are written, far less markup than
        // the real store page carries, so parsing that relies on other parts of the page finds
        // nothing here.
        String html = "<html><body><div class=\"details\"><div itemprop=\"softwareVersion\"> " + playVersion
                + " </div>" + note + "</div></body></html>";
        return new Backend.Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                query.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern TYPE = Pattern.compile("(?im)^content-type:\\s*(.+?)\\s*$");

    /** multipart/form-data parts by name. */
    static Map<String, Backend.Part> multipart(String contentType, byte[] body) {
        Map<String, Backend.Part> parts = new HashMap<>();
        Matcher boundary = BOUNDARY.matcher(contentType);
        if (!boundary.find()) {
            return parts;
        }
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        // the first delimiter has no CRLF before it
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int start = pos + delimiter.length - 2;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start + 2, headersEnd - start - 2, StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(headers);
            Matcher filename = FILENAME.matcher(headers);
            Matcher type = TYPE.matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), new Backend.Part(filename.find() ? filename.group(1) : null,
                        type.find() ? type.group(1) : "application/octet-stream",
                        Arrays.copyOfRange(body, headersEnd + 4, next)));
            }
            pos = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
