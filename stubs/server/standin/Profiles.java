// Stand-in for the app's backend, which can't be had: the calls of profiles and people: user info, nearby users, evaluations, reports, approval.
// Every answer is computed from what users sent before.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Profiles {

    /** Keys of a user that only its owner gets back. */
    private static final String[] PRIVATE_KEYS = {"token", "mobile", "idCard", "idPhoto"};

    private final Backend backend;
    /** Reports in the order sent: the reporter's "userId" plus what the app sent. */
    private final JsonArray reports = new JsonArray();
    /** Evaluations of each user, oldest first. */
    private final Map<Long, List<JsonObject>> evaluations = new HashMap<>();
    /** Who agreed with each evaluation. */
    private final Map<Long, Set<Long>> agrees = new HashMap<>();
    /** Users invited to each domain, in the order invited. */
    private final Map<Long, Set<Long>> invites = new LinkedHashMap<>();
    private long nextEvaluateId = 1;

    Profiles(StandInServer server, Backend backend) {
        this.backend = backend;
        server.app("/m/userInfo", true, this::userInfo);
        server.app("/m/nearbyUsers", true, this::nearbyUsers);
        server.app("/m/o/report", true, this::report);
        server.app("/m/u/evaluates", true, this::evaluates);
        server.app("/m/e/publish", true, this::publishEvaluate);
        server.app("/m/e/agree", true, this::agree);
        server.app("/m/e/cancelAgree", true, this::cancelAgree);
        server.app("/m/e/delete", true, this::deleteEvaluate);
        server.app("/m/d/invite", true, this::invite);
        server.control("/standin/reports", "GET", this::reports);
        server.control("/standin/invites", "GET", this::invites);
        server.control("/standin/approve", "POST", this::approve);
    }

    /** The user as others see it, with the counts computed here; its owner gets every key. */
    Reply userInfo(Request request) {
        JsonObject in = request.json();
        long userId = in.has("userId") ? in.get("userId").getAsLong() : request.userId;
        JsonObject user = backend.user(userId);
        if (user == null) {
            return Reply.json(Reply.code(3));
        }
        JsonObject copy = user.deepCopy();
        if (userId != request.userId) {
            for (String key : PRIVATE_KEYS) {
                copy.remove(key);
            }
        }
        copy.addProperty("evaluateCount", evaluations.getOrDefault(userId, new ArrayList<>()).size());
        copy.addProperty("answerCount", backend.questions.answerCount(userId));
        JsonObject answer = Reply.code(1);
        answer.add("user", copy);
        return Reply.json(answer);
    }

    /** Users with a place, nearest to the lng/lat sent first; a missing "users" key means the end. */
    Reply nearbyUsers(Request request) {
        JsonObject in = request.json();
        double lng = in.has("lng") ? in.get("lng").getAsDouble() : 0;
        double lat = in.has("lat") ? in.get("lat").getAsDouble() : 0;
        int gender = in.has("gender") ? in.get("gender").getAsInt() : 0;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject user : backend.users()) {
            long id = user.get("userId").getAsLong();
            JsonObject place = backend.location(id);
            if (id == request.userId || place == null
                    || (gender > 0 && (!user.has("gender") || user.get("gender").getAsInt() != gender))) {
                continue;
            }
            JsonObject item = backend.userRow(id, "talentStatus");
            item.add("lng", place.get("lng"));
            item.add("lat", place.get("lat"));
            found.add(item);
        }
        found.sort((a, b) -> Double.compare(distance(a, lng, lat), distance(b, lng, lat)));
        JsonObject answer = Reply.code(1);
        if (Backend.skip(in) < found.size()) {
            answer.add("users", Backend.page(found, in, 10, item -> item));
        }
        return Reply.json(answer);
    }

    private static double distance(JsonObject item, double lng, double lat) {
        return Backend.distance(item.get("lng").getAsDouble(), item.get("lat").getAsDouble(), lng, lat);
    }

    Reply report(Request request) {
        JsonObject in = request.json();
        if (!in.has("targetId") || !in.has("type") || !in.has("reason")) {
            return Reply.error("targetId, type and reason are required");
        }
        JsonObject entry = in.deepCopy();
        entry.addProperty("userId", request.userId);
        entry.addProperty("time", System.currentTimeMillis());
        reports.add(entry);
        return Reply.json(Reply.code(1));
    }

    /** Newest first, `count` after the evaluation `lastId` (0: from the newest); _c 3 when none. */
    Reply evaluates(Request request) {
        JsonObject in = request.json();
        long userId = in.get("userId").getAsLong();
        long lastId = in.has("lastId") ? in.get("lastId").getAsLong() : 0;
        int count = in.has("count") ? in.get("count").getAsInt() : 10;
        List<JsonObject> all = evaluations.getOrDefault(userId, new ArrayList<>());
        JsonArray page = new JsonArray();
        boolean after = lastId == 0;
        for (int i = all.size() - 1; i >= 0 && page.size() < count; i--) {
            JsonObject evaluate = all.get(i);
            if (after) {
                JsonObject copy = evaluate.deepCopy();
                copy.addProperty("agreed", agrees.get(evaluate.get("evaluateId").getAsLong()).contains(request.userId));
                page.add(copy);
            } else if (evaluate.get("evaluateId").getAsLong() == lastId) {
                after = true;
            }
        }
        if (page.size() == 0) {
            return Reply.json(Reply.code(3));
        }
        JsonObject answer = Reply.code(1);
        answer.add("evaluates", page);
        return Reply.json(answer);
    }

    /** The evaluated user gets notice 14 with the text. */
    Reply publishEvaluate(Request request) {
        JsonObject in = request.json();
        String content = Backend.string(in, "content");
        JsonObject target = in.has("targetUserId") ? backend.user(in.get("targetUserId").getAsLong()) : null;
        if (content == null || target == null) {
            return Reply.error("content and targetUserId are required");
        }
        JsonObject evaluate = backend.userRow(request.userId, "talentStatus");
        long evaluateId = nextEvaluateId++;
        evaluate.addProperty("evaluateId", evaluateId);
        evaluate.addProperty("content", content);
        evaluate.addProperty("createTime", System.currentTimeMillis());
        for (String key : new String[] {"lng", "lat"}) {
            if (in.has(key)) {
                evaluate.add(key, in.get(key));
            }
        }
        evaluate.addProperty("agreeCount", 0);
        JsonArray pics = new JsonArray();
        for (Request.Part file : request.files()) {
            pics.add(backend.storePicture(file.data));
        }
        evaluate.add("pics", pics);
        long targetId = target.get("userId").getAsLong();
        evaluations.computeIfAbsent(targetId, k -> new ArrayList<>()).add(evaluate);
        agrees.put(evaluateId, new LinkedHashSet<>());
        if (targetId != request.userId) {
            backend.notice(targetId, 14, content, request.userId, null);
        }
        JsonObject answer = Reply.code(1);
        JsonObject copy = evaluate.deepCopy();
        copy.addProperty("agreed", false);
        answer.add("evaluate", copy);
        return Reply.json(answer);
    }

    Reply agree(Request request) {
        return agreeing(request, true);
    }

    Reply cancelAgree(Request request) {
        return agreeing(request, false);
    }

    private Reply agreeing(Request request, boolean agree) {
        JsonObject evaluate = evaluation(request.json());
        if (evaluate == null) {
            return Reply.json(Reply.code(3));
        }
        Set<Long> users = agrees.get(evaluate.get("evaluateId").getAsLong());
        if (agree ? users.add(request.userId) : users.remove(request.userId)) {
            evaluate.addProperty("agreeCount", users.size());
        }
        return Reply.json(Reply.code(1));
    }

    /** The author or the evaluated user may delete an evaluation. */
    Reply deleteEvaluate(Request request) {
        JsonObject in = request.json();
        JsonObject evaluate = evaluation(in);
        if (evaluate == null) {
            return Reply.json(Reply.code(3));
        }
        long owner = in.get("targetUserId").getAsLong();
        if (evaluate.get("userId").getAsLong() != request.userId && owner != request.userId) {
            return Reply.error("not yours");
        }
        evaluations.get(owner).remove(evaluate);
        agrees.remove(evaluate.get("evaluateId").getAsLong());
        return Reply.json(Reply.code(1));
    }

    /** The evaluation {targetUserId, evaluateId} names, or null. */
    private JsonObject evaluation(JsonObject in) {
        if (!in.has("targetUserId") || !in.has("evaluateId")) {
            return null;
        }
        long evaluateId = in.get("evaluateId").getAsLong();
        for (JsonObject evaluate : evaluations.getOrDefault(in.get("targetUserId").getAsLong(), new ArrayList<>())) {
            if (evaluate.get("evaluateId").getAsLong() == evaluateId) {
                return evaluate;
            }
        }
        return null;
    }

    /** For the agree lists (Messages): the stored evaluation of the user, or null. */
    JsonObject evaluationOf(long targetUserId, long evaluateId) {
        JsonObject in = new JsonObject();
        in.addProperty("targetUserId", targetUserId);
        in.addProperty("evaluateId", evaluateId);
        return evaluation(in);
    }

    /** For the agree lists (Messages): the users who agreed with the evaluation, in order, or null. */
    List<Long> evaluationAgreers(long evaluateId) {
        Set<Long> users = agrees.get(evaluateId);
        return users == null ? null : new ArrayList<>(users);
    }

    /** Invites "id,id" to the domain; /standin/invites lists them. */
    Reply invite(Request request) {
        JsonObject in = request.json();
        String ids = Backend.string(in, "invites");
        if (!in.has("domainId") || ids == null || ids.trim().isEmpty()) {
            return Reply.error("domainId and invites are required");
        }
        Set<Long> invited = invites.computeIfAbsent(in.get("domainId").getAsLong(), k -> new LinkedHashSet<>());
        for (String id : ids.split(",")) {
            if (!id.trim().isEmpty() && backend.user(Long.parseLong(id.trim())) != null) {
                invited.add(Long.parseLong(id.trim()));
            }
        }
        return Reply.json(Reply.code(1));
    }

    // -- control surface --

    Reply reports(Request request) {
        return Reply.json(reports);
    }

    /** {"<domainId>":[userId,...]} */
    Reply invites(Request request) {
        JsonObject answer = new JsonObject();
        for (Map.Entry<Long, Set<Long>> entry : invites.entrySet()) {
            JsonArray users = new JsonArray();
            entry.getValue().forEach(users::add);
            answer.add(String.valueOf(entry.getKey()), users);
        }
        return Reply.json(answer);
    }

    /** {"mobile"}: the real-name approval passes, talentStatus becomes 1. */
    Reply approve(Request request) {
        Long userId = backend.userIdByMobile(Backend.string(request.json(), "mobile"));
        JsonObject user = userId == null ? null : backend.user(userId);
        if (user == null) {
            return Reply.error("no such user");
        }
        user.addProperty("talentStatus", 1);
        return Reply.json(Reply.code(1));
    }
}
