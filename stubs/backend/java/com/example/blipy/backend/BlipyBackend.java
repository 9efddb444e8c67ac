/*
 * Stands in for the app's real HTTP backend, which cannot be reached. It is a MockWebServer on
 * 127.0.0.1 with in-memory state (users, SMS codes, tokens, posts, notifications, uploaded images),
 * used by the tests and the local start. It is not shipped in the app.
 */
package com.example.blipy.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

public class BlipyBackend {
    /** Answer of Users/GetCountryCode. */
    public String countryCode = "+82";
    /** A request with a token older than this is refused (401) with a RenewedToken to repeat it with. */
    public long tokenMaxAgeMillis = 3600000;
    /** While true every call answers HTTP 500, as a backend in trouble does. */
    public boolean down;
    /** While true every call is cut off unanswered, as when the connection fails. */
    public boolean unreachable;

    /** One SMS the backend "sent". */
    public static class Sms {
        public final String phone;
        public final String text;

        Sms(String phone, String text) {
            this.phone = phone;
            this.text = text;
        }

        /** The 4-digit code in the text, or null. */
        public String code() {
            Matcher m = Pattern.compile("\\b\\d{4}\\b").matcher(text);
            return m.find() ? m.group() : null;
        }

        @Override
        public String toString() {
            return "SMS to " + phone + ": " + text;
        }
    }

    public static class User {
        public int id;
        public String phone, password, language = "", deviceToken;
        public boolean notificationOn = true, urgent = true, events = true, notice = true;
        public Set<Integer> favorites = new LinkedHashSet<>();
        public byte[] avatar;
        int newestPostSent, newestNotificationSent;
    }

    private static class Item {
        int id, postId;
        String title, contentHtml, category;
        Instant date;
        boolean logo;
    }

    private static class Token {
        final String value;
        final int userId;
        long issued = System.currentTimeMillis();
        String renewedTo;

        Token(String value, int userId) {
            this.value = value;
            this.userId = userId;
        }
    }

    /** A pending SMS code: kind is register, forgot, phone or password. */
    private static class Validation {
        int id, userId;
        String kind, phone, code, newPassword;
        boolean validated;
    }

