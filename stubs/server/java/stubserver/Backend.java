/*
 * Stand-in, not the real service: the state and the routes of the local backend replacement (see
 * StubServer). Accounts, friends, tokens, likes, reports, files and videos live in memory; what only the
 * service's staff would set (token prices, regions, notices, prohibited words, items, hosts, server
 * addresses, accounts they keep such as a suspended one) comes from the data file. Nothing here grants
 * tokens: new accounts start with none.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Function;

import javax.imageio.ImageIO;

import stubserver.StubServer.Part;
import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * Answers the Google Translation and Vision routes with no API key or OAuth check, where both
 * Google services refuse a call that carries neither.
 */
public final class Backend {
    private static final String[] GLOBAL_CATEGORIES = {"SERVER", "COUNTRY_FILTER", "COUNTRY_FILTER_CHARGE", "TOKEN_INFO",
            "TOKEN_HEART_INFO", "PROHIBITED_WORDS", "RECOMMEND_VIDEO_SETTING", "ITEM_OVERLAY", "ITEM_STICKER",
            "ITEM_TIME_STICKER", "ITEM_EMOTICON"};
    private static final String[] USER_CATEGORIES = {"FRIEND", "FRIEND_INFO", "BE_CUTOUT", "MY_INFO", "FRIEND_LIKE_IT"};
    private static final List<String> FRIEND_STATUSES = Arrays.asList("NORMAL", "HIDE", "CUTOUT", "FAVORITES", "NONE");
    private static final int THUMBNAIL_SIZE = 160;

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final String dataDate;
    private final Set<String> accessTokens = new HashSet<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private final List<Report> reports = new ArrayList<>();
    private final Map<String, String[]> appUses = new HashMap<>();
    private final ChatServer chat;
    private long lastStamp;
    private int lastNumber;

    /** One member of the service; public fields are what a test may set directly. */
    public static final class Account {
        public final String userCallNumber;
        public int tokenBalances;
        public int heartBalances;
        final boolean host;
        String email, password, registerType, externalId;
        boolean phoneCertified;
        String userName = "", birthYear, genderCode, countryCode, languageCode, timezone, appType;
        String modDateGMT, userStatusModDateGMT, userStatus = "USE";
        int likeItCount;
        byte[] profileImage;
        String profileImageType;
        Map<String, String> device;
        final Map<String, Friend> friends = new LinkedHashMap<>();
        final Map<String, Integer> likesSent = new HashMap<>();
        final Set<String> changedProfiles = new LinkedHashSet<>();
        final Map<String, String[]> lastUse = new HashMap<>();
        final Map<String, String> syncDates = new HashMap<>();
        final List<Video> videos = new ArrayList<>();

        Account(String userCallNumber, boolean host) {
            this.userCallNumber = userCallNumber;
            this.host = host;
        }
    }

    static final class Friend {
        String statusCode = "NORMAL", requestStatusCode, alarm = "true", modDateGMT;
    }

    static final class Video {
        int videoNumber;
        String regDate, contentType;
        byte[] data;
    }

    static final class StoredFile {
        String name, contentType;
        byte[] data;
    }

    static final class Report {
        String from, target, reportCode, date;
        int imageBytes;
    }

    Backend(Path dataFile, String host, int port) throws IOException {
        String text = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
        data = JsonParser.parseString(text).getAsJsonObject();
        String servers = data.get("servers").toString().replace("{host}", host).replace("{port}", String.valueOf(port));
        data.add("servers", JsonParser.parseString(servers));
        dataDate = stamp();
        chat = new ChatServer(host);
        for (JsonElement e : data.getAsJsonArray("accounts")) {   // accounts the staff keep, e.g. a suspended one
            JsonObject o = e.getAsJsonObject();
            Function<String, String> f = k -> o.has(k) ? o.get(k).getAsString() : null;
            Account a = new Account(String.valueOf(10000000 + ++lastNumber), false);
            a.email = f.apply("email");
            a.password = f.apply("password");
            a.birthYear = f.apply("birthYear");
            a.genderCode = f.apply("genderCode");
            a.countryCode = f.apply("countryCode");
            a.languageCode = f.apply("languageCode");
            a.timezone = f.apply("timezone");
            a.userStatus = f.apply("userStatus");
            a.modDateGMT = a.userStatusModDateGMT = gmt(System.currentTimeMillis());
            accounts.put(a.userCallNumber, a);
            createChatAccount(a);
        }
    }

    /** The account with that call number, or null. */
    public synchronized Account account(String callNumber) {
        return accounts.get(callNumber);
    }

    synchronized Response handle(Request rq) {
        String[] s = rq.path.substring(1).split("/");
        String m = rq.method;
        if (is(s, "oauth", "token") && m.equals("POST")) return oauthToken(rq);
        if (s[0].equals("api")) {
            String token = rq.authorization != null && rq.authorization.startsWith("Bearer ") ? rq.authorization.substring(7) : null;
            if (token == null) return error(401, "unauthorized");
            if (!accessTokens.contains(token)) return error(401, "invalid_token");
            return api(rq, m, s);
        }
        if (is(s, "file", "upload") && m.equals("POST")) return fileUpload(rq);
        if (is(s, "file", "download") && m.equals("GET")) return fileDownload(rq.param("fileUUID"));
        if (is(s, "file", "*") && m.equals("GET")) return fileDownload(s[1]);
        if (is(s, "language", "translate", "v2")) return translate(rq);
        if (is(s, "v1", "images:annotate") && m.equals("POST")) return annotate(rq);
        if (is(s, "staff", "user", "*", "status") && m.equals("POST")) return staffStatus(rq, accounts.get(s[2]));
        if (is(s, "Alpha_Admin", "Alpha_Admin", "Web-services", "*") && m.equals("POST")) return adConfig(s[3]);
        if (is(s, "store", "apps", "details") && m.equals("GET")) return storeDetails();
        return error(404, "not_found");
    }

