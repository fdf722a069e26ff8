// Stand-in for the app's backend, which can't be had: the calls of the home shell and settings: blacklist and banned accounts.
// Every answer is computed from what users sent before.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class Home {

    private final Backend backend;
    /** Per user, the users they shielded, in the order they were shielded. */
    private final Map<Long, Set<Long>> shields = new HashMap<>();
    private final Set<Long> banned = new HashSet<>();

    Home(StandInServer server, Backend backend) {
        this.backend = backend;
        server.app("/m/shield", true, this::shield);
        server.app("/m/cancelShield", true, this::cancelShield);
        server.app("/m/getShieldingList", true, this::shieldingList);
        server.control("/standin/ban", "POST", this::ban);
    }

    /** True when the user is banned: StandInServer answers their tokened calls with "_c":403. */
    boolean banned(long userId) {
        return banned.contains(userId);
    }

    /** {"targetId":long}: an existing user other than oneself. */
    Reply shield(Request request) {
        Long target = target(request);
        if (target == null) {
            return Reply.error("unknown targetId");
        }
        shields.computeIfAbsent(request.userId, k -> new LinkedHashSet<>()).add(target);
        return Reply.json(Reply.code(1));
    }

    Reply cancelShield(Request request) {
        Long target = target(request);
        if (target == null) {
            return Reply.error("unknown targetId");
        }
        Set<Long> targets = shields.get(request.userId);
        if (targets != null) {
            targets.remove(target);
        }
        return Reply.json(Reply.code(1));
    }

    /** No body: the users the caller shielded, with what the blacklist rows show. */
    Reply shieldingList(Request request) {
        JsonArray users = new JsonArray();
        for (long target : shields.getOrDefault(request.userId, new LinkedHashSet<>())) {
            users.add(backend.userRow(target, "province", "city"));
        }
        JsonObject answer = Reply.code(1);
        answer.add("users", users);
        return Reply.json(answer);
    }

    /** Control: {"mobile":"...","banned":true|false} bans the user of the number or lifts the ban. */
    Reply ban(Request request) {
        JsonObject in = request.json();
        String mobile = Backend.mobile(in);
        Long userId = mobile == null ? null : backend.userIdByMobile(mobile);
        if (userId == null) {
            return Reply.error("unknown mobile");
        }
        if (!in.has("banned") || in.get("banned").getAsBoolean()) {
            banned.add(userId);
        } else {
            banned.remove(userId);
        }
        return Reply.json(Reply.code(1));
    }

    private Long target(Request request) {
        JsonObject in = request.json();
        if (!in.has("targetId")) {
            return null;
        }
        long target = in.get("targetId").getAsLong();
        return target != request.userId && backend.user(target) != null ? target : null;
    }
}
