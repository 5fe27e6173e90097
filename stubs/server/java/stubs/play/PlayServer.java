package stubs.play;

import com.callelio.nativstore.billing.DetailsResponse;
import com.callelio.nativstore.billing.Doc;
import com.callelio.nativstore.billing.DocDetails;
import com.callelio.nativstore.billing.ImageInfo;
import com.callelio.nativstore.billing.Offer;
import com.callelio.nativstore.billing.Payload;
import com.callelio.nativstore.billing.ResponseEnvelope;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import stubs.store.StandInServer;

import static stubs.play.PlayDelivery.list;
import static stubs.play.PlayDelivery.num;
import static stubs.play.PlayDelivery.str;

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
public class PlayServer extends StandInServer {
    private final PlayDelivery delivery;
    private final Set<String> tokens = new HashSet<>();
    private int detailsRequests;

    public PlayServer(File catalogFile, int port) {
        super(port);
        this.delivery = new PlayDelivery(catalogFile);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        File file = new File(args.length > 1 ? args[1] : "stubs/data/catalog.json");
        PlayServer s = new PlayServer(file, port).start();
        System.out.println("Play stand-in on " + s.getBaseUrl() + " serving " + file.getAbsolutePath());
    }

    public PlayServer start() throws IOException {
        serve();
        return this;
    }

    /** The purchase/delivery part, for its test controls. */
    public PlayDelivery delivery() {
        return delivery;
    }

    public synchronized int detailsCount() {
        return detailsRequests;
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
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
                sendImage(ex, 0x404040 | (path.substring(5).hashCode() & 0xBFBFBF));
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
        Map<String, Object> app = delivery.find(decodeForm(ex.getRequestURI().getRawQuery()).get("doc"));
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
}
