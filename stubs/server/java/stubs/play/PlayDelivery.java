package stubs.play;

import com.callelio.nativstore.billing.AppDeliveryData;
import com.callelio.nativstore.billing.AuthCookie;
import com.callelio.nativstore.billing.BuyResponse;
import com.callelio.nativstore.billing.DeliveryResponse;
import com.callelio.nativstore.billing.DownloadUrl;
import com.callelio.nativstore.billing.Payload;
import com.callelio.nativstore.billing.PurchaseStatusResponse;
import com.callelio.nativstore.billing.ResponseEnvelope;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import stubs.store.Json;

import static stubs.store.StandInServer.decodeForm;
import static stubs.store.StandInServer.readAll;
import static stubs.store.StandInServer.send;

/**
 * STAND-IN (not part of the app): the purchase, delivery and file-serving part of the Google Play
 * stand-in, which can't be had. The Play stand-in server hands it every request under /fdfe/
 * (handle returns false for the paths it does not answer). Answers come from the same catalog data
 * file as the store stand-in, in the Play protobuf messages of src/main/proto/play.proto.
 *
 * <ul>
 * <li>POST fdfe/purchase (form ot, doc, vc): a free app, or a paid one that a test marked bought
 *     with {@link #setBought}, answers a buyResponse with a downloadToken and delivery data
 *     without a URL (so the app asks for the delivery), or the token alone after
 *     {@link #answerTokenOnly}. A paid app not bought is
 *     refused with HTTP 400 and the text "Can't install. Please try again later" (the app's client
 *     maps it to its paid-app error). An unknown package answers 404 "Item not found".</li>
 * <li>GET fdfe/delivery?doc&amp;vc&amp;dtok: a deliveryResponse with the base APK's URL and size, the
 *     auth cookie and one split entry per catalog "splits" name.</li>
 * <li>GET fdfe/file/PACKAGE/VERSIONCODE/NAME.apk with the auth cookie: the file's bytes (catalog
 *     "size" bytes for the base APK, "splitSize" bytes, default 4096, for a split).</li>
 * </ul>
 * Catalog app fields read: package, versionCode, size, price (micros; above 0 = paid), splits
 * (list of names), splitSize.
 */
public class PlayDelivery {

    private static final String COOKIE_NAME = "MarketDA";

    private final File catalogFile;
    private final Set<String> bought = new HashSet<>();
    private final Map<String, Integer> failFiles = new HashMap<>();
    private int purchases;
    private int deliveries;
    private CountDownLatch hold;
    private int held;
    private volatile boolean tokenOnly;

    public PlayDelivery(File catalogFile) {
        this.catalogFile = catalogFile;
    }

    /** Test control: the account has bought this paid app. */
    public synchronized void setBought(String packageName) {
        bought.add(packageName);
    }

    /** Test control: a purchase answers the download token alone, without a purchase status response. */
    public void answerTokenOnly() {
        tokenOnly = true;
    }

    /** Test control: the next {@code times} file requests of this package break off half-way. */
    public synchronized void failDownloads(String packageName, int times) {
        failFiles.put(packageName, times);
    }

    /** Test control: file requests wait, their download still running, until {@link #releaseFiles}. */
    public synchronized void holdFiles() {
        hold = new CountDownLatch(1);
    }

    public synchronized void releaseFiles() {
        hold.countDown();
        hold = null;
    }

    /** How many file requests have waited so far. */
    public synchronized int heldCount() {
        return held;
    }

    public synchronized int purchaseCount() {
        return purchases;
    }

    public synchronized int deliveryCount() {
        return deliveries;
    }