    private Response api(Request rq, String m, String[] s) {
        if (is(s, "api", "auth", "check") && m.equals("POST")) return authCheck(rq);
        if (is(s, "api", "auth", "external", "check") && m.equals("POST")) return externalCheck(rq);
        if (is(s, "api", "auth", "forgotPassword") && m.equals("POST")) return byEmail(rq.param("email")) == null ? error(404, "not_found") : ok();
        if (is(s, "api", "user") && m.equals("POST")) return signUp(rq, false);
        if (is(s, "api", "user", "external") && m.equals("POST")) return signUp(rq, true);
        if (is(s, "api", "server") && m.equals("GET")) return json(data.get("servers"));
        if (is(s, "api", "token", "info") && m.equals("GET")) return tokenInfo();
        if (is(s, "api", "token", "heart", "info") && m.equals("GET")) return json(data.get("heartInfo"));
        if (is(s, "api", "prohibited") && m.equals("GET")) return prohibited();
        if (is(s, "api", "notice", "exist") && m.equals("GET")) return noticeExist(rq);
        if (is(s, "api", "notice", "html") && m.equals("GET")) return noticeHtml(rq);
        if (is(s, "api", "country", "filter") && m.equals("GET")) return countryFilter(rq);
        if (is(s, "api", "country", "filter", "charge") && m.equals("GET")) return countryFilterCharge(rq);
        if (is(s, "api", "recommendVideo", "setting") && m.equals("GET")) return recommendVideoSetting(rq);
        if (is(s, "api", "appUseHistory") && m.equals("POST")) return appUseHistory(rq);
        if (is(s, "api", "item", "*", "active") && m.equals("GET")) return itemList(s[2]);
        if (is(s, "api", "item", "*", "*", "image") && m.equals("GET")) return itemImage(s[2], s[3]);
        if (is(s, "api", "agent", "setting", "*") && m.equals("GET")) return hostSetting(s[3]);
        if (is(s, "api", "agent", "host", "*", "info") && m.equals("GET")) return hostInfo(s[3]);
        if (is(s, "api", "agent", "host", "*", "income") && m.equals("GET")) return hostIncome(s[3]);
        if (s.length >= 2 && s[1].equals("recommendVideo")) return recommendVideo(rq, m, s);
        if (is(s, "api", "certifyPhone", "authNum", "*") && m.equals("POST")) return certifyPhone(rq, s[3]);
        if (s.length >= 3 && s[1].equals("user")) {
            Account a = accounts.get(s[2]);
            if (a == null) return error(404, "user_not_found");
            return user(rq, m, s, a);
        }
        return error(404, "not_found");
    }

    private Response user(Request rq, String m, String[] s, Account a) {
        if (s.length == 3 && m.equals("GET")) return json(userInfo(a, true));   // the app keeps its log-in e-mail from this answer
        if (s.length == 3 && m.equals("PUT")) return updateUser(rq, a);
        if (is(s, "api", "user", "*", "dataSync") && m.equals("GET")) return dataSync(a);
        if (is(s, "api", "user", "*", "profile") && m.equals("POST")) return uploadProfile(rq, a);
        if (is(s, "api", "user", "*", "profile", "image") && m.equals("GET")) return profileImage(rq, a);
        if (is(s, "api", "user", "*", "device") && m.equals("POST")) return saveDevice(rq, a);
        if (is(s, "api", "user", "*", "device") && m.equals("GET")) return a.device == null ? error(404, "device_not_found") : json(gson.toJsonTree(a.device));
        if (is(s, "api", "user", "*", "token") && m.equals("GET")) return balances(a);
        if (is(s, "api", "user", "*", "token") && m.equals("PUT")) return spend(rq, a);
        if (is(s, "api", "user", "*", "token", "last", "*") && m.equals("GET")) return lastUse(a, s[5]);
        if (is(s, "api", "user", "*", "friend") && m.equals("GET")) return friendList(rq, a);
        if (is(s, "api", "user", "*", "friend", "sync") && m.equals("GET")) return json(gson.toJsonTree(a.changedProfiles));
        if (is(s, "api", "user", "*", "friend", "beCutout") && m.equals("GET")) return beCutout(a);
        if (is(s, "api", "user", "*", "friend", "userInfo") && m.equals("GET")) return friendsInfo(a);
        if (is(s, "api", "user", "*", "likeIt", "friend", "count") && m.equals("GET")) return friendLikeCounts(a);
        if (s.length < 5) return error(404, "not_found");
        Account t = accounts.get(s[4]);
        if (t == null) return error(404, "user_not_found");
        if (is(s, "api", "user", "*", "friend", "*", "sync") && m.equals("POST")) {
            a.changedProfiles.remove(t.userCallNumber);
            return ok();
        }
        if (is(s, "api", "user", "*", "friend", "*", "request") && m.equals("POST")) return friendRequest(rq, a, t);
        if (is(s, "api", "user", "*", "friend", "*", "response") && m.equals("POST")) return friendResponse(rq, a, t);
        if (is(s, "api", "user", "*", "friend", "*") && m.equals("PUT")) return friendStatus(rq, a, t);
        if (is(s, "api", "user", "*", "friend", "*", "alarm") && m.equals("PUT")) return friendAlarm(rq, a, t);
        if (is(s, "api", "user", "*", "likeIt", "*") && m.equals("POST")) return likeIt(a, t);
        if (is(s, "api", "user", "*", "report", "*") && m.equals("POST")) return report(rq, a, t);
        return error(404, "not_found");
    }

    // ---- OAuth, sign-up, log-in ----

