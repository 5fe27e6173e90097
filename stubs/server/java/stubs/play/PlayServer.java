package stubs.play;

import com.callelio.nativstore.billing.DetailsResponse;
import com.callelio.nativstore.billing.Doc;
import com.callelio.nativstore.billing.DocDetails;
import com.callelio.nativstore.billing.ImageInfo;
import com.callelio.nativstore.billing.Offer;
import com.callelio.nativstore.billing.Payload;
import com.callelio.nativstore.billing.ResponseEnvelope;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import stubs.store.Json;

/**
 * STAND-IN SERVER (not part of the app): a small stand-in of the Google Play API (fdfe), which
 * can't be had. JDK com.sun.net.httpserver bound to 127.0.0.1 only; answers are computed from the
 * same catalog data file as the store stand-in (stubs.store.StoreServer), in the Play protobuf
 * messages of src/main/proto/play.proto. The app reaches it through the setting "play_url"
 * (ApiSession.PLAY_URL_KEY) = getBaseUrl().
 *
 * Start: {@code java -cp target/test-classes:... stubs.play.PlayServer [port] [catalog.json]}
 * (port 0 = any free port, default 8081). Tests do {@code new PlayServer(file, 0).start()}.
 *
 * <ul>
 * <li>POST auth (form Email, service): the plain sign-in stand-in. It hands a new token:
 *     "Auth=TOKEN". No password is checked.</li>
 * <li>GET fdfe/details?doc=PACKAGE with "Authorization: GoogleLogin auth=TOKEN": a
 *     ResponseEnvelope whose payload.detailsResponse.docV2 holds the catalog app's title, creator,
 *     description, short description, icon (image type 4, served under img/), first offer (price
 *     in micros, 0 = free) and appDetails (version code and name, size, permissions, recent
 *     changes, upload date, contains-ads). A token it did not hand answers 401
 *     "Error=BadAuthentication"; a package not in the catalog, or one with "play": false, answers
 *     404 "Item not found".</li>
 * <li>fdfe/purchase, fdfe/delivery, fdfe/file/...: {@link PlayDelivery}.</li>
 * <li>GET img/ANY: a PNG placeholder of one solid colour taken from the name.</li>
 * </ul>
 * Catalog app fields read here: package, title, creator, description, shortDescription, icon,
 * price, versionCode, versionName, size, permissions, whatsNew, uploadDate, containsAds, play.
 */
public class PlayServer {
    private final File catalogFile;
    private final int requestedPort;
    private final PlayDelivery delivery;
    private final Set<String> tokens = new HashSet<>();
    private int detailsRequests;
    private HttpServer server;
    private ExecutorService executor;

    public PlayServer(File catalogFile, int port) {
        this.catalogFile = catalogFile;
        this.requestedPort = port;
        this.delivery = new PlayDelivery(catalogFile);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        File file = new File(args.length > 1 ? args[1] : "stubs/data/catalog.json");
        PlayServer s = new PlayServer(file, port).start();
        System.out.println("Play stand-in on " + s.getBaseUrl() + " serving " + file.getAbsolutePath());
    }

    public synchronized PlayServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/", the value for the app's play_url setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The purchase/delivery part, for its test controls. */
    public PlayDelivery delivery() {
        return delivery;
    }

    public synchronized int detailsCount() {
        return detailsRequests;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/auth")) {
                String token;
                synchronized (this) {
                    token = "play-token-" + (tokens.size() + 1);
                    tokens.add(token);
                }
                send(ex, 200, "text/plain", ("SID=stand-in\nAuth=" + token + "\n").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/fdfe/details")) {
                details(ex);
            } else if (path.startsWith("/img/")) {
                sendImage(ex, path.substring(5));
            } else if (!path.startsWith("/fdfe/") || !delivery.handle(ex, getBaseUrl())) {
                send(ex, 404, "text/plain", "Item not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        }
    }

    private void details(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("GoogleLogin auth=") ? auth.substring(17) : null;
        synchronized (this) {
            detailsRequests++;
            if (token == null || !tokens.contains(token)) {
                send(ex, 401, "text/plain", "Error=BadAuthentication\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        Map<String, Object> app = find(query(ex).get("doc"));
        if (app == null || Boolean.FALSE.equals(app.get("play"))) {
            send(ex, 404, "text/plain", "Item not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long price = num(app, "price", 0);
        DocDetails.AppDetails.Builder appDetails = DocDetails.AppDetails.newBuilder()
                .setVersionCode((int) num(app, "versionCode", 0))
                .setInstallationSize(num(app, "size", 0));
        Doc.Builder doc = Doc.newBuilder()
                .setTitle(str(app, "title"))
                .addImage(ImageInfo.newBuilder().setImageType(4).setImageUrl(getBaseUrl() + "img/" + str(app, "icon")))
                .addOffer(Offer.newBuilder().setOfferType(1).setMicros(price)
                        .setFormattedAmount(price == 0 ? "Free" : String.format(Locale.US, "$%.2f", price / 1e6)))
                .setDetailsReusable(true);
        if (app.containsKey("creator")) {
            doc.setCreator(str(app, "creator"));
            appDetails.setDeveloperName(str(app, "creator"));
        }
        if (app.containsKey("description")) {
            doc.setDescriptionHtml(str(app, "description"));
        }
        if (app.containsKey("shortDescription")) {
            doc.setDescriptionShort(str(app, "shortDescription"));
        }
        if (app.containsKey("versionName")) {
            appDetails.setVersionString(str(app, "versionName"));
        }
        if (app.containsKey("whatsNew")) {
            appDetails.setRecentChangesHtml(str(app, "whatsNew"));
        }
        if (app.containsKey("uploadDate")) {
            appDetails.setUploadDate(str(app, "uploadDate"));
        }
        if (app.containsKey("containsAds")) {
            appDetails.setContainsAds(str(app, "containsAds"));
        }
        for (Object permission : list(app, "permissions")) {
            appDetails.addPermission(String.valueOf(permission));
        }
        doc.setDetails(DocDetails.newBuilder().setAppDetails(appDetails));
        Payload payload = Payload.newBuilder()
                .setDetailsResponse(DetailsResponse.newBuilder().setDocV2(doc)).build();
        send(ex, 200, "application/x-protobuf",
                ResponseEnvelope.newBuilder().setPayload(payload).build().toByteArray());
    }

    // ---------------------------------------------------------------- helpers

    @SuppressWarnings("unchecked")
    private Map<String, Object> find(String pkg) throws IOException {
        if (pkg == null) {
            return null;
        }
        Map<String, Object> data = (Map<String, Object>) Json.parse(
                new String(Files.readAllBytes(catalogFile.toPath()), StandardCharsets.UTF_8));
        for (Object o : list(data, "apps")) {
            Map<String, Object> app = (Map<String, Object>) o;
            if (pkg.equals(app.get("package"))) {
                return app;
            }
        }
        return null;
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof List ? (List<Object>) v : Collections.emptyList();
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private static long num(Map<String, Object> m, String key, long def) {
        Object v = m.get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return v == null ? def : Long.parseLong(String.valueOf(v));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static void sendImage(HttpExchange ex, String name) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x404040 | (name.hashCode() & 0xBFBFBF);
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 96; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