    /**
     * Answers the request when its path is one of purchase, delivery or file; baseUrl is the
     * server's own "http://127.0.0.1:PORT/", used in the download URLs.
     */
    public boolean handle(HttpExchange ex, String baseUrl) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/fdfe/purchase")) {
            Map<String, String> form = decodeForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            form.putAll(decodeForm(ex.getRequestURI().getRawQuery()));
            purchase(ex, form);
            return true;
        }
        if (path.endsWith("/fdfe/delivery")) {
            delivery(ex, decodeForm(ex.getRequestURI().getRawQuery()), baseUrl);
            return true;
        }
        int at = path.indexOf("/fdfe/file/");
        if (at >= 0) {
            file(ex, path.substring(at + "/fdfe/file/".length()));
            return true;
        }
        return false;
    }

    private void purchase(HttpExchange ex, Map<String, String> form) throws IOException {
        Map<String, Object> app = find(form.get("doc"));
        if (app == null) {
            send(ex, 404, "text/plain", "Item not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String pkg = str(app, "package");
        synchronized (this) {
            purchases++;
            if (num(app, "price", 0) > 0 && !bought.contains(pkg)) {
                send(ex, 400, "text/plain", "Can't install. Please try again later".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        // The purchase names no download URL: the app asks fdfe/delivery with the token.
        BuyResponse buy = BuyResponse.newBuilder()
                .setPurchaseStatusResponse(PurchaseStatusResponse.newBuilder()
                        .setAppDeliveryData(AppDeliveryData.newBuilder()))
                .setDownloadToken(token(pkg)).build();
        if (tokenOnly) {
            buy = buy.toBuilder().clearPurchaseStatusResponse().build();
        }
        sendEnvelope(ex, Payload.newBuilder().setBuyResponse(buy).build());
    }

    private void delivery(HttpExchange ex, Map<String, String> q, String baseUrl) throws IOException {
        Map<String, Object> app = find(q.get("doc"));
        if (app == null) {
            send(ex, 404, "text/plain", "Item not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String pkg = str(app, "package");
        long vc = num(app, "versionCode", 0);
        if (!token(pkg).equals(q.get("dtok"))) {
            // no valid download token: a delivery answer without data
            sendEnvelope(ex, Payload.newBuilder().setDeliveryResponse(DeliveryResponse.newBuilder().build()).build());
            return;
        }
        synchronized (this) {
            deliveries++;
        }
        String fileBase = baseUrl + "fdfe/file/" + pkg + "/" + vc + "/";
        AppDeliveryData.Builder data = AppDeliveryData.newBuilder()
                .setDownloadUrl(fileBase + "base.apk")
                .setDownloadSize(num(app, "size", 0))
                .addDownloadAuthCookie(AuthCookie.newBuilder().setName(COOKIE_NAME).setValue(token(pkg)));
        for (Object split : list(app, "splits")) {
            data.addSplit(DownloadUrl.newBuilder()
                    .setName(String.valueOf(split))
                    .setSize(num(app, "splitSize", 4096))
                    .setDownloadUrl(fileBase + split + ".apk"));
        }
        sendEnvelope(ex, Payload.newBuilder().setDeliveryResponse(DeliveryResponse.newBuilder().setAppDeliveryData(data)).build());
    }

    private void file(HttpExchange ex, String rest) throws IOException {
        String[] parts = rest.split("/");
        Map<String, Object> app = parts.length == 3 ? find(parts[0]) : null;
        if (app == null || !String.valueOf(num(app, "versionCode", 0)).equals(parts[1])) {
            send(ex, 404, "text/plain", "Item not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String pkg = str(app, "package");
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !cookie.equals(COOKIE_NAME + "=" + token(pkg))) {
            send(ex, 403, "text/plain", new byte[0]);
            return;
        }
        String name = parts[2].endsWith(".apk") ? parts[2].substring(0, parts[2].length() - 4) : parts[2];
        long size;
        if (name.equals("base")) {
            size = num(app, "size", 0);
        } else if (list(app, "splits").contains(name)) {
            size = num(app, "splitSize", 4096);
        } else {
            send(ex, 404, "text/plain", "Item not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        CountDownLatch wait;
        synchronized (this) {
            wait = hold;
            held += wait == null ? 0 : 1;
        }
        try {
            if (wait != null) {
                wait.await();
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        boolean fail;
        synchronized (this) {
            Integer left = failFiles.get(pkg);
            fail = left != null && left > 0;
            if (fail) {
                failFiles.put(pkg, left - 1);
            }
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, size);
        try (OutputStream out = ex.getResponseBody()) {
            byte[] chunk = new byte[8192];
            long sent = 0;
            long stop = fail ? size / 2 : size;
            while (sent < stop) {
                int n = (int) Math.min(chunk.length, stop - sent);
                for (int k = 0; k < n; k++) {
                    chunk[k] = (byte) ((sent + k) * 31 + pkg.hashCode());
                }
                out.write(chunk, 0, n);
                sent += n;
            }
            if (fail) {
                out.flush();
                // break the connection off before the announced length is reached
                throw new IOException("stand-in: download broken off on purpose");
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    private static String token(String pkg) {
        return "dtok-" + Integer.toHexString(pkg.hashCode());
    }

    private void sendEnvelope(HttpExchange ex, Payload payload) throws IOException {
        send(ex, 200, "application/x-protobuf", ResponseEnvelope.newBuilder().setPayload(payload).build().toByteArray());
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> find(String pkg) throws IOException {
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

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof List ? (List<Object>) v : Collections.emptyList();
    }

    static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    static long num(Map<String, Object> m, String key, long def) {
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
}