    private static class Err extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Err(String message) {
            super(message);
        }
    }

    private static final String API = "/api/v1/";
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList(
            "POST Users/Login", "POST Users/Register", "POST Users/SendCode", "POST Users/ValidateCode",
            "POST Users/ForgetPassword", "POST Users/ValidateForgetPassword", "POST Users/ResendCode",
            "GET Users/GetCountryCode", "POST Settings/GetLanguageTexts"));
    private static final Set<String> AUTHORIZED = new HashSet<>(Arrays.asList(
            "GET Users/Logout", "POST Users/Device/Update", "POST Galleries/User/Image",
            "POST Settings/UpdateLanguage", "POST Settings/UpdateNotification", "GET Settings/GetNotifications",
            "POST Settings/ChangePhone", "POST Settings/ChangePassword", "POST Settings/ValidateChange",
            "POST Posts/Search", "POST Posts/Favorite/Update", "GET Posts/{id}", "GET Posts/New/Count",
            "POST Notifications/Search", "GET Notifications/New/Count"));
    private static final String WRONG_CODE = "The verification code is not correct";
    private static final String NO_VALIDATION = "The verification has expired, please ask for a new code";
    private static final String PHONE_TAKEN = "This phone number is already registered";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<Integer, Validation> validations = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<Item> posts = new ArrayList<>();          // newest first
    private final List<Item> notifications = new ArrayList<>();  // newest first
    private final List<Sms> outbox = new ArrayList<>();
    private final List<RecordedRequest> requests = new ArrayList<>();
    private final Map<String, String> textsEng, textsKo;
    private int nextUserId = 1, nextValidationId = 101, nextFile = 1;
    private MockWebServer server;
    private String baseUrl = "";

    /** Loads backend-seed.json, texts_eng.json and texts_ko.json from the classpath root. */
    public BlipyBackend() {
        java.lang.reflect.Type type = new TypeToken<LinkedHashMap<String, String>>() { }.getType();
        textsEng = gson.fromJson(resource("texts_eng.json"), type);
        textsKo = gson.fromJson(resource("texts_ko.json"), type);
        reset();
    }

    /** Back to the seeded posts and notifications with no users, codes, tokens or files, and the default settings. */
    public synchronized void reset() {
        users.clear();
        tokens.clear();
        validations.clear();
        files.clear();
        posts.clear();
        notifications.clear();
        outbox.clear();
        requests.clear();
        nextUserId = 1;
        nextValidationId = 101;
        nextFile = 1;
        countryCode = "+82";
        tokenMaxAgeMillis = 3600000;
        down = false;
        unreachable = false;
        JsonObject seed = JsonParser.parseString(resource("backend-seed.json")).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("posts")) posts.add(item(e.getAsJsonObject()));
        for (JsonElement e : seed.getAsJsonArray("notifications")) notifications.add(item(e.getAsJsonObject()));
        posts.sort((a, b) -> b.id - a.id);
        notifications.sort((a, b) -> b.id - a.id);
    }

    private static String resource(String name) {
        try (InputStream in = BlipyBackend.class.getResourceAsStream("/" + name)) {
            if (in == null) throw new IllegalStateException(name + " is not on the classpath");
            Reader r = new InputStreamReader(in, StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[8192];
            for (int n; (n = r.read(buf)) > 0; ) sb.append(buf, 0, n);
            return sb.toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Item item(JsonObject o) {
        Item it = new Item();
        it.id = o.get("id").getAsInt();
        it.title = o.get("title").getAsString();
        it.contentHtml = o.get("contentHtml").getAsString();
        it.category = o.get("category").getAsString();
        it.date = Instant.parse(o.get("date").getAsString());
        it.postId = o.has("postId") ? o.get("postId").getAsInt() : 0;
        it.logo = !o.has("logo") || o.get("logo").getAsBoolean();
        return it;
    }

    // ---- lifecycle ----

    /** Starts on 127.0.0.1 with a free port and returns "http://127.0.0.1:PORT/". */
    public String start() throws IOException {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        baseUrl = "http://127.0.0.1:" + server.getPort() + "/";
        return baseUrl;
    }

    public void shutdown() {
        try {
            if (server != null) server.shutdown();
        } catch (IOException ignored) {
            // already stopped
        }
    }

    // ---- API for tests and the start ----

    public synchronized List<Sms> outbox() {
        return new ArrayList<>(outbox);
    }

    public synchronized List<RecordedRequest> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized User user(String phone) {
        return users.get(phone);
    }

    public synchronized User addUser(String phone, String password) {
        if (users.containsKey(phone)) throw new IllegalArgumentException(PHONE_TAKEN + ": " + phone);
        User u = new User();
        u.id = nextUserId++;
        u.phone = phone;
        u.password = password;
        users.put(phone, u);
        return u;
    }

    public synchronized String tokenOf(String phone) {
        User u = users.get(phone);
        if (u == null) throw new IllegalArgumentException("No user " + phone);
        return newToken(u).value;
    }

    public synchronized boolean isTokenValid(String token) {
        return token != null && tokens.containsKey(token);
    }

    public synchronized void ageToken(String token, long millis) {
        Token t = tokens.get(token);
        if (t == null) throw new IllegalArgumentException("Unknown token");
        t.issued -= millis;
    }

    public synchronized int addPost(String title, String contentHtml, String category) {
        return add(posts, title, contentHtml, category, 0);
    }

    public synchronized int addNotification(String title, String contentHtml, String category, int postId) {
        return add(notifications, title, contentHtml, category, postId);
    }

    private int add(List<Item> list, String title, String html, String category, int postId) {
        Item it = new Item();
        it.id = list.isEmpty() ? 1 : list.get(0).id + 1;
        it.title = title;
        it.contentHtml = html;
        it.category = category;
        it.postId = postId;
        it.date = Instant.now();
        it.logo = true;
        list.add(0, it);
        return it.id;
    }

    // ---- dispatch ----

    private synchronized MockResponse handle(RecordedRequest r) {
        requests.add(r);
        if (unreachable) return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        if (down) return new MockResponse().setResponseCode(500);
        String path = r.getPath() == null ? "/" : r.getPath().replaceFirst("\\?.*", "");
        if ("GET".equals(r.getMethod()) && path.startsWith("/files/")) {
            byte[] file = files.get(path.substring("/files/".length()));
            return file == null ? new MockResponse().setResponseCode(404)
                    : new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(file));
        }
        if (!path.startsWith(API)) return new MockResponse().setResponseCode(404);
        String key = r.getMethod() + " " + path.substring(API.length()).replaceFirst("^Posts/\\d{1,9}$", "Posts/{id}");
        if (!OPEN.contains(key) && !AUTHORIZED.contains(key)) return new MockResponse().setResponseCode(404);

        String auth = r.getHeader("Authorization");
        Token token = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        User user = token == null ? null : byId(token.userId);
        if (user == null) token = null;
        if (AUTHORIZED.contains(key) && user == null) return new MockResponse().setResponseCode(401);
        if (token != null && System.currentTimeMillis() - token.issued > tokenMaxAgeMillis) {
            Token renewed = token.renewedTo == null ? null : tokens.get(token.renewedTo);
            if (renewed == null) renewed = newToken(user);
            token.renewedTo = renewed.value;
            return new MockResponse().setResponseCode(401).setHeader("RenewedToken", renewed.value);
        }

        JsonObject body = new JsonObject();
        String type = r.getHeader("Content-Type");
        if (r.getBodySize() > 0 && (type == null || !type.startsWith("multipart/"))) {
            try {
                body = JsonParser.parseString(r.getBody().clone().readUtf8()).getAsJsonObject();
            } catch (RuntimeException e) {
                return new MockResponse().setResponseCode(400);
            }
        }
        try {
            return json(map("status", "ok", "data", call(key, path, body, user, token, r)));
        } catch (Err e) {
            return json(map("status", "error", "errors", map("Error", new String[] {e.getMessage()})));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new MockResponse().setResponseCode(500);
        }
    }

    private Object call(String key, String path, JsonObject b, User u, Token t, RecordedRequest r) {
        switch (key) {
            case "POST Users/Login": {
                User x = users.get(str(b, "login"));
                if (x == null || !x.password.equals(str(b, "password")))
                    throw new Err("Wrong phone number or password");
                if (!str(b, "isoLanguageName").isEmpty()) x.language = str(b, "isoLanguageName");
                return session(x);
            }
            case "POST Users/SendCode": {
                String phone = str(b, "PhoneNumber");
                if (phone.isEmpty()) throw new Err("Please enter a phone number");
                if (users.containsKey(phone)) throw new Err(PHONE_TAKEN);
                return map("validationId", newValidation("register", phone, 0, null).id);
            }
            case "POST Users/ValidateCode":
                check(b, "register").validated = true;
                return map();
            case "POST Users/Register": {
                String phone = str(b, "PhoneNumber");
                Validation v = validations.get(num(b, "validationId"));
                if (v == null || !v.kind.equals("register") || !v.phone.equals(phone) || !v.validated)
                    throw new Err("The phone number has not been verified");
                if (users.containsKey(phone)) throw new Err(PHONE_TAKEN);
                if (str(b, "password").isEmpty()) throw new Err("Please enter a password");
                validations.remove(v.id);
                User x = addUser(phone, str(b, "password"));
                x.language = str(b, "isoLanguageName");
                return session(x);
            }
            case "POST Users/ForgetPassword": {
                User x = users.get(str(b, "phoneNumber"));
                if (x == null) throw new Err("There is no account with this phone number");
                if (str(b, "newPassword").isEmpty()) throw new Err("Please enter a password");
                return map("validationId", newValidation("forgot", x.phone, x.id, str(b, "newPassword")).id);
            }
            case "POST Users/ValidateForgetPassword": {
                Validation v = check(b, "forgot");
                User x = byId(v.userId);
                if (x == null) throw new Err(NO_VALIDATION);
                x.password = v.newPassword;
                validations.remove(v.id);
                return session(x);
            }
            case "POST Users/ResendCode": {
                Validation v = validations.get(num(b, "validationId"));
                if (v == null) throw new Err(NO_VALIDATION);
                sms(v.phone, v.code);
                return map();
            }
            case "GET Users/Logout":
                tokens.remove(t.value);
                return map();
            case "POST Users/Device/Update":
                u.deviceToken = str(b, "fireBaseToken");
                return map();
            case "GET Users/GetCountryCode":
                return map("country_calling_code", countryCode);
            case "POST Galleries/User/Image": {
                byte[] image = imagePart(r);
                if (image == null || image.length == 0) throw new Err("No image was sent");
                String name = "avatar-" + u.id + "-" + nextFile++ + ".png";
                u.avatar = image;
                files.put(name, image);
                return map("fileUrl", baseUrl + "files/" + name);
            }
            case "POST Settings/GetLanguageTexts":
                return new LinkedHashMap<>("ko".equals(str(b, "isoLanguageName")) ? textsKo : textsEng);
            case "POST Settings/UpdateLanguage":
                u.language = str(b, "isoLanguageName");
                return map();
            case "POST Settings/UpdateNotification":
                u.notificationOn = bool(b, "isNotificationOn");
                u.urgent = bool(b, "urgent");
                u.events = bool(b, "events");
                u.notice = bool(b, "notice");
                return settings(u);
            case "GET Settings/GetNotifications":
                return settings(u);
            case "POST Settings/ChangePhone": {
                String phone = str(b, "newPhoneNumber");
                if (!u.password.equals(str(b, "password"))) throw new Err("The password is not correct");
                if (phone.isEmpty()) throw new Err("Please enter a phone number");
                if (users.containsKey(phone)) throw new Err(PHONE_TAKEN);
                return map("validationId", newValidation("phone", phone, u.id, null).id);
            }
            case "POST Settings/ChangePassword": {
                if (!u.password.equals(str(b, "oldPassword"))) throw new Err("The current password is not correct");
                if (str(b, "newPassword").isEmpty()) throw new Err("Please enter a password");
                return map("validationId", newValidation("password", u.phone, u.id, str(b, "newPassword")).id);
            }
            case "POST Settings/ValidateChange": {
                Validation v = check(b, "phone", "password");
                if (v.userId != u.id) throw new Err(NO_VALIDATION);
                if (v.kind.equals("phone")) {
                    if (users.containsKey(v.phone)) throw new Err(PHONE_TAKEN);
                    users.remove(u.phone);
                    u.phone = v.phone;
                    users.put(u.phone, u);
                } else {
                    u.password = v.newPassword;
                }
                validations.remove(v.id);
                return session(u);
            }
            case "POST Posts/Search": {
                List<Item> list = new ArrayList<>();
                for (Item p : posts) if (!bool(b, "favorite") || u.favorites.contains(p.id)) list.add(p);
                List<Map<String, Object>> items = new ArrayList<>();
                for (Item p : page(list, num(b, "skip"), num(b, "take"))) {
                    items.add(post(p, u, num(b, "timezoneOffsetInMinutes")));
                    u.newestPostSent = Math.max(u.newestPostSent, p.id);
                }
                return map("items", items);
            }
            case "POST Posts/Favorite/Update": {
                int id = num(b, "postId");
                if (find(posts, id) == null) throw new Err("The post was not found");
                if (bool(b, "favorite")) u.favorites.add(id); else u.favorites.remove(id);
                return map();
            }
            case "GET Posts/{id}": {
                Item p = find(posts, Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)));
                if (p == null) throw new Err("The post was not found");
                return post(p, u, headerInt(r, "TZM"));
            }
            case "GET Posts/New/Count":
                return newer(posts, u.newestPostSent);
            case "POST Notifications/Search": {
                List<Map<String, Object>> items = new ArrayList<>();
                for (Item n : page(notifications, num(b, "skip"), num(b, "take"))) {
                    items.add(map("date", date(n.date, num(b, "timezoneOffsetInMinutes")),
                            "contentHtml", n.contentHtml, "postId", n.postId, "category", n.category, "title", n.title));
                    u.newestNotificationSent = Math.max(u.newestNotificationSent, n.id);
                }
                return map("items", items);
            }
            case "GET Notifications/New/Count":
                return newer(notifications, u.newestNotificationSent);
            default:
                throw new IllegalStateException("No handler for " + key);
        }
    }

    // ---- helpers ----

    private User byId(int id) {
        for (User u : users.values()) if (u.id == id) return u;
        return null;
    }

    private Token newToken(User u) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) sb.append(String.format("%02x", x));
        Token t = new Token(sb.toString(), u.id);
        tokens.put(t.value, t);
        return t;
    }

    private Map<String, Object> session(User u) {
        return map("token", newToken(u).value, "phoneNumber", u.phone, "id", u.id);
    }

    private Validation newValidation(String kind, String phone, int userId, String newPassword) {
        Validation v = new Validation();
        v.id = nextValidationId++;
        v.kind = kind;
        v.phone = phone;
        v.userId = userId;
        v.newPassword = newPassword;
        v.code = String.valueOf(1000 + random.nextInt(9000));
        validations.put(v.id, v);
        sms(phone, v.code);
        return v;
    }

    /** The pending validation of one of these kinds whose code matches, or an error. */
    private Validation check(JsonObject b, String... kinds) {
        Validation v = validations.get(num(b, "validationId"));
        if (v == null || !Arrays.asList(kinds).contains(v.kind)) throw new Err(NO_VALIDATION);
        if (!v.code.equals(String.valueOf(num(b, "code")))) throw new Err(WRONG_CODE);
        return v;
    }

    private void sms(String phone, String code) {
        Sms s = new Sms(phone, "[Blipy] Your verification code is " + code + ". Do not share it with anyone.");
        outbox.add(s);
        System.out.println(s);
    }

    private Map<String, Object> settings(User u) {
        return map("isNotificationOn", u.notificationOn, "urgent", u.urgent, "events", u.events, "notice", u.notice);
    }

    private Map<String, Object> post(Item p, User u, int offsetMinutes) {
        String logo = "";
        if (p.logo) {
            String name = "logo-" + p.category.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "") + ".png";
            files.computeIfAbsent(name, n -> png(96, colorOf(p.category)));
            logo = baseUrl + "files/" + name;
        }
        return map("id", p.id, "title", p.title, "contentHtml", p.contentHtml, "date", date(p.date, offsetMinutes),
                "logoUrl", logo, "category", p.category, "favorite", u.favorites.contains(p.id));
    }

    private static List<Item> page(List<Item> list, int skip, int take) {
        int from = Math.min(Math.max(skip, 0), list.size());
        return list.subList(from, Math.min(list.size(), from + Math.max(take, 0)));
    }

    private static Item find(List<Item> list, int id) {
        for (Item it : list) if (it.id == id) return it;
        return null;
    }

    private static int newer(List<Item> list, int newestSent) {
        int n = 0;
        for (Item it : list) if (it.id > newestSent) n++;
        return n;
    }

    private static String date(Instant instant, int offsetMinutes) {
        int minutes = Math.max(-18 * 60, Math.min(18 * 60, offsetMinutes));
        return DATE.format(instant.atOffset(ZoneOffset.ofTotalSeconds(minutes * 60)));
    }

    private static int headerInt(RecordedRequest r, String name) {
        try {
            return Integer.parseInt(r.getHeader(name).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The bytes of the multipart part named "image", or null. */
    private static byte[] imagePart(RecordedRequest r) {
        MediaType type = MediaType.parse(String.valueOf(r.getHeader("Content-Type")));
        String boundary = type == null ? null : type.parameter("boundary");
        if (boundary == null) return null;
        try (MultipartReader reader = new MultipartReader(r.getBody().clone(), boundary)) {
            for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                String disposition = String.valueOf(part.headers().get("Content-Disposition"));
                if (disposition.matches("(?s).*\\bname=\"?image\"?(;.*|\\s*)$")) return part.body().readByteArray();
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    private static String str(JsonObject b, String k) {
        JsonElement e = b.get(k);
        try {
            return e == null || e.isJsonNull() ? "" : e.getAsString();
        } catch (RuntimeException ex) {
            return "";
        }
    }

    private static int num(JsonObject b, String k) {
        try {
            return Integer.parseInt(str(b, k).trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static boolean bool(JsonObject b, String k) {
        return "true".equalsIgnoreCase(str(b, k));
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    private MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body));
    }

    private static int colorOf(String category) {
        switch (category.toLowerCase(Locale.ROOT)) {
            case "urgent": return 0xE53935;
            case "event": return 0x1E88E5;
            case "notice": return 0x43A047;
            default: return 0x8E24AA ^ (category.hashCode() & 0x3F3F3F);
        }
    }

    /** A size x size PNG: a filled circle of the given colour on white. */
    private static byte[] png(int size, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            double c = (size - 1) / 2.0;
            for (int y = 0; y < size; y++) {
                raw.write(0); // filter: none
                for (int x = 0; x < size; x++) {
                    int v = (x - c) * (x - c) + (y - c) * (y - c) <= c * c ? rgb : 0xFFFFFF;
                    raw.write(v >> 16 & 255);
                    raw.write(v >> 8 & 255);
                    raw.write(v & 255);
                }
            }
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
                raw.writeTo(z);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(d, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] {8, 2, 0, 0, 0}).array());
            chunk(d, "IDAT", zipped.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
