// Stand-in for the app's backend, which can't be had: the calls of domains: create, follow, manage and search domains.
// Every answer is computed from what users sent before.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Domains {

    /** "Nearby" and the same-name check reach this far (metres). */
    private static final double NEARBY_METRES = 10000;
    /** The keys of a domain the owner sets; the rest the server keeps. */
    private static final String[] OWNER_KEYS = {"name", "description", "mobile", "address"};

    private final Backend backend;
    /** domainId -> the stored domain (without the per-caller keys). */
    private final Map<Long, JsonObject> domains = new LinkedHashMap<>();
    /** domainId -> follower id -> when it followed (a sequence number), in the order they followed. */
    private final Map<Long, Map<Long, Long>> followers = new HashMap<>();
    private long followSeq = 1;
    private long nextDomainId = 300000000000000001L;

    Domains(StandInServer server, Backend backend) {
        this.backend = backend;
        server.app("/m/d/create", true, this::create);
        server.app("/m/d/u/domains", true, this::userDomains);
        server.app("/m/d/nearby", true, this::nearby);
        server.app("/m/d/search", true, this::search);
        server.app("/m/d/u/follows", true, this::follows);
        server.app("/m/d/follow", true, this::follow);
        server.app("/m/d/cancelFollow", true, this::cancelFollow);
        server.app("/m/d/delete", true, this::delete);
        server.app("/m/d/modify", true, this::modify);
        server.app("/m/d/followers", true, this::followers);
        server.app("/m/d/info", true, this::info);
        server.app("/m/u/searchByMobile", true, this::searchByMobile);
        server.control("/standin/domains", "GET", this::list);
    }

    // -- for the other areas --

    /** Questions published into (+1) or deleted from (-1) a domain move its question count. */
    void countQuestion(long domainId, int delta) {
        JsonObject domain = domains.get(domainId);
        if (domain != null) {
            domain.addProperty("questionCount", Math.max(0, domain.get("questionCount").getAsInt() + delta));
        }
    }

    // -- the app's calls --

    /** _c 4: the user already owns a domain; _c 5: a domain of the same name is nearby. */
    Reply create(Request request) {
        JsonObject in = request.json();
        String name = Backend.string(in, "name");
        if (name == null || name.trim().isEmpty() || !in.has("lng") || !in.has("lat")) {
            return Reply.error("name, lng and lat are required");
        }
        for (JsonObject domain : domains.values()) {
            if (domain.get("userId").getAsLong() == request.userId) {
                return Reply.json(Reply.code(4));
            }
        }
        double lng = in.get("lng").getAsDouble();
        double lat = in.get("lat").getAsDouble();
        for (JsonObject domain : domains.values()) {
            if (Backend.string(domain, "name").equals(name.trim()) && distance(domain, lng, lat) <= NEARBY_METRES) {
                return Reply.json(Reply.code(5));
            }
        }
        JsonObject domain = new JsonObject();
        long domainId = nextDomainId++;
        domain.addProperty("domainId", domainId);
        domain.addProperty("userId", request.userId);
        domain.addProperty("createTime", System.currentTimeMillis());
        domain.addProperty("name", name.trim());
        domain.addProperty("description", Backend.string(in, "description"));
        String portrait = Backend.string(in, "portrait");
        domain.addProperty("portrait", portrait == null ? ""
                : backend.storeNamedPictures(portrait, request.files(), new HashMap<>()));
        domain.addProperty("status", 1);
        domain.addProperty("lng", lng);
        domain.addProperty("lat", lat);
        domain.addProperty("poi", Backend.string(in, "poi"));
        // "0" is no number, as the app reads it.
        String mobile = Backend.string(in, "mobile");
        domain.addProperty("mobile", mobile == null || mobile.isEmpty() ? "0" : mobile);
        domain.addProperty("address", "");
        domain.addProperty("questionCount", 0);
        domain.addProperty("visibility", 0);
        domains.put(domainId, domain);
        followers.put(domainId, new LinkedHashMap<>());
        JsonObject answer = Reply.code(1);
        answer.add("domain", view(domain, request.userId));
        return Reply.json(answer);
    }

    Reply userDomains(Request request) {
        long userId = request.json().get("userId").getAsLong();
        JsonArray list = new JsonArray();
        for (JsonObject domain : domains.values()) {
            if (domain.get("userId").getAsLong() == userId) {
                list.add(view(domain, request.userId));
            }
        }
        return Reply.list("domains", list);
    }

    /** Domains within reach of the lng/lat sent, nearest first. */
    Reply nearby(Request request) {
        JsonObject in = request.json();
        double lng = in.get("lng").getAsDouble();
        double lat = in.get("lat").getAsDouble();
        List<JsonObject> near = new ArrayList<>();
        for (JsonObject domain : domains.values()) {
            if (distance(domain, lng, lat) <= NEARBY_METRES) {
                near.add(domain);
            }
        }
        near.sort(Comparator.comparingDouble(domain -> distance(domain, lng, lat)));
        return Reply.list("domains", slice(near, in, request.userId));
    }

    /** Domains whose name holds the key, newest first. */
    Reply search(Request request) {
        JsonObject in = request.json();
        String key = Backend.string(in, "key");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject domain : domains.values()) {
            if (key != null && Backend.string(domain, "name").contains(key.trim())) {
                found.add(0, domain);
            }
        }
        return Reply.list("domains", slice(found, in, request.userId));
    }

    /** The domains the user follows, the last followed first. */
    Reply follows(Request request) {
        JsonObject in = request.json();
        long userId = in.has("userId") ? in.get("userId").getAsLong() : request.userId;
        List<JsonObject> followed = new ArrayList<>();
        for (Map.Entry<Long, Map<Long, Long>> entry : followers.entrySet()) {
            if (entry.getValue().containsKey(userId)) {
                followed.add(domains.get(entry.getKey()));
            }
        }
        followed.sort(Comparator.comparingLong(domain -> -followers.get(domain.get("domainId").getAsLong()).get(userId)));
        return Reply.list("domains", slice(followed, in, request.userId));
    }

    Reply follow(Request request) {
        Map<Long, Long> fans = followersOf(request);
        if (fans == null) {
            return Reply.error("no such domain");
        }
        fans.remove(request.userId);
        fans.put(request.userId, followSeq++);
        return Reply.json(Reply.code(1));
    }

    Reply cancelFollow(Request request) {
        Map<Long, Long> fans = followersOf(request);
        if (fans == null || fans.remove(request.userId) == null) {
            return Reply.error("not followed");
        }
        return Reply.json(Reply.code(1));
    }

    /** Only the owner deletes a domain. */
    Reply delete(Request request) {
        JsonObject domain = own(request);
        if (domain == null) {
            return Reply.error("not your domain");
        }
        long domainId = domain.get("domainId").getAsLong();
        domains.remove(domainId);
        followers.remove(domainId);
        return Reply.json(Reply.code(1));
    }

    /** Partial update by the owner: the keys sent replace the stored ones; a new portrait is stored. */
    Reply modify(Request request) {
        JsonObject domain = own(request);
        if (domain == null) {
            return Reply.error("not your domain");
        }
        JsonObject in = request.json();
        String portrait = Backend.string(in, "portrait");
        if (portrait != null) {
            domain.addProperty("portrait", backend.storeNamedPictures(portrait, request.files(), new HashMap<>()));
        }
        for (String key : OWNER_KEYS) {
            if (in.has(key)) {
                domain.add(key, in.get(key));
            }
        }
        JsonObject answer = Reply.code(1);
        answer.add("domain", view(domain, request.userId));
        return Reply.json(answer);
    }

    /** A page of the followers as users; an empty page has no "followers" key. */
    Reply followers(Request request) {
        Map<Long, Long> fans = followersOf(request);
        if (fans == null) {
            return Reply.error("no such domain");
        }
        JsonArray page = Backend.page(new ArrayList<>(fans.keySet()), request.json(), 10,
                id -> backend.userRow(id, "lng", "lat"));
        JsonObject answer = Reply.code(1);
        if (page.size() > 0) {
            answer.add("followers", page);
        }
        return Reply.json(answer);
    }

    Reply info(Request request) {
        JsonObject domain = domains.get(request.json().get("domainId").getAsLong());
        if (domain == null) {
            return Reply.json(Reply.code(3));
        }
        JsonObject answer = Reply.code(1);
        answer.add("domain", view(domain, request.userId));
        return Reply.json(answer);
    }

    /** _c 1 with the user; _c 3 with the text of an SMS that invites the number to the app. */
    Reply searchByMobile(Request request) {
        JsonElement mobile = request.json().get("mobile");
        Long userId = mobile == null ? null : backend.userIdByMobile(mobile.getAsString());
        if (userId == null) {
            JsonObject from = backend.user(request.userId);
            String nickName = from == null ? null : Backend.string(from, "nickName");
            JsonObject answer = Reply.code(3);
            answer.addProperty("_m", (nickName == null || nickName.isEmpty() ? "你的朋友" : nickName)
                    + "邀请你来点问，问问身边的人：下载点问，用手机号注册即可。");
            return Reply.json(answer);
        }
        JsonObject answer = Reply.code(1);
        answer.add("user", backend.userRow(userId, "lng", "lat"));
        return Reply.json(answer);
    }

    // -- control surface --

    /** The stored domains, each with its follower ids. */
    Reply list(Request request) {
        JsonArray answer = new JsonArray();
        for (JsonObject domain : domains.values()) {
            JsonObject copy = view(domain, 0);
            JsonArray fans = new JsonArray();
            for (long id : followers.get(domain.get("domainId").getAsLong()).keySet()) {
                fans.add(id);
            }
            copy.add("followers", fans);
            answer.add(copy);
        }
        return Reply.json(answer);
    }

    // -- helpers --

    /** The domain as the caller sees it: the owner's nickName, the counts and whether the caller follows it. */
    private JsonObject view(JsonObject domain, long callerId) {
        JsonObject copy = domain.deepCopy();
        JsonObject owner = backend.user(domain.get("userId").getAsLong());
        copy.addProperty("nickName", owner == null ? "" : Backend.string(owner, "nickName"));
        Map<Long, Long> fans = followers.get(domain.get("domainId").getAsLong());
        copy.addProperty("followerCount", fans.size());
        copy.addProperty("followed", fans.containsKey(callerId));
        return copy;
    }

    private JsonArray slice(List<JsonObject> list, JsonObject in, long callerId) {
        return Backend.page(list, in, 10, domain -> view(domain, callerId));
    }

    private Map<Long, Long> followersOf(Request request) {
        JsonElement domainId = request.json().get("domainId");
        return domainId == null ? null : followers.get(domainId.getAsLong());
    }

    private JsonObject own(Request request) {
        JsonElement domainId = request.json().get("domainId");
        JsonObject domain = domainId == null ? null : domains.get(domainId.getAsLong());
        return domain != null && domain.get("userId").getAsLong() == request.userId ? domain : null;
    }

    /** Metres between the domain and the point. */
    private static double distance(JsonObject domain, double lng, double lat) {
        return Backend.distance(domain.get("lng").getAsDouble(), domain.get("lat").getAsDouble(), lng, lat);
    }
}
