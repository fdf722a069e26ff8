// Stand-in for the app's backend, which can't be had: the in-memory state and one handler method per
// path. Every answer is computed from what the app (or the control surface) sent before.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.crypto.Cipher;

final class Backend {

    private static final int KEY_BITS = 1024;
    /** Keys a modifyUser payload may not overwrite: the server sets them (talentStatus on approval). */
    private static final Set<String> FIXED_USER_KEYS = new HashSet<>(Arrays.asList("userId", "mobile", "token", "talentStatus"));
    /** Keys of a user that every user row carries (after userId), when the user has them. */
    private static final String[] ROW_KEYS = {"nickName", "portrait", "gender"};
    /** Keys whose values are picture names: uploaded part names here become stored picture ids. */
    private static final Set<String> PICTURE_KEYS = new HashSet<>(Arrays.asList("portrait", "surface", "idPhoto", "album"));

    private static final class Session {
        final long userId;
        final String secretKey;

        Session(long userId, String secretKey) {
            this.userId = userId;
            this.secretKey = secretKey;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final KeyPair keyPair;

    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<Long, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, Long> userIdByMobile = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Long, JsonObject> locations = new HashMap<>();
    private final Map<Long, Integer> locationUploads = new HashMap<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private final JsonArray feedback = new JsonArray();
    private JsonObject latestVersion;
    /** Ids from 2E17 up, as the app pins the rows of official ids below that in its message list. */
    private long nextUserId = 200000000000000001L;

    /** The areas, set by StandInServer. */
    Home home;
    Messages messages;
    Events events;
    Profiles profiles;
    Questions questions;
    Domains domains;
    /** Notices and letters the server sent, in order: {"topic","envelope"} (handed to the broker too). */
    final JsonArray published = new JsonArray();
    private long nextPicture = 1;

    Backend() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(KEY_BITS, random);
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Token check of tokened calls: signature = lowercase sha1 hex of token+secretKey+nonce. */
    boolean authorize(Request request) {
        String token = request.header("token");
        String nonce = request.header("nonce");
        String signature = request.header("signature");
        Session session = token == null ? null : sessions.get(token);
        if (session == null || nonce == null || signature == null
                || !signature.equals(sha1Hex(token + session.secretKey + nonce))) {
            return false;
        }
        request.userId = session.userId;
        return true;
    }

    // -- sign-in --

    Reply publicKey(Request request) {
        JsonObject answer = Reply.code(1);
        answer.addProperty("publicKey", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
        return Reply.json(answer);
    }

    /** Text code, or a voice call with "category":1; both are the same code for the number. */
    Reply smsCode(Request request) {
        String mobile = mobile(request.json());
        if (mobile == null) {
            return Reply.error("bad mobile");
        }
        int length = 4 + random.nextInt(3);
        StringBuilder code = new StringBuilder().append(1 + random.nextInt(9));
        while (code.length() < length) {
            code.append(random.nextInt(10));
        }
        smsCodes.put(mobile, code.toString());
        System.out.println("SMS to " + mobile + ": " + code);
        System.out.flush();
        JsonObject answer = Reply.code(1);
        answer.addProperty("code", code.toString());
        return Reply.json(answer);
    }

    /** The body is Base64(RSA(publicKey, json)), the JSON encrypted in chunks of 117 bytes. */
    Reply login(Request request) {
        JsonObject in;
        try {
            byte[] encrypted = Base64.getMimeDecoder().decode(request.bodyText().trim());
            int block = KEY_BITS / 8;
            if (encrypted.length == 0 || encrypted.length % block != 0) {
                return Reply.error("bad payload");
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            for (int offset = 0; offset < encrypted.length; offset += block) {
                plain.writeBytes(cipher.doFinal(encrypted, offset, block));
            }
            in = Request.parseObject(plain.toString(StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return Reply.error("bad payload");
        }
        String mobile = mobile(in);
        String code = string(in, "code");
        String secretKey = string(in, "secretKey");
        if (mobile == null || code == null || secretKey == null || secretKey.isEmpty()) {
            return Reply.error("mobile, code and secretKey are required");
        }
        if (!code.equals(smsCodes.get(mobile))) {
            return Reply.error("wrong code");
        }
        smsCodes.remove(mobile);

        Long userId = userIdByMobile.get(mobile);
        JsonObject user;
        if (userId == null) {
            userId = nextUserId++;
            user = newUser(userId, in.get("mobile"));
            users.put(userId, user);
            userIdByMobile.put(mobile, userId);
        } else {
            user = users.get(userId);
            // One session per user: the token of an earlier login stops working.
            sessions.remove(string(user, "token"));
        }
        String token = randomHex(16);
        sessions.put(token, new Session(userId, secretKey));
        user.addProperty("token", token);
        user.addProperty("lastLoginTime", System.currentTimeMillis());

        JsonObject answer = Reply.code(1);
        answer.addProperty("token", token);
        answer.add("user", user);
        return Reply.json(answer);
    }

    private static JsonObject newUser(long userId, JsonElement mobile) {
        JsonObject user = new JsonObject();
        user.addProperty("userId", userId);
        user.add("mobile", mobile);
        user.addProperty("nickName", "");
        user.addProperty("portrait", "");
        user.addProperty("gender", 0);
        user.addProperty("talentStatus", 0);
        user.addProperty("setting", 0x1f);
        user.addProperty("disturb", 0);
        user.addProperty("callTime", 0);
        user.addProperty("callBegin", "18:00");
        user.addProperty("callEnd", "20:00");
        return user;
    }

    // -- user --

    /** Partial update: only the keys sent are merged into the stored user. */
    Reply modifyUser(Request request) {
        JsonObject in = request.json();
        JsonObject user = users.get(request.userId);
        Map<String, String> stored = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : in.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if (FIXED_USER_KEYS.contains(key)) {
                continue;
            }
            if (PICTURE_KEYS.contains(key) && value.isJsonPrimitive()) {
                value = new JsonPrimitive(storeNamedPictures(value.getAsString(), request.files(), stored));
            }
            user.add(key, value);
        }
        JsonObject answer = Reply.code(1);
        answer.add("user", user);
        return Reply.json(answer);
    }

    /**
     * Space-separated picture names: a name that is an uploaded part's file name becomes the id of
     * the stored part; other names (pictures stored before) stay. Empty names are dropped.
     */
    String storeNamedPictures(String names, List<Request.Part> files, Map<String, String> stored) {
        StringBuilder result = new StringBuilder();
        for (String name : names.trim().split("\\s+")) {
            if (name.isEmpty()) {
                continue;
            }
            String id = stored.get(name);
            if (id == null) {
                for (Request.Part file : files) {
                    if (file.bareName().equals(name)) {
                        id = storePicture(file.data);
                        stored.put(name, id);
                        break;
                    }
                }
            }
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append(id != null ? id : name);
        }
        return result.toString();
    }

    /** Stores the user's place; the user also gets lng/lat. Uploads are counted per user. */
    Reply upLocation(Request request) {
        JsonObject in = request.json();
        if (!in.has("lng") || !in.has("lat")) {
            return Reply.error("lng and lat are required");
        }
        JsonObject location = new JsonObject();
        for (String key : new String[] {"lng", "lat", "province", "city", "district", "place"}) {
            if (in.has(key)) {
                location.add(key, in.get(key));
            }
        }
        location.addProperty("time", System.currentTimeMillis());
        locations.put(request.userId, location);
        locationUploads.merge(request.userId, 1, Integer::sum);
        JsonObject user = users.get(request.userId);
        user.add("lng", in.get("lng"));
        user.add("lat", in.get("lat"));
        return Reply.json(Reply.code(1));
    }

    // -- pictures --

    /** Answers {"pics":{"<file name>":"<id>"}} for each file part. */
    Reply uploadPicture(Request request) {
        List<Request.Part> files = request.files();
        if (files.isEmpty()) {
            return Reply.error("no picture");
        }
        JsonObject pics = new JsonObject();
        for (Request.Part file : files) {
            pics.addProperty(file.bareName(), storePicture(file.data));
        }
        JsonObject answer = Reply.code(1);
        answer.add("pics", pics);
        return Reply.json(answer);
    }

    /** GET <id>, optionally followed by a size suffix such as "!w200_h200_q7", which is ignored. */
    Reply picture(Request request) {
        String id = request.rest;
        int bang = id.indexOf('!');
        if (bang >= 0) {
            id = id.substring(0, bang);
        }
        byte[] data = pictures.get(id);
        return data == null ? Reply.status(404) : Reply.bytes("image/jpeg", data);
    }

    /** Ids are 20 characters: the app reads names longer than 24 as carrying sizes. */
    String storePicture(byte[] data) {
        String id = String.format("%08x", nextPicture++) + randomHex(6);
        pictures.put(id, data);
        return id;
    }

    // -- other --

    Reply checkUpdate(Request request) {
        JsonObject in = request.json();
        int versionCode = in.has("versionCode") ? in.get("versionCode").getAsInt() : 0;
        JsonObject answer = Reply.code(1);
        if (latestVersion != null && latestVersion.get("versionCode").getAsInt() > versionCode) {
            JsonObject version = new JsonObject();
            for (String key : new String[] {"name", "updateLog", "url"}) {
                version.add(key, latestVersion.has(key) ? latestVersion.get(key) : new JsonPrimitive(""));
            }
            answer.add("version", version);
        }
        return Reply.json(answer);
    }

    /** Feedback (and crash reports, "type":1) with the pictures attached as parts. */
    Reply suggest(Request request) {
        JsonObject in = request.json();
        String content = string(in, "content");
        if (content == null || content.trim().isEmpty()) {
            return Reply.error("content is required");
        }
        JsonObject entry = in.deepCopy();
        entry.addProperty("userId", request.userId);
        JsonArray pics = new JsonArray();
        for (Request.Part file : request.files()) {
            pics.add(storePicture(file.data));
        }
        entry.add("pictures", pics);
        entry.addProperty("time", System.currentTimeMillis());
        feedback.add(entry);
        return Reply.json(Reply.code(1));
    }

    // -- for the areas --

    /** The stored user, or null. */
    JsonObject user(long userId) {
        return users.get(userId);
    }

    Iterable<JsonObject> users() {
        return users.values();
    }

    Long userIdByMobile(String mobile) {
        return userIdByMobile.get(mobile);
    }

    /** The user's last uploaded place {"lng","lat",...}, or null. */
    JsonObject location(long userId) {
        return locations.get(userId);
    }

    /**
     * A user as the lists read a UserInfo: userId, nickName, portrait and gender, then the other keys
     * named, each one the user has.
     */
    JsonObject userRow(long userId, String... more) {
        JsonObject user = users.get(userId);
        JsonObject row = new JsonObject();
        row.addProperty("userId", userId);
        for (String[] keys : new String[][] {ROW_KEYS, more}) {
            for (String key : keys) {
                if (user != null && user.has(key)) {
                    row.add(key, user.get(key));
                }
            }
        }
        return row;
    }

    /** The "skip" sent, 0 when none. */
    static int skip(JsonObject in) {
        return in.has("skip") ? in.get("skip").getAsInt() : 0;
    }

    /** The rows of a page of the list: "count" items (the count given when none is sent) after the "skip" first ones. */
    static <T> JsonArray page(List<T> list, JsonObject in, int count, Function<? super T, ? extends JsonElement> row) {
        int end = Math.min(skip(in) + (in.has("count") ? in.get("count").getAsInt() : count), list.size());
        JsonArray page = new JsonArray();
        for (int i = skip(in); i < end; i++) {
            page.add(row.apply(list.get(i)));
        }
        return page;
    }

    /** Sends a notice to the user's topic, as notice(topic, ...) does. */
    void notice(long toUserId, int category, String text, long fromUserId, String extra) {
        notice(String.valueOf(toUserId), category, text, fromUserId, extra);
    }

    /**
     * Sends a notice of the category to the topic in the envelope PushMessageListener reads:
     * b = the text, u/n/g/p = the other party, e = a JSON-object string ("{}" when there is none).
     */
    void notice(String topic, int category, String text, long fromUserId, String extra) {
        JsonObject from = users.get(fromUserId);
        JsonObject payload = new JsonObject();
        payload.addProperty("b", text);
        payload.addProperty("u", fromUserId);
        if (from != null) {
            payload.addProperty("n", string(from, "nickName"));
            payload.addProperty("p", string(from, "portrait"));
            payload.addProperty("g", from.has("gender") ? from.get("gender").getAsInt() : 0);
        }
        payload.addProperty("e", extra == null ? "{}" : extra);
        publish(topic, category, payload);
    }

    /** Publishes the envelope {"category","payload"} to the topic through the broker; also kept in `published`. */
    void publish(String topic, int category, JsonObject payload) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("category", category);
        envelope.add("payload", payload);
        JsonObject entry = new JsonObject();
        entry.addProperty("topic", topic);
        entry.add("envelope", envelope);
        published.add(entry);
        messages.deliver(topic, envelope, 0);
    }

    /** Metres between two points (haversine). */
    static double distance(double lng1, double lat1, double lng2, double lat2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // -- control surface for the tests and the start command (not used by the app) --

    /** {"versionCode":int,"name","updateLog","url"} sets the latest version; an empty body clears it. */
    Reply setVersion(Request request) {
        JsonObject in = request.json();
        if (in.size() == 0) {
            latestVersion = null;
            return Reply.json(Reply.code(1));
        }
        if (!in.has("versionCode") || !in.get("versionCode").isJsonPrimitive()
                || !in.get("versionCode").getAsJsonPrimitive().isNumber()) {
            return Reply.error("versionCode (int) is required");
        }
        latestVersion = in.deepCopy();
        return Reply.json(Reply.code(1));
    }

    /** The stored users, each with its last "location" and "locationUploads". */
    Reply users(Request request) {
        JsonArray answer = new JsonArray();
        for (JsonObject user : users.values()) {
            JsonObject copy = user.deepCopy();
            long userId = user.get("userId").getAsLong();
            if (locations.containsKey(userId)) {
                copy.add("location", locations.get(userId));
            }
            copy.addProperty("locationUploads", locationUploads.getOrDefault(userId, 0));
            answer.add(copy);
        }
        return Reply.json(answer);
    }

    Reply feedback(Request request) {
        return Reply.json(feedback);
    }

    // -- helpers --

    /** The mobile as digits, or null. */
    static String mobile(JsonObject in) {
        String mobile = string(in, "mobile");
        return mobile != null && mobile.matches("\\d{5,15}") ? mobile : null;
    }

    static String string(JsonObject in, String key) {
        JsonElement value = in.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return HexFormat.of().formatHex(data);
    }

    private static String sha1Hex(String text) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