    private Response oauthToken(Request rq) {
        // Issues a token to any caller who names the client_credentials grant, with no client
        // authentication, unlike RFC 6749, which requires the client to authenticate for this
        // grant.
        if (!"client_credentials".equals(rq.param("grant_type"))) return error(400, "unsupported_grant_type");
        String token = UUID.randomUUID().toString();
        accessTokens.add(token);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "bearer");
        return json(o);
    }

    private Response signUp(Request rq, boolean external) {
        String email = rq.param("email");
        String password = rq.param("password");
        String userId = rq.param("userId");
        String registerType = rq.param("registerType");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error(400, "invalid_email");
        if (external ? isEmpty(userId) || isEmpty(registerType) : password == null || password.length() < 4 || password.length() > 12) {
            return error(400, "invalid_parameter");
        }
        if (byEmail(email) != null || (external && byExternal(registerType, userId) != null)) return error(409, "user_exists");

        JsonObject hostEntry = hostEntry(email);
        lastNumber++;
        Account a = new Account(hostEntry != null ? String.format("z%07d", lastNumber) : String.valueOf(10000000 + lastNumber), hostEntry != null);
        a.email = email;
        a.password = password;
        if (external) {
            a.registerType = registerType;
            a.externalId = userId;
            a.userName = rq.param("userName") == null ? "" : rq.param("userName");
            a.device = deviceOf(rq);
        }
        a.birthYear = rq.param("birthYear");
        a.genderCode = rq.param("genderCode");
        a.languageCode = rq.param("languageCode");
        a.countryCode = rq.param("countryCode");
        a.timezone = rq.param("timezone");
        a.appType = rq.param("appType");
        a.modDateGMT = a.userStatusModDateGMT = gmt(System.currentTimeMillis());
        for (String category : USER_CATEGORIES) {
            touch(a, category);
        }
        accounts.put(a.userCallNumber, a);
        createChatAccount(a);
        return json(userInfo(a, true));
    }

    /** The app logs in to the chat server as its call number, with its log-in e-mail up to the '@' as password. */
    private void createChatAccount(Account a) {
        chat.createAccount(a.userCallNumber, a.email.substring(0, a.email.lastIndexOf('@')));
    }

    private Response authCheck(Request rq) {
        Account a = byEmail(rq.param("email"));
        if (a == null || a.password == null || !a.password.equals(rq.param("password"))) return error(404, "user_not_found");
        return json(userInfo(a, true));
    }

    private Response externalCheck(Request rq) {
        Account a = byExternal(rq.param("registerType"), rq.param("userId"));
        return a == null ? error(404, "user_not_found") : json(userInfo(a, true));
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email != null && a.email.equalsIgnoreCase(email)) return a;
        }
        return null;
    }

    private Account byExternal(String registerType, String userId) {
        for (Account a : accounts.values()) {
            if (a.externalId != null && a.externalId.equals(userId) && a.registerType.equals(registerType)) return a;
        }
        return null;
    }

    private JsonObject hostEntry(String emailOrNumber) {
        for (JsonElement e : data.getAsJsonArray("hosts")) {
            JsonObject h = e.getAsJsonObject();
            if (h.get("email").getAsString().equalsIgnoreCase(emailOrNumber)) return h;
        }
        return null;
    }

    private JsonObject userInfo(Account a, boolean withEmail) {
        JsonObject o = new JsonObject();
        o.addProperty("userCallNumber", a.userCallNumber);
        o.addProperty("userName", a.userName);
        o.addProperty("birthYear", a.birthYear);
        o.addProperty("genderCode", a.genderCode);
        o.addProperty("countryCode", a.countryCode);
        o.addProperty("languageCode", a.languageCode);
        o.addProperty("likeItCount", String.valueOf(a.likeItCount));
        o.addProperty("timezone", a.timezone);
        o.addProperty("userStatus", a.userStatus);
        o.addProperty("userType", a.host ? "HOST" : "USER");
        o.addProperty("userStatusModDateGMT", a.userStatusModDateGMT);
        o.addProperty("modDateGMT", a.modDateGMT);
        o.addProperty("appType", a.appType);
        o.addProperty("phoneCertified", a.phoneCertified);
        o.addProperty("accountPause", false);
        if (withEmail) o.addProperty("email", a.email);
        return o;
    }

    // ---- the member's own data ----

    private Response updateUser(Request rq, Account a) {
        for (String field : new String[]{"userName", "genderCode", "birthYear", "languageCode"}) {
            String v = rq.param(field);
            if (v == null) continue;
            if (field.equals("userName")) a.userName = v;
            if (field.equals("genderCode")) a.genderCode = v;
            if (field.equals("birthYear")) a.birthYear = v;
            if (field.equals("languageCode")) a.languageCode = v;
        }
        profileChanged(a);
        return json(userInfo(a, false));
    }

    /** My info changed: my MY_INFO date and FRIEND_INFO of everyone who lists me. */
    private void profileChanged(Account a) {
        a.modDateGMT = gmt(System.currentTimeMillis());
        touch(a, "MY_INFO");
        for (Account other : holdersOf(a)) {
            touch(other, "FRIEND_INFO");
        }
    }

    private List<Account> holdersOf(Account a) {
        List<Account> out = new ArrayList<>();
        for (Account other : accounts.values()) {
            if (other.friends.containsKey(a.userCallNumber)) out.add(other);
        }
        return out;
    }

    private Response dataSync(Account a) {
        JsonObject o = new JsonObject();
        for (String category : GLOBAL_CATEGORIES) {
            o.addProperty(category, dataDate);
        }
        for (Map.Entry<String, String> e : a.syncDates.entrySet()) {
            o.addProperty(e.getKey(), e.getValue());
        }
        return json(o);
    }

    private Response uploadProfile(Request rq, Account a) {
        Part image = rq.files.get("profileImage");
        if (image == null || image.data.length == 0) return error(400, "profileImage_required");
        a.profileImage = image.data;
        a.profileImageType = image.contentType == null ? "image/jpeg" : image.contentType;
        for (Account other : holdersOf(a)) {
            other.changedProfiles.add(a.userCallNumber);
        }
        profileChanged(a);
        return ok();
    }

    private Response profileImage(Request rq, Account a) {
        if (a.profileImage == null) return error(404, "image_not_found");
        if ("THUMBNAIL".equals(rq.param("mode"))) {
            byte[] thumb = thumbnail(a.profileImage);
            return new Response(200, thumb == a.profileImage ? a.profileImageType : "image/jpeg", thumb);
        }
        return new Response(200, a.profileImageType, a.profileImage);
    }

    /** The image scaled down to THUMBNAIL_SIZE on its long side; small or undecodable images come back as they are. */
    private static byte[] thumbnail(byte[] image) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(image));
            if (src == null || Math.max(src.getWidth(), src.getHeight()) <= THUMBNAIL_SIZE) return image;
            double f = THUMBNAIL_SIZE / (double) Math.max(src.getWidth(), src.getHeight());
            BufferedImage dst = new BufferedImage(Math.max(1, (int) Math.round(src.getWidth() * f)),
                    Math.max(1, (int) Math.round(src.getHeight() * f)), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.drawImage(src, 0, 0, dst.getWidth(), dst.getHeight(), null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(dst, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            return image;
        }
    }

    private Response saveDevice(Request rq, Account a) {
        a.device = deviceOf(rq);
        return ok();
    }

    private static Map<String, String> deviceOf(Request rq) {
        Map<String, String> device = new LinkedHashMap<>();
        for (String field : new String[]{"osType", "osVersion", "deviceModel", "deviceToken", "deviceImei", "appVersion"}) {
            if (rq.param(field) != null) device.put(field, rq.param(field));
        }
        return device;
    }

    // ---- tokens ----

    private Response tokenInfo() {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("tokenInfo")) {
            JsonObject o = new JsonObject();
            o.add("tokenId", e.getAsJsonObject().get("tokenId"));
            o.add("tokenUseValue", e.getAsJsonObject().get("tokenUseValue"));
            out.add(o);
        }
        return json(out);
    }

    private JsonObject price(String tokenId) {
        for (JsonElement e : data.getAsJsonArray("tokenInfo")) {
            if (e.getAsJsonObject().get("tokenId").getAsString().equals(tokenId)) return e.getAsJsonObject();
        }
        return null;
    }

    private Response balances(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("tokenBalances", a.tokenBalances);
        o.addProperty("heartBalances", a.heartBalances);
        return json(o);
    }

    /**
     * Pays for every whereUseCode in one go: a paid feature that is still valid (validMinutes in the data
     * file) costs nothing again; if the balance can't pay the rest, nothing is spent and the answer is 402.
     */
    private Response spend(Request rq, Account a) {
        List<String> codes = rq.params("whereUseCode");
        if (codes.isEmpty()) return error(400, "whereUseCode_required");
        long now = System.currentTimeMillis();
        String nowGmt = gmt(now);
        int need = 0;
        Set<String> paid = new HashSet<>();
        for (String code : codes) {
            JsonObject p = price(code);
            if (p == null) return error(400, "unknown_whereUseCode");
            boolean timed = p.has("validMinutes") && p.get("validMinutes").getAsInt() > 0;
            if (!stillValid(a, code, nowGmt) && (!timed || paid.add(code))) need += p.get("tokenUseValue").getAsInt();
        }
        if (need > a.tokenBalances) {
            JsonObject o = new JsonObject();
            o.addProperty("error", "not_enough_tokens");
            o.addProperty("tokenBalances", a.tokenBalances);
            return json(402, o);
        }
        JsonArray out = new JsonArray();
        for (String code : codes) {
            JsonObject p = price(code);
            boolean already = stillValid(a, code, nowGmt);
            int cost = already ? 0 : p.get("tokenUseValue").getAsInt();
            if (!already) {
                int minutes = p.has("validMinutes") ? p.get("validMinutes").getAsInt() : 0;
                a.tokenBalances -= cost;
                a.lastUse.put(code, new String[]{nowGmt, minutes > 0 ? gmt(now + minutes * 60000L) : ""});
            }
            JsonObject o = new JsonObject();
            o.addProperty("whereUseCode", code);
            o.addProperty("tokenUseValue", cost);
            o.addProperty("tokenBalances", a.tokenBalances);
            o.addProperty("heartBalances", a.heartBalances);
            o.addProperty("result", already ? "PAYMENT_ALREADY" : "SUCCESS");
            o.addProperty("useDateGMT", a.lastUse.get(code)[0]);
            o.addProperty("expiryDateGMT", a.lastUse.get(code)[1]);
            out.add(o);
        }
        return json(out);
    }

    private static boolean stillValid(Account a, String code, String nowGmt) {
        String[] last = a.lastUse.get(code);
        return last != null && !last[1].isEmpty() && last[1].compareTo(nowGmt) > 0;
    }

    private Response lastUse(Account a, String tokenId) {
        String[] last = a.lastUse.get(tokenId);
        if (last == null) return error(404, "history_not_found");
        JsonObject o = new JsonObject();
        o.addProperty("whereUseCode", tokenId);
        o.addProperty("useDateGMT", last[0]);
        o.addProperty("expiryDateGMT", last[1]);
        return json(o);
    }

    // ---- friends, likes, reports ----

    private JsonObject friendJson(String number, Friend f, boolean withUser) {
        JsonObject o = new JsonObject();
        o.addProperty("friendUserCallNumber", number);
        o.addProperty("friendStatusCode", f.statusCode);
        o.addProperty("friendRequestStatusCode", f.requestStatusCode);
        o.addProperty("alarm", f.alarm);
        o.addProperty("modDateGMT", f.modDateGMT);
        if (withUser) o.add("user", userInfo(accounts.get(number), false));
        return o;
    }

    private Response friendList(Request rq, Account a) {
        JsonArray out = new JsonArray();
        for (Map.Entry<String, Friend> e : a.friends.entrySet()) {
            out.add(friendJson(e.getKey(), e.getValue(), "true".equals(rq.param("inUserInfo"))));
        }
        return json(out);
    }

    /** Sets the relation on both rows (creating them) and moves both FRIEND dates. */
    private Friend relate(Account a, Account t, String mine, String theirs) {
        String now = gmt(System.currentTimeMillis());
        Friend f = a.friends.computeIfAbsent(t.userCallNumber, k -> new Friend());
        f.requestStatusCode = mine;
        f.modDateGMT = now;
        Friend g = t.friends.computeIfAbsent(a.userCallNumber, k -> new Friend());
        g.requestStatusCode = theirs;
        g.modDateGMT = now;
        touch(a, "FRIEND");
        touch(t, "FRIEND");
        return f;
    }

    /** A request to someone who already asked me (or a forced one after a reinstall) accepts at once. */
    private Response friendRequest(Request rq, Account a, Account t) {
        if (a == t) return error(400, "self_request");
        Friend theirs = t.friends.get(a.userCallNumber);
        boolean accept = "FORCE_ACCEPT".equals(rq.param("regType")) || (theirs != null && "REQ".equals(theirs.requestStatusCode));
        Friend f = accept ? relate(a, t, "ACCEPT", "RES_ACCEPT") : relate(a, t, "REQ", "RECV");
        return json(friendJson(t.userCallNumber, f, false));
    }

    private Response friendResponse(Request rq, Account a, Account t) {
        String code = rq.param("friendRequestStatusCode");
        if (!"ACCEPT".equals(code) && !"IGNORE".equals(code)) return error(400, "invalid_friendRequestStatusCode");
        Friend f = relate(a, t, code, "RES_" + code);
        return json(friendJson(t.userCallNumber, f, false));
    }

    private Response friendStatus(Request rq, Account a, Account t) {
        Friend f = a.friends.get(t.userCallNumber);
        if (f == null) return error(404, "friend_not_found");
        String code = rq.param("friendStatusCode");
        if (!FRIEND_STATUSES.contains(code)) return error(400, "invalid_friendStatusCode");
        boolean cutoutChanged = "CUTOUT".equals(code) != "CUTOUT".equals(f.statusCode);
        f.statusCode = code;
        f.modDateGMT = gmt(System.currentTimeMillis());
        touch(a, "FRIEND");
        if (cutoutChanged) touch(t, "BE_CUTOUT");
        return json(friendJson(t.userCallNumber, f, false));
    }

    private Response friendAlarm(Request rq, Account a, Account t) {
        Friend f = a.friends.get(t.userCallNumber);
        if (f == null) return error(404, "friend_not_found");
        String alarm = rq.param("alarm");
        if (!"true".equals(alarm) && !"false".equals(alarm)) return error(400, "invalid_alarm");
        f.alarm = alarm;
        touch(a, "FRIEND");
        return ok();
    }

    private Response beCutout(Account a) {
        JsonArray out = new JsonArray();
        for (Account other : holdersOf(a)) {
            if ("CUTOUT".equals(other.friends.get(a.userCallNumber).statusCode)) {
                JsonObject o = new JsonObject();
                o.addProperty("userCallNumber", other.userCallNumber);
                out.add(o);
            }
        }
        return json(out);
    }

    private Response friendsInfo(Account a) {
        JsonArray out = new JsonArray();
        for (String number : a.friends.keySet()) {
            out.add(userInfo(accounts.get(number), false));
        }
        return json(out);
    }

    private Response likeIt(Account a, Account t) {
        t.likeItCount++;
        a.likesSent.merge(t.userCallNumber, 1, Integer::sum);
        profileChanged(t);
        touch(a, "FRIEND_LIKE_IT");
        JsonObject o = new JsonObject();
        o.addProperty("userCallNumber", t.userCallNumber);
        o.addProperty("likeItCount", t.likeItCount);
        return json(o);
    }

    /** For each of my friends, how many likes I gave them. */
    private Response friendLikeCounts(Account a) {
        JsonArray out = new JsonArray();
        for (String number : a.friends.keySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("userCallNumber", number);
            o.addProperty("likeItCount", a.likesSent.getOrDefault(number, 0));
            out.add(o);
        }
        return json(out);
    }

    private Response report(Request rq, Account a, Account t) {
        if (isEmpty(rq.param("reportCode"))) return error(400, "reportCode_required");
        Report r = new Report();
        r.from = a.userCallNumber;
        r.target = t.userCallNumber;
        r.reportCode = rq.param("reportCode");
        r.date = gmt(System.currentTimeMillis());
        Part image = rq.files.get("captureImage");
        r.imageBytes = image == null ? 0 : image.data.length;
        reports.add(r);
        return ok();
    }

    // ---- staff data ----

    /**
     * What the staff do to an account: set its status (userStatus, when given: SUSPEND stops it) and tell the
     * app over the chat server with the system message SUSPEND and the text msg; an account left in use
     * takes it as a warning.
     */
    private Response staffStatus(Request rq, Account a) {
        if (a == null) return error(404, "user_not_found");
        if (rq.param("userStatus") != null) {
            a.userStatus = rq.param("userStatus");
            a.userStatusModDateGMT = gmt(System.currentTimeMillis());
            profileChanged(a);
        }
        JsonObject body = new JsonObject();
        body.addProperty("sub_type", 1);   // SystemMessageType.SYSTEM_TYPE_SUSPEND
        body.addProperty("msg", rq.param("msg") == null ? "" : rq.param("msg"));
        JsonObject message = new JsonObject();
        message.addProperty("msg_type", 0);   // MessageType.MESSAGE_TYPE_SYSTEM
        message.add("msg_body", body);
        try {
            chat.sendAsStaff(a.userCallNumber, message.toString());
        } catch (IOException e) {
            return error(502, "chat_server_unreachable");
        }
        return ok();
    }

    private Response prohibited() {
        List<String> words = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("prohibitedWords")) {
            words.add(e.getAsString());
        }
        JsonObject o = new JsonObject();
        o.addProperty("words", String.join(",", words));
        return json(o);
    }

    private JsonObject notice(Request rq) {
        String locale = rq.param("localeCode");
        JsonObject fallback = null;
        for (JsonElement e : data.getAsJsonArray("notices")) {
            JsonObject n = e.getAsJsonObject();
            String code = n.get("localeCode").getAsString();
            if (code.equals(locale)) return n;
            if (code.equals("default")) fallback = n;
        }
        return fallback;
    }

    private Response noticeExist(Request rq) {
        JsonObject o = new JsonObject();
        o.addProperty("isExist", notice(rq) != null);
        return json(o);
    }

    private Response noticeHtml(Request rq) {
        JsonObject n = notice(rq);
        if (n == null) return error(404, "notice_not_found");
        return new Response(200, "text/html;charset=UTF-8", n.get("html").getAsString().getBytes(StandardCharsets.UTF_8));
    }

    private Response countryFilter(Request rq) {
        String locale = rq.param("localeCode");
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("regions")) {
            JsonObject r = e.getAsJsonObject();
            JsonObject names = r.getAsJsonObject("names");
            JsonObject region = new JsonObject();
            region.add("regionId", r.get("regionId"));
            region.add("regionName", names.has(String.valueOf(locale)) ? names.get(locale) : names.get("en"));
            JsonObject o = new JsonObject();
            o.add("filterId", r.get("filterId"));
            o.add("region", region);
            out.add(o);
        }
        return json(out);
    }

    private static JsonElement byCountry(JsonObject map, String countryCode) {
        return map.has(String.valueOf(countryCode)) ? map.get(countryCode) : map.get("*");
    }

    private Response countryFilterCharge(Request rq) {
        JsonObject o = new JsonObject();
        o.add("countryFilterCharge", byCountry(data.getAsJsonObject("countryFilterCharge"), rq.param("countryCode")));
        return json(o);
    }

    private Response recommendVideoSetting(Request rq) {
        JsonObject rv = data.getAsJsonObject("recommendVideo");
        String country = rq.param("countryCode");
        JsonObject countrySetting = byCountry(rv.getAsJsonObject("countries"), country).getAsJsonObject().deepCopy();
        countrySetting.addProperty("countryCode", country);
        JsonObject o = new JsonObject();
        o.add("use", rv.get("use"));
        o.add("basicSetting", rv.get("basicSetting"));
        o.add("countrySetting", countrySetting);
        return json(o);
    }

    private Response appUseHistory(Request rq) {
        JsonObject o = new JsonObject();
        if ("1".equals(rq.param("useType"))) {
            String uuid = UUID.randomUUID().toString();
            appUses.put(uuid, new String[]{rq.param("userCallNumber"), gmt(System.currentTimeMillis()), null});
            o.addProperty("uuid", uuid);
        } else if (rq.param("uuid") != null && appUses.containsKey(rq.param("uuid"))) {
            appUses.get(rq.param("uuid"))[2] = gmt(System.currentTimeMillis());
        }
        boolean update = compareVersions(data.get("lowestAppVersion").getAsString(), String.valueOf(rq.param("appVersion"))) > 0;
        o.addProperty("appUseStatus", update ? "UPDATE" : "USE");
        return json(o);
    }

    private JsonObject item(String type, String itemId) {
        JsonArray list = data.getAsJsonObject("items").getAsJsonArray(type);
        if (list == null) return null;
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("itemId").getAsString().equals(itemId)) return e.getAsJsonObject();
        }
        return null;
    }

    private Response itemList(String type) {
        JsonArray out = new JsonArray();
        JsonArray list = data.getAsJsonObject("items").getAsJsonArray(type);
        if (list != null) {
            for (JsonElement e : list) {
                JsonObject o = new JsonObject();
                o.add("itemId", e.getAsJsonObject().get("itemId"));
                o.add("title", e.getAsJsonObject().get("title"));
                out.add(o);
            }
        }
        return json(out);
    }

    private Response itemImage(String type, String itemId) {
        JsonObject item = item(type, itemId);
        if (item == null) return error(404, "item_not_found");
        Response rs = new Response(200, "image/webp", Base64.getDecoder().decode(item.get("image").getAsString()));
        rs.headers.put("Content-Disposition", "attachment; filename=\"" + itemId + ".webp\"");
        return rs;
    }

    private JsonObject hostOf(String callNumber) {
        Account a = accounts.get(callNumber);
        return a == null || !a.host ? null : hostEntry(a.email);
    }

    private Response hostSetting(String callNumber) {
        JsonObject h = hostOf(callNumber);
        if (h == null) return error(404, "host_not_found");
        JsonObject o = new JsonObject();
        o.add("checkCycle", h.get("checkCycle"));
        o.add("checkTime", h.get("checkTime"));
        return json(o);
    }

    private Response hostInfo(String callNumber) {
        JsonObject h = hostOf(callNumber);
        if (h == null) return error(404, "host_not_found");
        JsonObject o = new JsonObject();
        o.addProperty("userCallNumber", callNumber);
        o.add("payDirectCallTokenId", h.get("payDirectCallTokenId"));
        return json(o);
    }

    /** The host's income page: what this replacement keeps of a host (no call earnings are kept), as HTML. */
    private Response hostIncome(String callNumber) {
        Account a = accounts.get(callNumber);
        if (a == null || !a.host) return error(404, "host_not_found");
        String html = "<html><body><h1>Income of " + a.userCallNumber + "</h1><p>Likes: " + a.likeItCount
                + "</p><p>Videos: " + a.videos.size() + "</p></body></html>";
        return new Response(200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- recommended videos (the VF server) ----

    private Response recommendVideo(Request rq, String m, String[] s) {
        if (is(s, "api", "recommendVideo", "infos") && m.equals("GET")) return videoInfos(rq);
        Account a = s.length > 2 ? accounts.get(s[2]) : null;
        if (a == null) return error(404, "user_not_found");
        if (s.length == 3 && m.equals("POST")) return uploadVideo(rq, a);
        if (is(s, "api", "recommendVideo", "*", "myInfo") && m.equals("GET")) return videoMyInfo(a);
        Video v = null;
        for (Video candidate : a.videos) {
            if (s.length > 3 && String.valueOf(candidate.videoNumber).equals(s[3])) v = candidate;
        }
        if (v == null) return error(404, "video_not_found");
        if (is(s, "api", "recommendVideo", "*", "*", "download") && m.equals("GET")) return new Response(200, v.contentType, v.data);
        if (s.length == 4 && m.equals("DELETE")) {
            a.videos.remove(v);
            return ok();
        }
        return error(404, "not_found");
    }

    /** The hosts whose videos are to be seen, for the signaling server's recommended-video answer. */
    synchronized List<String> hostsWithVideos() {
        List<String> out = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (a.host && !a.videos.isEmpty()) out.add(a.userCallNumber);
        }
        return out;
    }

    private Response uploadVideo(Request rq, Account a) {
        Part file = rq.files.get("videoFile");
        if (file == null || file.data.length == 0) return error(400, "videoFile_required");
        if (a.videos.size() >= data.getAsJsonObject("recommendVideo").get("maxCount").getAsInt()) {
            return error(400, "over_recommendVideo_maxCount");
        }
        Video v = new Video();
        v.videoNumber = a.videos.isEmpty() ? 1 : a.videos.get(a.videos.size() - 1).videoNumber + 1;
        v.regDate = gmt(System.currentTimeMillis());
        v.contentType = file.contentType == null ? "video/mp4" : file.contentType;
        v.data = file.data;
        a.videos.add(v);
        return json(videoJson(v));
    }

    private static JsonObject videoJson(Video v) {
        JsonObject o = new JsonObject();
        o.addProperty("videoNumber", v.videoNumber);
        o.addProperty("regDate", v.regDate);
        return o;
    }

    private Response videoInfos(Request rq) {
        JsonArray out = new JsonArray();
        String numbers = rq.param("userCallNumber");
        for (String number : numbers == null ? new String[0] : numbers.split(",")) {
            Account a = accounts.get(number.trim());
            if (a == null) continue;
            JsonObject host = hostOf(a.userCallNumber);
            for (Video v : a.videos) {
                JsonObject h = new JsonObject();
                if (host != null) h.add("payDirectCallTokenId", host.get("payDirectCallTokenId"));
                JsonObject u = new JsonObject();
                u.addProperty("likeItCount", a.likeItCount);
                u.addProperty("userCallNumber", a.userCallNumber);
                u.addProperty("userName", a.userName);
                u.addProperty("countryCode", a.countryCode);
                u.addProperty("languageCode", a.languageCode);
                JsonObject o = new JsonObject();
                o.add("host", h);
                o.add("user", u);
                o.add("video", videoJson(v));
                out.add(o);
            }
        }
        return json(out);
    }

    private Response videoMyInfo(Account a) {
        JsonArray list = new JsonArray();
        for (Video v : a.videos) {
            list.add(videoJson(v));
        }
        JsonObject o = new JsonObject();
        o.addProperty("visible", a.host);
        o.addProperty("existFile", !a.videos.isEmpty());
        o.add("fileList", list);
        return json(o);
    }

    // ---- file server ----

    private Response fileUpload(Request rq) {
        Part part = rq.files.get("file");
        if (part == null) return error(400, "file_required");
        StoredFile f = new StoredFile();
        f.name = part.fileName;
        f.contentType = part.contentType == null ? "application/octet-stream" : part.contentType;
        f.data = part.data;
        String uuid = UUID.randomUUID().toString();
        files.put(uuid, f);
        JsonObject o = new JsonObject();
        o.addProperty("fileUUID", uuid);
        return json(o);
    }

    private Response fileDownload(String uuid) {
        StoredFile f = uuid == null ? null : files.get(uuid);
        if (f == null) return error(404, "file_not_found");
        Response rs = new Response(200, f.contentType, f.data);
        rs.headers.put("Content-Disposition", "attachment; filename=\"" + f.name + "\"");
        return rs;
    }

    // ---- outside services: plain stand-ins ----

    /** Translation stand-in: no translator here, so every text comes back as it went, marked with the target language. */
    private Response translate(Request rq) {
        JsonArray translations = new JsonArray();
        // A request with no target parameter still gets each text back, prefixed with "[null] ",
        // where the Translation API answers 400 because target is required; no
        // detectedSourceLanguage is returned either, which the API adds when no source is given.
        for (String q : rq.params("q")) {
            JsonObject t = new JsonObject();
            t.addProperty("translatedText", "[" + rq.param("target") + "] " + q);
            translations.add(t);
        }
        JsonObject d = new JsonObject();
        d.add("translations", translations);
        JsonObject o = new JsonObject();
        o.add("data", d);
        return json(o);
    }

    /**
     * Image-check stand-in: every image passes the check that is asked for. Safe search judges it
     * safe on all five counts; face detection finds one face.
     */
    private Response annotate(Request rq) {
        // Only each request's features list is read: the image's content or source is never
        // decoded or fetched, so an empty or broken image still gets annotations here, where
        // Vision reports an error for it.
        JsonArray requests = JsonParser.parseString(new String(rq.body, StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("requests");
        JsonArray responses = new JsonArray();
        for (JsonElement request : requests) {
            JsonObject r = new JsonObject();
            // A feature type other than these two gets nothing in its response entry, where Vision
            // answers every requested feature type.
            for (JsonElement feature : request.getAsJsonObject().getAsJsonArray("features")) {
                String type = feature.getAsJsonObject().get("type").getAsString();
                if (type.equals("SAFE_SEARCH_DETECTION")) {
                    JsonObject safe = new JsonObject();
                    for (String kind : new String[]{"adult", "spoof", "medical", "violence", "racy"}) {
                        safe.addProperty(kind, "VERY_UNLIKELY");
                    }
                    r.add("safeSearchAnnotation", safe);
                } else if (type.equals("FACE_DETECTION")) {
                    JsonObject face = new JsonObject();
                    // The face carries only detectionConfidence, where a Vision face annotation
                    // also has its bounding polygons, landmarks and likelihood ratings.
                    face.addProperty("detectionConfidence", 1.0);
                    JsonArray faces = new JsonArray();
                    faces.add(face);
                    r.add("faceAnnotations", faces);
                }
            }
            responses.add(r);
        }
        JsonObject o = new JsonObject();
        o.add("responses", responses);
        return json(o);
    }

    // ---- the ad service's configuration: a plain stand-in ----

    /**
     * The two configuration pages SplashActivity reads, in the shape it parses: no other apps to list, and one
     * set of ad ids, which the AdMost and Unity stand-ins take (their init completes) and show no ad for.
     */
    private Response adConfig(String page) {
        JsonArray list = new JsonArray();
        if (page.equals("key_Application.php")) {
            JsonObject ids = new JsonObject();
            ids.addProperty("App_Name", "Video Call Live Chat");
            for (String key : new String[]{"FB_app_id", "FB_interstial", "FB_native", "FB_native_banner", "FB_banner",
                    "FB_custome_native", "Admob_app_id", "Admob_native", "Admob_intertial", "Admob_Banner", "Startapp_id",
                    "Admob_Rewarded", "Admob_App_Id", "Predchamp_Id", "Qureca_Id", "Admob_App_Open"}) {
                ids.addProperty(key, "stand-in-" + key);
            }
            ids.addProperty("add_status", "0");
            list.add(ids);
        } else if (!page.equals("Our_Application.php")) {
            return error(404, "not_found");
        }
        JsonObject o = new JsonObject();
        o.add("response", list);
        return json(o);
    }

    // ---- helpers ----

    /** A date string that differs from every earlier one, so a dataSync entry always shows a change. */
    private String stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(lastStamp));
    }

    private void touch(Account a, String category) {
        a.syncDates.put(category, stamp());
    }

    private static String gmt(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    // ---- phone certification (SMS stand-in), the store's version ----

    private final Map<String, String[]> smsCodes = new HashMap<>();   // number -> {code, expiry millis}
    private final Map<String, long[]> smsSends = new HashMap<>();     // number -> {day's first send millis, sends}

    /**
     * certifyPhone/authNum/send and .../verity. The SMS gateway is a plain stand-in: the code goes to this log instead
     * of the phone. data.json's certifyPhone gives how long a code holds and how many a number gets a day.
     */
    private Response certifyPhone(Request rq, String step) {
        JsonObject setting = data.getAsJsonObject("certifyPhone");
        String phone = rq.param("phone");
        if (phone == null || !phone.matches("01\\d{8,9}")) return error(400, "invalid_phone");
        long now = System.currentTimeMillis();
        if (step.equals("send")) {
            long[] sends = smsSends.get(phone);
            if (sends == null || now - sends[0] > 24 * 3600 * 1000L) smsSends.put(phone, sends = new long[]{now, 0});
            if (sends[1] >= setting.get("sendsPerDay").getAsInt()) return error(429, "exceeded_send_limit");
            sends[1]++;
            String code = String.format("%06d", new java.util.Random().nextInt(1000000));
            smsCodes.put(phone, new String[]{code, String.valueOf(now + setting.get("codeValidSeconds").getAsLong() * 1000)});
            System.out.println("SMS to " + phone + ": " + code);
            return ok();
        }
        if (!step.equals("verity")) return error(404, "not_found");
        String[] sent = smsCodes.get(phone);
        if (sent == null || !sent[0].equals(rq.param("authNum"))) return error(400, "not_match_authNum");
        if (now > Long.parseLong(sent[1])) return error(400, "expired_authNum");
        Account a = accounts.get(rq.param("userCallNumber"));
        if (a == null) return error(404, "user_not_found");
        smsCodes.remove(phone);
        a.phoneCertified = true;
        return ok();
    }

    /** The code last texted to that number (what its owner reads on the phone), or null. */
    public synchronized String smsCode(String phone) {
        return smsCodes.containsKey(phone) ? smsCodes.get(phone)[0] : null;
    }

    /** The store's page for the app as MarketVersionChecker reads it, with data.json's storeVersion. */
    private Response storeDetails() {
        String html = "<html><body><div itemprop=\"softwareVersion\"> " + data.get("storeVersion").getAsString() + " </div></body></html>";
        return new Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Compares dotted versions by the number at the start of each part ("2.3.4aA" is 2.3.4). */
    static int compareVersions(String x, String y) {
        String[] a = x.split("\\."), b = y.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int d = Integer.compare(leadingNumber(a, i), leadingNumber(b, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int leadingNumber(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("^(\\d*).*", "$1") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static boolean is(String[] s, String... pattern) {
        if (s.length != pattern.length) return false;
        for (int i = 0; i < s.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(s[i])) return false;
        }
        return true;
    }

    private static boolean isEmpty(String v) {
        return v == null || v.isEmpty();
    }

    private Response json(JsonElement e) {
        return json(200, e);
    }

    private Response json(int status, JsonElement e) {
        return Response.json(status, gson.toJson(e));
    }

    private Response ok() {
        return json(new JsonObject());
    }

    private Response error(int status, String error) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        return json(status, o);
    }
}
