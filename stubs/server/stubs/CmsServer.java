/*
 * Replacement CMS server for the tests (not the real service, not any real web site): the "MEAT"
 * pages and app menu, the web-account API (api/BravaRaAjax), the home-carousel and Flavor Quest
 * feeds, and stand-ins for Google geocoding, Twitter OAuth 1.0a, TwitPic and the Facebook photo
 * upload. Pages are the JSON files in stubs/data/cms/pages; store search, flavors, rewards, sign-in,
 * pairings and the other computed answers are worked out from the data files beside them. What it
 * receives and changes is kept in memory for the tests; reset() restores the seed data.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CmsServer implements HttpHandler {

    public static final String[] HOSTS = {"release-server.example", "test-server.example", "app.release.example",
            "app.uat.example", "app-release.example", "app-staging.example", "maps.googleapis.com",
            "www.frozen-treats.example", "www.app-callback.example", "cdn.example", "dpn1b2gvyegqv.cloudfront.net",
            "api.twitter.com", "twitpic.com", "api.twitpic.com", "graph.facebook.com"};

    private static final String AUTH_COOKIE = "BravaraAuth";
    private static final String SESSION_COOKIE = "BravaraSession";
    private static final String TWITTER_CALLBACK = "http://www.app-callback.example/twitter-callback";
    private static final String JSON = "application/json; charset=utf-8";

    /** One request as received. Multipart text parts are kept as sent (the app URL-encodes them). */
    public static class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> fields = new LinkedHashMap<String, String>();
        /** Multipart part name to size in bytes. */
        public final Map<String, Integer> parts = new LinkedHashMap<String, Integer>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();
        final Headers headers;

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            headers = ex.getRequestHeaders();
            String h = headers.getFirst("Host");
            host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase();
            path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            query = decodeForm(ex.getRequestURI().getRawQuery(), "UTF-8");
            byte[] body = read(ex.getRequestBody());
            String type = headers.getFirst("Content-Type");
            Matcher charset = Pattern.compile("charset=([\\w-]+)").matcher(type == null ? "" : type);
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            } else if (body.length > 0 && (type == null || type.contains("x-www-form-urlencoded"))) {
                String cs = charset.find() ? charset.group(1) : "UTF-8";
                fields.putAll(decodeForm(new String(body, cs), cs));
            }
        }

        /** A request header, or null. */
        public String header(String name) {
            return headers.getFirst(name);
        }

        /** A posted field, else a query parameter, else null. */
        public String param(String name) {
            return fields.containsKey(name) ? fields.get(name) : query.get(name);
        }

        private void parseMultipart(byte[] body, String boundary) throws IOException {
            byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0 && pos + delimiter.length + 2 <= body.length && body[pos + delimiter.length] != '-') {
                int start = pos + delimiter.length + 2;
                int next = indexOf(body, delimiter, start);
                int headEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
                if (next < 0 || headEnd < 0 || headEnd > next) {
                    return;
                }
                String head = new String(body, start, headEnd - start, "ISO-8859-1");
                Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
                byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
                if (name.find()) {
                    parts.put(name.group(1), data.length);
                    if (head.contains("filename=")) {
                        files.put(name.group(1), data);
                    } else {
                        fields.put(name.group(1), new String(data, "UTF-8"));
                    }
                }
                pos = next;
            }
        }
    }

    private final File dir;
    private final JsonObject stores;
    private final JsonObject catalog;
    private JsonArray accounts;
    private final Map<String, JsonObject> sessions = new HashMap<String, JsonObject>();
    private final List<Request> requests = new ArrayList<Request>();
    private final List<JsonObject> pairings = new ArrayList<JsonObject>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private final List<Integer> usedRewards = new ArrayList<Integer>();
    private final List<String> tweets = new ArrayList<String>();
    private final List<String> twitpicUploads = new ArrayList<String>();
    /** Request token to {secret, callback, verifier}. */
    private final Map<String, String[]> requestTokens = new HashMap<String, String[]>();
    private int serial;
    /** Test-only switch: paths answered with an error status instead (see failWith). */
    private final Map<String, Integer> failures = new HashMap<String, Integer>();

    public CmsServer(File dataDir) throws IOException {
        dir = new File(dataDir, "cms");
        stores = load("stores.json").getAsJsonObject();
        catalog = load("catalog.json").getAsJsonObject();
        reset();
    }

    /** Restores the seed web accounts and forgets sessions, uploads, tweets and received requests. */
    public synchronized void reset() {
        try {
            accounts = load("accounts.json").getAsJsonArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        sessions.clear();
        requests.clear();
        pairings.clear();
        uploads.clear();
        usedRewards.clear();
        tweets.clear();
        twitpicUploads.clear();
        requestTokens.clear();
        failures.clear();
        serial = 0;
    }

    /** Test-only: until the next reset, answers requests for that path with this error status. */
    public synchronized void failWith(String path, int status) {
        failures.put(path, status);
    }

    /** Every request received since the last reset, in order. */
    public synchronized List<Request> requests() {
        return new ArrayList<Request>(requests);
    }

    /** The last request received for that path (repeated slashes merged), or null. */
    public synchronized Request lastRequest(String path) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(path)) {
                return requests.get(i);
            }
        }
        return null;
    }

    /** Pairings uploaded through the share form: id, image (its path here), feeling, flavors, size. */
    public synchronized List<JsonObject> pairings() {
        return new ArrayList<JsonObject>(pairings);
    }

    /** The web account with that email (rewards carry "used": true once used), or null. */
    public synchronized JsonObject account(String email) {
        return findAccount(email);
    }

    /** Ids of the rewards marked used through /RewardsPage?usereward=. */
    public synchronized List<Integer> usedRewards() {
        return new ArrayList<Integer>(usedRewards);
    }

    /** Statuses posted to statuses/update.json. */
    public synchronized List<String> tweets() {
        return new ArrayList<String>(tweets);
    }

    /** The message of every TwitPic upload. */
    public synchronized List<String> twitpicUploads() {
        return new ArrayList<String>(twitpicUploads);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Request r = new Request(ex);
        synchronized (this) {
            requests.add(r);
            serve(ex, r);
        }
    }

    private void serve(HttpExchange ex, Request r) throws IOException {
        String p = r.path;
        if (failures.containsKey(p)) {
            json(ex, failures.get(p), obj("error", "Failing " + p + " for a test"));
        } else if (r.host.equals("maps.googleapis.com")) {
            geocode(ex, r);
        } else if (r.host.equals("api.twitter.com")) {
            twitter(ex, r);
        } else if (r.host.endsWith("twitpic.com")) {
            twitpic(ex, r);
        } else if (r.host.equals("graph.facebook.com")) {
            // Any POST whose path ends in /photos succeeds, and its id comes from the shared
            // serial counter. The Graph API rejects a photo upload that lacks a valid access
            // token. This stub reads neither the token nor the uploaded image.
            if (p.endsWith("/photos") && r.method.equals("POST")) {
                json(ex, 200, obj("id", String.valueOf(++serial)));
            } else {
                json(ex, 404, obj("error", obj("message", "Unknown path " + p, "type", "GraphMethodException")));
            }
        } else if (r.host.equals("www.app-callback.example")) {
            send(ex, 200, "text/html; charset=utf-8", "<html><body>Signed in.</body></html>".getBytes("UTF-8"));
        } else if (p.startsWith("/img/")) {
            File f = new File(dir, p.substring(1));
            if (uploads.containsKey(p)) {
                send(ex, 200, "image/jpeg", uploads.get(p));
            } else {
                send(ex, 200, "image/png", read(new FileInputStream(
                        f.isFile() && !p.contains("..") ? f : new File(dir, "img/placeholder.png"))));
            }
        } else if (p.startsWith("/api/BravaRaAjax/")) {
            webAccountApi(ex, r, p.substring("/api/BravaRaAjax/".length()));
        } else if (p.equals("/cms/home.json")) {
            json(ex, 200, load("home.json"));
        } else if (p.equals("/prod/client175/property16/4.json")) {
            json(ex, 200, load("flavorquest.json"));
        } else {
            JsonObject page = page(ex, r);
            String name = p.replaceAll("^/|/$", "").replaceAll("\\.json$", "");
            File html = new File(dir, "pages/" + name + ".html");
            if (page != null) {
                json(ex, 200, page);
            } else if (!name.contains("/") && html.isFile()) {
                send(ex, 200, "text/html; charset=utf-8", read(new FileInputStream(html)));
            } else {
                json(ex, 404, obj("title", "NOT FOUND", "message", "No page at " + p, "sections", new JsonArray()));
            }
        }
    }

    /** The page for a CMS path: computed ones first, then the page files; null when there is none. */
    private JsonObject page(HttpExchange ex, Request r) throws IOException {
        String p = r.path;
        if (p.equals("/FindResults")) {
            return findResults(r.param("location"), r.param("flavor_id"), r.query);
        } else if (p.equals("/locationDetail")) {
            return storeDetail(r.param("id"), r.param("location"));
        } else if (p.equals("/AllStores")) {
            JsonObject page = newPage("ALL STORES");
            for (JsonElement e : stores.getAsJsonArray("stores")) {
                JsonObject s = e.getAsJsonObject();
                rows(page).add(obj("type", "StoreDetail", "name", str(s, "name"), "address", str(s, "address"),
                        "hours", str(s, "hours"), "getDirectionsAction", obj("type", "navigation",
                                "target", "/locationDetail?id=" + str(s, "id"), "title", "Details")));
            }
            return page;
        } else if (p.equals("/Flavors") || p.equals("/FindFlavor")) {
            JsonObject page = staticPage(p.substring(1), r.query);
            JsonArray items = new JsonArray();
            for (JsonElement e : catalog.getAsJsonArray("flavors")) {
                JsonObject f = e.getAsJsonObject();
                String target = (p.equals("/Flavors") ? "/Flavor?id=" : "/FindHome?flavor_id=") + str(f, "id");
                items.add(obj("type", "BravaraStore", "id", f.get("id"), "name", str(f, "name"), "is_favorite", false,
                        "hasIcon", "yes", "thumbnail", image(str(f, "image")), "action", push(target)));
            }
            rows(page).add(obj("type", "YLFindLocationWidget", "listType", "flavors", "items", items));
            return page;
        } else if (p.equals("/Flavor")) {
            return flavor(r);
        } else if (p.equals("/CountriesMap")) {
            return countries(r);
        } else if (p.equals("/PromoFlavor.json")) {
            return promoFlavor(r);
        } else if (p.equals("/RewardsPage")) {
            return rewards(r);
        } else if (p.equals("/SignIn.json")) {
            JsonObject a = findAccount(r.param("email"));
            if (a == null || !str(a, "password").equals(r.param("password"))) {
                return failed(staticPage("SignIn", r.query), "Invalid email or password.");
            }
            startSession(ex, a);
            return welcome(a, "Welcome back, " + str(a, "first_name") + "!");
        } else if (p.equals("/CreateAccount.json")) {
            String error = createAccount(r, true);
            if (error != null) {
                return failed(staticPage("CreateAccount", r.query), error);
            }
            JsonObject a = findAccount(r.param("email"));
            startSession(ex, a);
            return welcome(a, "Welcome to Bravara, " + str(a, "first_name") + "!");
        } else if (p.equals("/ShareHome")) {
            return shareHome(r);
        } else if (p.equals("/Pairing")) {
            JsonObject pairing = findPairing(r.param("id"));
            return pairing == null ? message("No pairing " + r.param("id") + ".")
                    : page("PAIRING", pairingDetail(pairing));
        } else if (p.equals("/SharePairing.json")) {
            return sharePairing(r);
        } else if (p.equals("/scanURL")) {
            String code = r.param("code") == null ? "" : r.param("code");
            JsonObject prize = catalog.getAsJsonObject("scanCodes").getAsJsonObject(code);
            if (prize == null) {
                return page("SCAN", obj("type", "PromoThanks", "message",
                        "Sorry, the code " + code + " is not valid."));
            }
            return page(str(prize, "title"), obj("type", "YLPromoImage", "imageSource", image(str(prize, "image")),
                    "thanksText", str(prize, "title")), obj("type", "PromoThanks", "message", str(prize, "message")));
        } else if (p.equals("/Cup.json")) {
            return cup(r);
        }
        String name = p.replaceAll("^/|/$", "").replaceAll("\\.json$", "");
        return staticPage(name.length() == 0 ? "Home" : name, r.query);
    }

    // ---- store search ----

    private JsonObject findResults(String location, String flavorId, Map<String, String> query) throws IOException {
        JsonObject page = staticPage("FindHome", query);
        JsonObject origin = place(location);
        JsonArray rows = new JsonArray();
        JsonArray markers = new JsonArray();
        if (origin != null) {
            for (JsonObject s : storesNear(origin, null)) {
                if (flavorId == null || flavorId.length() == 0 || has(s.getAsJsonArray("flavors"), flavorId)) {
                    double miles = s.get("miles").getAsDouble();
                    JsonObject row = obj("type", "BravaraStore", "id", s.get("id"), "is_favorite", false,
                            "name", str(s, "name"), "distance", miles, "hasArrow", "yes",
                            "hasIcon", s.has("image") ? "yes" : "no",
                            "action", push("/locationDetail?id=" + str(s, "id") + "&location=" + str(origin, "zip")));
                    if (s.has("image")) {
                        row.add("thumbnail", image(str(s, "image")));
                    }
                    rows.add(row);
                    markers.add(obj("name", str(s, "name"), "distance", miles,
                            "coordinates", obj("latitude", s.get("lat"), "longitude", s.get("lon"))));
                }
            }
        }
        if (rows.size() == 0) {
            String sentinel = origin != null && flavorId != null && flavorId.length() > 0 ? "NO STORE WITH FLAVORS" : "";
            rows.add(sentinel.length() == 0 ? obj("name", "") : obj("type", "BravaraStore", "name", sentinel));
            markers.add(obj("name", sentinel.length() == 0 ? "NO RESULTS" : sentinel));
        }
        rows(page).add(obj("type", "MapViewWidget", "size", obj("height", 150), "items", markers));
        rows(page).add(obj("type", "YLFindLocationWidget", "listType", "stores", "items", rows));
        return page;
    }

    private JsonObject storeDetail(String id, String location) throws IOException {
        JsonObject s = findStore(id);
        if (s == null) {
            return message("No store " + id + ".");
        }
        JsonObject detail = obj("type", "BravaraStoreDetail", "id", s.get("id"), "name", str(s, "name"),
                "address", str(s, "address"), "coordinates", obj("latitude", s.get("lat"), "longitude", s.get("lon")),
                "phonenumber", str(s, "phone"), "hours", str(s, "hours"), "info", str(s, "info"), "is_favorite", false);
        JsonObject origin = place(location);
        if (origin != null) {
            detail.addProperty("distance", miles(origin, s));
        }
        JsonObject page = page(str(s, "name").toUpperCase(), detail);
        for (JsonObject other : storesNear(s, s)) {
            rows(page).add(obj("type", "StoreItem", "name", str(other, "name"), "address", str(other, "address"),
                    "miles", other.get("miles").getAsString(), "hours", str(other, "hours"),
                    "showDetailsAction", obj("type", "navigation", "target", "/locationDetail?id=" + str(other, "id"),
                            "title", "Details")));
        }
        return page;
    }

    /** The entry of the ZIP table whose ZIP or city is the text, or null. */
    private JsonObject place(String text) {
        for (JsonElement e : stores.getAsJsonArray("zips")) {
            JsonObject z = e.getAsJsonObject();
            if (text != null && (str(z, "zip").equals(text.trim()) || str(z, "city").equalsIgnoreCase(text.trim()))) {
                return z;
            }
        }
        return null;
    }

    /** Copies of the stores within range of the point, nearest first, each with "miles"; skips one store. */
    private List<JsonObject> storesNear(JsonObject point, JsonObject skip) {
        List<JsonObject> near = new ArrayList<JsonObject>();
        for (JsonElement e : stores.getAsJsonArray("stores")) {
            JsonObject s = e.getAsJsonObject();
            double miles = miles(point, s);
            if (s != skip && miles <= stores.get("range").getAsDouble()) {
                JsonObject copy = new JsonParser().parse(s.toString()).getAsJsonObject();
                copy.addProperty("miles", miles);
                near.add(copy);
            }
        }
        Collections.sort(near, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(a.get("miles").getAsDouble(), b.get("miles").getAsDouble());
            }
        });
        return near;
    }

    /** Great-circle distance in miles, to one decimal. */
    private static double miles(JsonObject a, JsonObject b) {
        double lat1 = Math.toRadians(a.get("lat").getAsDouble());
        double lat2 = Math.toRadians(b.get("lat").getAsDouble());
        double dLon = Math.toRadians(b.get("lon").getAsDouble() - a.get("lon").getAsDouble());
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return Math.round(2 * 3958.8 * Math.asin(Math.sqrt(h)) * 10) / 10.0;
    }

    /**
     * Reverse geocoding only. Any path on this host is answered from the latlng parameter by
     * choosing the nearest entry of the local ZIP table, and the answer always holds one
     * postal_code result. The Google Geocoding API needs an API key and also resolves an address
     * parameter. Here no key is checked, and a request without latlng, or with one that does not
     * parse, gets INVALID_REQUEST.
     */
    private void geocode(HttpExchange ex, Request r) throws IOException {
        String[] latLng = r.param("latlng") == null ? new String[0] : r.param("latlng").split(",");
        JsonObject nearest = null;
        try {
            JsonObject here = obj("lat", Double.parseDouble(latLng[0]), "lon", Double.parseDouble(latLng[1]));
            for (JsonElement e : stores.getAsJsonArray("zips")) {
                if (nearest == null || miles(here, e.getAsJsonObject()) < miles(here, nearest)) {
                    nearest = e.getAsJsonObject();
                }
            }
        } catch (RuntimeException e) {
            json(ex, 200, obj("status", "INVALID_REQUEST", "results", new JsonArray()));
            return;
        }
        // The answer carries only a postal code and a locality, taken from the ZIP table, with the
        // table's own coordinates as the location. Google returns a fuller set of address
        // components and several ranked results, so parsing code that handles this reply may still
        // meet fields it never saw in the tests.
        JsonArray components = arr(obj("long_name", str(nearest, "zip"), "short_name", str(nearest, "zip"),
                "types", arr("postal_code")), obj("long_name", str(nearest, "city"), "short_name", str(nearest, "city"),
                "types", arr("locality", "political")));
        json(ex, 200, obj("status", "OK", "results", arr(obj("address_components", components,
                "formatted_address", str(nearest, "city") + " " + str(nearest, "zip"), "types", arr("postal_code"),
                "geometry", obj("location", obj("lat", nearest.get("lat"), "lng", nearest.get("lon")))))));
    }

    // ---- flavors, countries, rewards ----

    private JsonObject flavor(Request r) {
        JsonObject f = null;
        for (JsonElement e : catalog.getAsJsonArray("flavors")) {
            if (str(e.getAsJsonObject(), "id").equals(r.param("id"))) {
                f = e.getAsJsonObject();
            }
        }
        if (f == null) {
            return message("No flavor " + r.param("id") + ".");
        }
        String name = str(f, "name");
        JsonObject share = push("/flavorShare");
        share.addProperty("shareText", "I am loving " + name + " at Bravara!;http://" + r.host + "/" + str(f, "image"));
        JsonObject page = page(name.toUpperCase(), obj("type", "FlavorHeaderImage", "imageSource", image(str(f, "image"))),
                obj("type", "FlavorTitleWidget", "id", f.get("id"), "title", name, "is_favorite", false),
                obj("type", "YLTextBlock", "body", str(f, "description")),
                obj("type", "Category", "title", "FIND THIS FLAVOR", "name", "FIND THIS FLAVOR", "flavorName", name,
                        "action", push("/FindHome?flavor_id=" + str(f, "id"))),
                obj("type", "Category", "title", "NUTRITIONAL INFO", "name", "NUTRITIONAL INFO", "flavorName", name,
                        "action", push("/Nutrition")),
                obj("type", "Button", "imageSource", image("img/buttons/share_flavor.png"),
                        "size", obj("width", 280, "height", 44), "action", share));
        JsonArray reviews = f.getAsJsonArray("reviews");
        if (reviews.size() > 0) {
            int[] stars = new int[6];
            double sum = 0;
            for (JsonElement e : reviews) {
                double value = e.getAsJsonObject().getAsJsonObject("ratings").getAsJsonObject("overall").get("value").getAsDouble();
                sum += value;
                stars[(int) Math.round(value)]++;
            }
            rows(page).add(obj("type", "ReviewSummary", "ratings", obj("overall", obj("value", sum / reviews.size(), "max", 5)),
                    "totalReviews", reviews.size(), "histogram", obj("fiveStars", stars[5], "fourStars", stars[4],
                            "threeStars", stars[3], "twoStars", stars[2], "oneStar", stars[1])));
            for (JsonElement e : reviews) {
                JsonObject review = new JsonParser().parse(e.toString()).getAsJsonObject();
                review.addProperty("type", "Review");
                rows(page).add(review);
            }
        }
        return page;
    }

    private JsonObject countries(Request r) {
        JsonObject a = signedIn(r);
        JsonArray visited = a == null ? new JsonArray() : a.getAsJsonArray("visited");
        JsonArray mapItems = new JsonArray();
        JsonArray listItems = new JsonArray();
        JsonArray countries = catalog.getAsJsonArray("countries");
        listItems.add(obj("type", "LooneyTunesCharacterItem", "name", "Your passport: " + visited.size() + " of "
                + countries.size(), "markSelected", visited.size() == countries.size() ? "yes" : "no",
                "hasIcon", "yes", "thumbnail", image("img/promo/passport.png"), "action", obj("target", "/RewardsPage")));
        for (JsonElement e : countries) {
            JsonObject c = new JsonParser().parse(e.toString()).getAsJsonObject();
            c.addProperty("id", str(c, "id"));
            c.addProperty("isFlavor", "true");
            c.addProperty("hasUserVisited", String.valueOf(has(visited, str(c, "id"))));
            mapItems.add(c);
            JsonObject item = new JsonParser().parse(c.toString()).getAsJsonObject();
            item.add("action", obj("target", "/PromoFlavor.json?country=" + str(c, "country") + "&countryID=" + str(c, "id")));
            listItems.add(item);
        }
        return page("FLAVORS OF THE WORLD", obj("type", "BravaraRewardsPromo", "countries_visited", visited.size(),
                "promoImage", obj("type", "Image", "imageSource", image("img/promo/passport.png"))),
                obj("type", "BravaraMapWidget", "items", mapItems), obj("type", "BravaraListWidget", "items", listItems));
    }

    private JsonObject promoFlavor(Request r) {
        for (JsonElement e : catalog.getAsJsonArray("countries")) {
            JsonObject c = e.getAsJsonObject();
            if (str(c, "id").equals(r.param("countryID")) || str(c, "country").equalsIgnoreCase(r.param("country"))) {
                JsonObject a = signedIn(r);
                boolean visited = a != null && has(a.getAsJsonArray("visited"), str(c, "id"));
                return page(str(c, "country").toUpperCase(), obj("type", "YLPromoImage", "imageSource", image(str(c, "image")),
                        "thanksText", str(c, "name") + " from " + str(c, "country")),
                        obj("type", "YLTextBlock", "title", "Served " + str(c, "startDate") + " to " + str(c, "endDate"),
                                "body", visited ? "This stamp is in your passport." : "Try it to add this stamp to your passport."));
            }
        }
        return message("No promotion for " + r.param("country") + ".");
    }

    private JsonObject rewards(Request r) throws IOException {
        JsonObject a = signedIn(r);
        if (a == null) {
            return staticPage("RewardsSignIn", r.query);
        }
        String use = r.param("usereward");
        String used = null;
        JsonArray coupons = new JsonArray();
        for (JsonElement e : a.getAsJsonArray("rewards")) {
            JsonObject reward = e.getAsJsonObject();
            boolean isUsed = reward.has("used") && reward.get("used").getAsBoolean();
            if (!isUsed && str(reward, "id").equals(use)) {
                reward.addProperty("used", true);
                usedRewards.add(reward.get("id").getAsInt());
                used = str(reward, "title");
                isUsed = true;
            }
            if (!isUsed) {
                coupons.add(obj("type", "BravaraRewardCoupon", "id", reward.get("id"), "title", image("img/rewards/title.png"),
                        "text", arr(str(reward, "title"), "Valid until " + str(reward, "expires")),
                        "footer", image("img/rewards/use.png"), "footerTriggersAction", true));
            }
        }
        JsonObject page = page("REWARDS", obj("type", "BravaraRewardsInfo", "countries_visited",
                a.getAsJsonArray("visited").size(), "rewardsTitle", coupons.size() > 0 ? "CONGRATULATIONS!" : "REWARDS",
                "rewardsText", "You have " + coupons.size() + " rewards available."));
        rows(page).add(coupons.size() > 0 ? obj("type", "Carousel", "initial_selection", "1", "size", obj("height", 260),
                "items", coupons) : obj("type", "YLTextBlock", "body", "Collect stamps around the world to earn rewards."));
        if (used != null) {
            page.add("alert", obj("message", "Enjoy your " + used + "!"));
        }
        return page;
    }

    private JsonObject cup(Request r) {
        JsonObject cups = catalog.getAsJsonObject("cups");
        JsonObject size = cups.getAsJsonObject("sizes").getAsJsonObject(String.valueOf(r.param("size")));
        int qty;
        try {
            qty = Integer.parseInt(r.param("qty"));
        } catch (NumberFormatException e) {
            qty = 0;
        }
        if (size == null || qty < 1) {
            return message("Please pick a size and a quantity.");
        }
        boolean toppings = r.param("toppings") != null && r.param("toppings").length() > 0;
        double each = size.get("price").getAsDouble() + (toppings ? cups.get("toppings").getAsDouble() : 0);
        double subtotal = each * qty;
        double tax = Math.round(subtotal * cups.get("tax").getAsDouble() * 100) / 100.0;
        String name = r.param("name") == null || r.param("name").length() == 0 ? "Your" : r.param("name") + "'s";
        return page("YOUR CUP", obj("type", "CartItem", "title", name + " cup" + (toppings ? " with toppings" : ""),
                "listPrice", money(each), "salePrice", money(each), "productID", "CUP-" + r.param("size"),
                "itemNumber", "1", "qty", String.valueOf(qty), "size", str(size, "title"), "color", "-",
                "image", image("img/cups/cup.png")), obj("type", "CartTotal",
                "subtotal", obj("label", "Subtotal", "value", money(subtotal)), "tax", obj("label", "Tax", "value", money(tax)),
                "total", obj("label", "Total", "value", money(subtotal + tax))));
    }

    // ---- pairings ----

    private JsonObject shareHome(Request r) throws IOException {
        List<JsonObject> all = new ArrayList<JsonObject>(pairings);
        Collections.reverse(all);
        for (JsonElement e : catalog.getAsJsonArray("pairings")) {
            all.add(e.getAsJsonObject());
        }
        JsonArray collectionRows = new JsonArray();
        for (int i = 0; i < all.size(); i += 3) {
            JsonArray widgets = new JsonArray();
            for (JsonObject pairing : all.subList(i, Math.min(i + 3, all.size()))) {
                widgets.add(obj("type", "Button", "imageSource", image(str(pairing, "image")),
                        "action", push("/Pairing?id=" + str(pairing, "id"))));
            }
            collectionRows.add(obj("widgets", widgets));
        }
        JsonObject page = staticPage("ShareHome", r.query);
        rows(page).add(obj("type", "Collection", "id", "pairingsCollection", "rows", collectionRows));
        return page;
    }

    private JsonObject sharePairing(Request r) throws IOException {
        byte[] photo = r.files.get("pairingImage");
        if (photo == null || photo.length == 0) {
            return message("No photo was received. Please take the picture again.");
        }
        int id = catalog.getAsJsonArray("pairings").size() + pairings.size() + 1;
        String image = "img/pairings/upload" + id + ".jpg";
        uploads.put("/" + image, photo);
        JsonObject pairing = obj("id", id, "image", image, "feeling", decoded(r.param("feeling")),
                "flavors", decoded(r.param("flavors")), "size", photo.length);
        pairings.add(pairing);
        return page("SHARE", obj("type", "ShareThanksMessage", "message", "Thanks for sharing your pairing!"),
                pairingDetail(pairing), obj("type", "Button", "imageSource", image("img/buttons/all_pairings.png"),
                        "size", obj("width", 280, "height", 44), "action", push("/ShareHome")));
    }

    private JsonObject findPairing(String id) {
        List<JsonObject> all = new ArrayList<JsonObject>(pairings);
        for (JsonElement e : catalog.getAsJsonArray("pairings")) {
            all.add(e.getAsJsonObject());
        }
        for (JsonObject pairing : all) {
            if (str(pairing, "id").equals(id)) {
                return pairing;
            }
        }
        return null;
    }

    private static JsonObject pairingDetail(JsonObject pairing) {
        return obj("type", "ShareDetailWidget", "image", obj("imageSource", image(str(pairing, "image"))),
                "feeling", str(pairing, "feeling"), "flavors", str(pairing, "flavors"),
                "flagAction", push("/FlagPairing?pairing=" + str(pairing, "id")));
    }

    // ---- web accounts ----

    /** The api/BravaRaAjax calls: a JSON string answer, "SUCCESS" when the call worked. */
    private void webAccountApi(HttpExchange ex, Request r, String op) throws IOException {
        String result = "SUCCESS";
        JsonObject a = findAccount(r.param("email"));
        boolean matches = a != null && str(a, "password").equals(r.param("password"));
        if (op.equals("signin.json")) {
            if (matches) {
                startSession(ex, a);
            } else {
                result = "Invalid email or password.";
            }
        } else if (op.equals("getUser.json")) {
            if (matches) {
                json(ex, 200, obj("email", str(a, "email"), "first_name", str(a, "first_name"), "last_name", str(a, "last_name")));
                return;
            }
            result = "Invalid email or password.";
        } else if (op.equals("signOut.json")) {
            for (String token : sessionTokens(r)) {
                sessions.remove(token);
            }
        } else if (op.equals("createAccount.json")) {
            result = createAccount(r, false);
            if (result == null) {
                startSession(ex, findAccount(r.param("email")));
                result = "SUCCESS";
            }
        } else if (op.equals("updateAccount.json")) {
            result = updateAccount(signedIn(r), r);
        } else {
            json(ex, 404, new JsonPrimitive("Unknown call " + op));
            return;
        }
        json(ex, 200, new JsonPrimitive(result));
    }

    /** Adds the account the request describes; an error text, or null when it was created. */
    private String createAccount(Request r, boolean withTerms) {
        if (empty(r.param("first_name")) || empty(r.param("last_name")) || empty(r.param("email")) || empty(r.param("password"))) {
            return "Please fill in every field.";
        } else if (!r.param("password").equals(r.param("confirm"))) {
            return "The passwords do not match.";
        } else if (withTerms && !"agreed".equals(r.param("terms"))) {
            return "Please accept the terms.";
        } else if (findAccount(r.param("email")) != null) {
            return "An account with this email already exists.";
        }
        accounts.add(obj("email", r.param("email"), "password", r.param("password"), "first_name", r.param("first_name"),
                "last_name", r.param("last_name"), "visited", new JsonArray(), "rewards", new JsonArray()));
        return null;
    }

    private String updateAccount(JsonObject a, Request r) {
        if (a == null) {
            return "Please sign in first.";
        } else if (!empty(r.param("password")) && !r.param("password").equals(r.param("confirm"))) {
            return "The passwords do not match.";
        } else if (!empty(r.param("email")) && findAccount(r.param("email")) != null && findAccount(r.param("email")) != a) {
            return "An account with this email already exists.";
        }
        for (String key : new String[] {"email", "password", "first_name", "last_name"}) {
            if (!empty(r.param(key))) {
                a.addProperty(key, r.param(key));
            }
        }
        return "SUCCESS";
    }

    private void startSession(HttpExchange ex, JsonObject a) {
        serial++;
        sessions.put("auth" + serial, a);
        sessions.put("session" + serial, a);
        ex.getResponseHeaders().add("Set-Cookie", AUTH_COOKIE + "=auth" + serial + "; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=session" + serial + "; Path=/");
    }

    /** The values of the request's auth and session cookies. */
    private static List<String> sessionTokens(Request r) {
        List<String> tokens = new ArrayList<String>();
        List<String> lines = r.headers.get("Cookie");
        for (String line : lines == null ? Collections.<String>emptyList() : lines) {
            for (String cookie : line.split("[;,]")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && (kv[0].equals(AUTH_COOKIE) || kv[0].equals(SESSION_COOKIE))) {
                    tokens.add(kv[1].replace("\"", ""));
                }
            }
        }
        return tokens;
    }

    private JsonObject signedIn(Request r) {
        for (String token : sessionTokens(r)) {
            if (sessions.containsKey(token)) {
                return sessions.get(token);
            }
        }
        return null;
    }

    private JsonObject findAccount(String email) {
        for (JsonElement e : accounts) {
            if (str(e.getAsJsonObject(), "email").equalsIgnoreCase(String.valueOf(email))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject welcome(JsonObject a, String greeting) {
        return page("WELCOME", obj("type", "YLTextBlock", "title", greeting, "body", "You are signed in as " + str(a, "email") + "."),
                obj("type", "BravaraRewardsInfo", "countries_visited", a.getAsJsonArray("visited").size(),
                        "rewardsTitle", "YOUR REWARDS", "rewardsText", "Tap to see the rewards in your account."),
                obj("type", "Button", "imageSource", image("img/buttons/done.png"), "size", obj("width", 280, "height", 44),
                        "action", obj("type", "navigation", "method", "dismiss")));
    }

    // ---- Twitter and TwitPic stand-ins ----

    private void twitter(HttpExchange ex, Request r) throws IOException {
        String authorization = r.headers.getFirst("Authorization");
        Map<String, String> oauth = new HashMap<String, String>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization == null ? "" : authorization);
        while (m.find()) {
            oauth.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        }
        // This is checked before the Authorization header, because the browser opens this page
        // without OAuth. Twitter would show its own sign-in and consent page here. This stub
        // approves the request token at once, stores a verifier numbered from the serial counter,
        // and redirects straight to the saved callback with that verifier.
        if (r.path.equals("/oauth/authorize")) {
            String[] token = requestTokens.get(r.param("oauth_token"));
            if (token == null) {
                send(ex, 401, "text/html; charset=utf-8", "<html><body>Unknown request token.</body></html>".getBytes("UTF-8"));
                return;
            }
            token[2] = "verifier" + (++serial);
            ex.getResponseHeaders().set("Location", token[1] + (token[1].contains("?") ? "&" : "?")
                    + "oauth_token=" + r.param("oauth_token") + "&oauth_verifier=" + token[2]);
            send(ex, 302, "text/html", new byte[0]);
        } else if (authorization == null || !authorization.startsWith("OAuth")) {
            json(ex, 401, obj("errors", arr(obj("code", 215, "message", "Bad Authentication data"))));
        } else if (r.path.equals("/oauth/request_token")) {
            String callback = oauth.get("oauth_callback");
            String token = "request" + (++serial);
            requestTokens.put(token, new String[] {"requestsecret" + serial,
                    callback == null || callback.equals("oob") ? TWITTER_CALLBACK : callback, null});
            send(ex, 200, "text/plain; charset=utf-8", ("oauth_token=" + token + "&oauth_token_secret=requestsecret" + serial
                    + "&oauth_callback_confirmed=true").getBytes("UTF-8"));
        } else if (r.path.equals("/oauth/access_token")) {
            String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier") : r.param("oauth_verifier");
            String[] token = requestTokens.get(oauth.get("oauth_token"));
            if (token == null || token[2] == null || !token[2].equals(verifier)) {
                send(ex, 401, "text/plain; charset=utf-8", "Invalid request token or verifier.".getBytes("UTF-8"));
                return;
            }
            // A request token can be exchanged only once, and only after /oauth/authorize has set
            // its verifier; a second exchange fails with 401. The access token and secret are new
            // serial-numbered strings, and they are never checked again on later calls.
            requestTokens.remove(oauth.get("oauth_token"));
            serial++;
            // Every access token is answered with the same fixed user_id 1 and screen name,
            // whichever account signed in, unlike Twitter, which returns the authorizing user's
            // own id and name.
            send(ex, 200, "text/plain; charset=utf-8", ("oauth_token=access" + serial + "&oauth_token_secret=accesssecret"
                    + serial + "&user_id=1&screen_name=bravarafan").getBytes("UTF-8"));
        } else if (r.path.equals("/1.1/statuses/update.json") && r.param("status") != null) {
            tweets.add(r.param("status"));
            SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String now = format.format(new Date());
            json(ex, 200, obj("id", 1000 + tweets.size(), "id_str", String.valueOf(1000 + tweets.size()),
                    "text", r.param("status"), "created_at", now, "source", "web", "truncated", false,
                    "favorited", false, "retweeted", false, "retweet_count", 0, "user", obj("id", 1, "id_str", "1",
                            "name", "Bravara Fan", "screen_name", "bravarafan", "created_at", now)));
        } else {
            json(ex, 404, obj("errors", arr(obj("code", 34, "message", "Sorry, that page does not exist"))));
        }
    }

    private void twitpic(HttpExchange ex, Request r) throws IOException {
        if (!r.path.endsWith("/upload.json")) {
            json(ex, 404, obj("errors", arr(obj("code", 404, "message", "Not found"))));
        } else if (r.headers.getFirst("X-Verify-Credentials-Authorization") == null) {
            json(ex, 401, obj("errors", arr(obj("code", 401, "message", "Could not authenticate you"))));
        } else if (!r.files.containsKey("media")) {
            json(ex, 400, obj("errors", arr(obj("code", 400, "message", "No media was sent"))));
        } else {
            twitpicUploads.add(r.fields.get("message"));
            String id = "pic" + twitpicUploads.size();
            json(ex, 200, obj("id", id, "text", r.fields.get("message"), "url", "http://twitpic.com/" + id,
                    "size", r.parts.get("media"), "type", "jpg", "user", obj("id", 1, "screen_name", "bravarafan")));
        }
    }

    // ---- page and JSON helpers ----

    /** A page file with the values of its form fields taken from same-named query parameters; null if absent. */
    private JsonObject staticPage(String name, Map<String, String> query) throws IOException {
        File f = new File(dir, "pages/" + name + ".json");
        if (name.contains("/") || !f.isFile()) {
            return null;
        }
        JsonObject page = load("pages/" + name + ".json").getAsJsonObject();
        if (page.has("forms")) {
            for (JsonElement form : page.getAsJsonArray("forms")) {
                for (JsonElement field : form.getAsJsonObject().getAsJsonArray("fields")) {
                    String id = str(field.getAsJsonObject(), "id");
                    if (query.containsKey(id)) {
                        field.getAsJsonObject().addProperty("value", query.get(id));
                    }
                }
            }
        }
        return page;
    }

    private static JsonObject failed(JsonObject page, String error) {
        page.addProperty("success", false);
        page.add("alert", obj("message", error));
        rows(page).add(obj("type", "YLTextBlock", "title", error));
        return page;
    }

    private static JsonObject page(String title, JsonObject... rows) {
        JsonObject page = newPage(title);
        for (JsonObject row : rows) {
            rows(page).add(row);
        }
        return page;
    }

    private static JsonObject newPage(String title) {
        return obj("title", title, "sections", arr(obj("rows", new JsonArray())));
    }

    /** A reply shown only as a toast: a message and no sections. */
    private static JsonObject message(String text) {
        return obj("message", text, "sections", new JsonArray());
    }

    private static JsonArray rows(JsonObject page) {
        return page.getAsJsonArray("sections").get(0).getAsJsonObject().getAsJsonArray("rows");
    }

    private static JsonObject push(String target) {
        return obj("type", "navigation", "method", "push", "target", target);
    }

    private static JsonArray image(String src) {
        return arr(obj("src", src));
    }

    /** An object from name, value pairs: strings, numbers, booleans or JSON. */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.add((String) pairs[i], json(pairs[i + 1]));
        }
        return o;
    }

    private static JsonArray arr(Object... items) {
        JsonArray a = new JsonArray();
        for (Object item : items) {
            a.add(json(item));
        }
        return a;
    }

    private static JsonElement json(Object value) {
        if (value instanceof JsonElement) {
            return (JsonElement) value;
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        return new JsonPrimitive(String.valueOf(value));
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static boolean has(JsonArray array, String value) {
        for (JsonElement e : array) {
            if (e.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().length() == 0;
    }

    private static String money(double amount) {
        return String.format(Locale.US, "$%.2f", amount);
    }

    private static String decoded(String s) throws IOException {
        return s == null ? "" : URLDecoder.decode(s, "UTF-8");
    }

    /** Reads a data file; the files start with a comment, which the lenient parser skips. */
    private JsonElement load(String name) throws IOException {
        InputStreamReader in = new InputStreamReader(new FileInputStream(new File(dir, name)), "UTF-8");
        try {
            return new JsonParser().parse(in);
        } finally {
            in.close();
        }
    }

    private JsonObject findStore(String id) {
        for (JsonElement e : stores.getAsJsonArray("stores")) {
            if (str(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, JSON, body.toString().getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static Map<String, String> decodeForm(String text, String charset) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String pair : text == null || text.length() == 0 ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], charset), kv.length > 1 ? URLDecoder.decode(kv[1], charset) : "");
        }
        return map;
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
