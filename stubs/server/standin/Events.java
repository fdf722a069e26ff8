// Stand-in for the app's backend, which can't be had: the calls of events: topics, events, members and their comments.
// Every answer is computed from what users sent before.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Events {

    /** Notice categories (receiver/PushMessageListener). */
    private static final int EVALUATED = 30, INVITED = 31, NEARBY_CALL = 32, UPDATED = 33, GROUP_JOIN = 35, REMOVED = 37;
    /** A roar reaches the users within this distance of the event's place. */
    private static final double ROAR_METRES = 3000;
    /** The detail carries this many of the newest comments. */
    private static final int DETAIL_COMMENTS = 10;

    private static final class Event {
        final long id;
        final long owner;
        final long createTime;
        String topic;
        long beginTime;
        long endTime;
        String poi;
        double lng;
        double lat;
        int personCount;
        String description;
        List<String> pics = new ArrayList<>();
        String album;
        int views;
        boolean deleted;
        /** The owner first, then the users who joined, in order. */
        final Set<Long> members = new LinkedHashSet<>();
        /** Oldest first. */
        final List<JsonObject> evaluates = new ArrayList<>();

        Event(long id, long owner, long createTime) {
            this.id = id;
            this.owner = owner;
            this.createTime = createTime;
        }
    }

    private static final class Topic {
        final long id;
        final String name;
        final Set<Long> followers = new HashSet<>();

        Topic(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Backend backend;
    private final Map<Long, Event> events = new LinkedHashMap<>();
    private final Map<String, Topic> topicsByName = new LinkedHashMap<>();
    private final Map<Long, Topic> topicsById = new HashMap<>();
    private long nextEventId = 300000000000000001L;
    private long nextTopicId = 1;
    private long nextEvaluateId = 1;

    Events(StandInServer server, Backend backend) {
        this.backend = backend;
        server.app("/m/act/nearby", true, this::nearby);
        server.app("/m/act/t/activities", true, this::topicActivities);
        server.app("/m/act/u/footMark", true, this::footMark);
        server.app("/m/act/activityInfo", true, this::activityInfo);
        server.app("/m/act/publish", true, this::publish);
        server.app("/m/act/modify", true, this::modify);
        server.app("/m/act/delete", true, this::delete);
        server.app("/m/act/join", true, this::join);
        server.app("/m/act/quit", true, this::quit);
        server.app("/m/act/e/publish", true, this::evaluate);
        server.app("/m/act/evaluates", true, this::evaluates);
        server.app("/m/act/members", true, this::members);
        server.app("/m/act/deleteMember", true, this::deleteMember);
        server.app("/m/act/roar", true, this::roar);
        server.app("/m/act/invite", true, this::invite);
        server.app("/m/act/phoneBook/", true, this::phoneBook);
        server.app("/m/act/inviteJoin/", true, this::inviteJoin);
        server.app("/m/act/t/top", true, this::topTopics);
        server.app("/m/act/t/unfollowed", true, this::unfollowedTopics);
        server.app("/m/act/t/follows", true, this::followedTopics);
        server.app("/m/act/t/search", true, this::searchTopics);
        server.app("/m/act/t/follow", true, this::follow);
        server.app("/m/act/t/cancelFollow", true, this::cancelFollow);
        server.app("/m/act/t/create", true, this::createTopic);
        server.app("/m/u/canCall", true, this::canCall);
    }

    // -- lists --

    /** category 0 hot (members and comments), 1 near (distance from lng/lat), 2 the followed topics' events (newest first). */
    private Reply nearby(Request request) {
        JsonObject in = request.json();
        int category = integer(in, "category", 1);
        double lng = number(in, "lng"), lat = number(in, "lat");
        List<Event> list = new ArrayList<>();
        for (Event event : live()) {
            if (category != 2 || followedBy(event.topic, request.userId)) {
                list.add(event);
            }
        }
        Collections.reverse(list);
        if (category == 0) {
            list.sort(Comparator.comparingInt((Event e) -> -(e.members.size() + e.evaluates.size())));
        } else if (category == 1) {
            list.sort(Comparator.comparingDouble(e -> Backend.distance(lng, lat, e.lng, e.lat)));
        }
        JsonObject answer = Reply.code(1);
        answer.add("activities", page(list, in, request.userId));
        return Reply.json(answer);
    }

    private Reply topicActivities(Request request) {
        JsonObject in = request.json();
        Topic topic = topicsByName.get(Backend.string(in, "topicName"));
        if (topic == null) {
            return Reply.json(Reply.code(3));
        }
        double lng = number(in, "lng"), lat = number(in, "lat");
        List<Event> list = new ArrayList<>();
        for (Event event : live()) {
            if (event.topic.equals(topic.name)) {
                list.add(event);
            }
        }
        list.sort(Comparator.comparingDouble(e -> Backend.distance(lng, lat, e.lng, e.lat)));
        JsonArray page = page(list, in, request.userId);
        if (page.size() == 0) {
            return Reply.json(Reply.code(3));
        }
        JsonObject answer = Reply.code(1);
        answer.add("topic", topic(topic, request.userId));
        answer.add("activities", page);
        return Reply.json(answer);
    }

    /** The events the user published or joined, newest first. */
    private Reply footMark(Request request) {
        JsonObject in = request.json();
        long userId = in.get("userId").getAsLong();
        List<Event> list = new ArrayList<>();
        for (Event event : live()) {
            if (event.members.contains(userId)) {
                list.add(0, event);
            }
        }
        JsonArray page = page(list, in, request.userId);
        return Reply.list("activities", page);
    }

    /** Each call counts as a view. */
    private Reply activityInfo(Request request) {
        Event event = events.get(request.json().get("activityId").getAsLong());
        if (event == null) {
            return Reply.json(Reply.code(2));
        }
        if (event.deleted) {
            return Reply.json(Reply.code(5));
        }
        event.views++;
        JsonObject answer = Reply.code(1);
        answer.add("activity", row(event, request.userId));
        return Reply.json(answer);
    }

    // -- the owner's calls --

    /** Multipart: the picture parts in order become the pics; the author follows the topic. */
    private Reply publish(Request request) {
        JsonObject in = request.json();
        String topicName = Backend.string(in, "topic");
        String description = Backend.string(in, "description");
        if (topicName == null || topicName.isEmpty() || description == null || !in.has("poi")) {
            return Reply.error("topic, description and poi are required");
        }
        List<Request.Part> files = request.files();
        if (files.isEmpty()) {
            return Reply.error("a picture is required");
        }
        Event event = new Event(nextEventId++, request.userId, System.currentTimeMillis());
        event.topic = topicName;
        event.beginTime = in.get("beginTime").getAsLong();
        event.endTime = in.get("endTime").getAsLong();
        event.poi = Backend.string(in, "poi");
        event.lng = number(in, "lng");
        event.lat = number(in, "lat");
        event.personCount = integer(in, "personCount", 0);
        event.description = description;
        for (Request.Part file : files) {
            event.pics.add(backend.storePicture(file.data));
        }
        event.members.add(request.userId);
        events.put(event.id, event);
        topic(topicName).followers.add(request.userId);
        JsonObject answer = Reply.code(1);
        answer.add("activity", row(event, request.userId));
        return Reply.json(answer);
    }

    /**
     * With "album" (multipart for new pictures): the album, new part names swapped for stored ids;
     * the times sent then are not both meant. Without: time, place and intro. Members get 33.
     */
    private Reply modify(Request request) {
        JsonObject in = request.json();
        Event event = owned(in, request.userId);
        if (event == null) {
            return Reply.error("not your event");
        }
        if (in.has("album")) {
            event.album = backend.storeNamedPictures(Backend.string(in, "album"), request.files(), new HashMap<>());
        }
        event.beginTime = in.get("beginTime").getAsLong();
        event.endTime = in.get("endTime").getAsLong();
        event.poi = Backend.string(in, "poi");
        event.lng = number(in, "lng");
        event.lat = number(in, "lat");
        event.description = Backend.string(in, "description");
        for (long member : event.members) {
            if (member != event.owner) {
                backend.notice(member, UPDATED, event.topic, event.owner, aId(event));
            }
        }
        return Reply.json(Reply.code(1));
    }

    private Reply delete(Request request) {
        Event event = owned(request.json(), request.userId);
        if (event == null) {
            return Reply.error("not your event");
        }
        event.deleted = true;
        return Reply.json(Reply.code(1));
    }

    /** userIds "3,7": each removed member gets 37. */
    private Reply deleteMember(Request request) {
        JsonObject in = request.json();
        Event event = owned(in, request.userId);
        if (event == null) {
            return Reply.error("not your event");
        }
        for (String id : Backend.string(in, "userIds").split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            long userId = Long.parseLong(id.trim());
            if (userId != event.owner && event.members.remove(userId)) {
                backend.notice(userId, REMOVED, event.topic, event.owner, aId(event));
            }
        }
        return Reply.json(Reply.code(1));
    }

    /** 32 to every other user whose last place is within 3 km of the event. */
    private Reply roar(Request request) {
        Event event = owned(request.json(), request.userId);
        if (event == null) {
            return Reply.error("not your event");
        }
        for (JsonObject user : backend.users()) {
            long userId = user.get("userId").getAsLong();
            JsonObject location = backend.location(userId);
            if (userId != event.owner && location != null
                    && Backend.distance(event.lng, event.lat, number(location, "lng"), number(location, "lat")) <= ROAR_METRES) {
                backend.notice(userId, NEARBY_CALL, event.topic, event.owner, aId(event));
            }
        }
        return Reply.json(Reply.code(1));
    }

    // -- members --

    /** invites "id,id": 31 to each. Any member may invite. */
    private Reply invite(Request request) {
        JsonObject in = request.json();
        Event event = live(in);
        if (event == null) {
            return Reply.json(Reply.code(2));
        }
        for (String id : Backend.string(in, "invites").split(",")) {
            if (!id.trim().isEmpty() && backend.user(Long.parseLong(id.trim())) != null) {
                backend.notice(Long.parseLong(id.trim()), INVITED, event.topic, request.userId, aId(event));
            }
        }
        return Reply.json(Reply.code(1));
    }

    /** phones "138...,139...": the users among them, with "join" for those already in. */
    private Reply phoneBook(Request request) {
        JsonObject in = request.json();
        Event event = live(in);
        if (event == null) {
            return Reply.json(Reply.code(2));
        }
        JsonArray users = new JsonArray();
        for (String phone : Backend.string(in, "phones").split(",")) {
            String digits = phone.replaceAll("\\D", "");
            if (digits.length() > 11) {
                digits = digits.substring(digits.length() - 11);
            }
            Long userId = backend.userIdByMobile(digits);
            if (userId != null && userId != request.userId) {
                JsonObject user = userRow(userId);
                user.addProperty("mobile", digits);
                user.addProperty("join", event.members.contains(userId));
                users.add(user);
            }
        }
        JsonObject answer = Reply.code(1);
        answer.add("users", users);
        return Reply.json(answer);
    }

    /** invites "id,id": added as members at once, each told with 31. */
    private Reply inviteJoin(Request request) {
        JsonObject in = request.json();
        Event event = live(in);
        if (event == null) {
            return Reply.json(Reply.code(2));
        }
        for (String id : Backend.string(in, "invites").split(",")) {
            if (!id.trim().isEmpty() && backend.user(Long.parseLong(id.trim())) != null
                    && event.members.add(Long.parseLong(id.trim()))) {
                backend.notice(Long.parseLong(id.trim()), INVITED, event.topic, request.userId, aId(event));
            }
        }
        return Reply.json(Reply.code(1));
    }

    /** The joiner is counted and 35 goes to the event's group. */
    private Reply join(Request request) {
        Event event = live(request.json());
        if (event == null) {
            return Reply.json(Reply.code(2));
        }
        if (event.endTime < System.currentTimeMillis()) {
            return Reply.json(Reply.code(3));
        }
        if (event.members.add(request.userId)) {
            JsonObject extra = new JsonObject();
            extra.addProperty("gid", event.id);
            extra.addProperty("gt", event.topic);
            extra.addProperty("gp", event.pics.get(0));
            String nickName = Backend.string(backend.user(request.userId), "nickName");
            backend.notice(groupTopic(event.id), GROUP_JOIN, nickName + "加入了群聊", request.userId, extra.toString());
        }
        return Reply.json(Reply.code(1));
    }

    private Reply quit(Request request) {
        Event event = live(request.json());
        if (event == null || event.owner == request.userId || !event.members.remove(request.userId)) {
            return Reply.json(Reply.code(2));
        }
        return Reply.json(Reply.code(1));
    }

    /** The owner first; isMy when the caller is the owner. The key "members" is left out at the end. */
    private Reply members(Request request) {
        JsonObject in = request.json();
        Event event = live(in);
        if (event == null) {
            return Reply.json(Reply.code(2));
        }
        JsonObject answer = Reply.code(1);
        answer.addProperty("memberCount", event.members.size());
        answer.addProperty("isMy", event.owner == request.userId);
        JsonArray members = Backend.page(new ArrayList<>(event.members), in, 20, this::userRow);
        if (members.size() > 0) {
            answer.add("members", members);
        }
        return Reply.json(answer);
    }

    // -- comments --

    /** The owner gets 30 for another user's comment. */
    private Reply evaluate(Request request) {
        JsonObject in = request.json();
        Event event = live(in);
        String content = Backend.string(in, "content");
        if (event == null) {
            return Reply.json(Reply.code(2));
        }
        if (content == null || content.trim().isEmpty()) {
            return Reply.error("content is required");
        }
        JsonObject evaluate = userRow(request.userId);
        evaluate.addProperty("evaluateId", nextEvaluateId++);
        evaluate.addProperty("content", content);
        evaluate.addProperty("createTime", System.currentTimeMillis());
        evaluate.addProperty("lng", number(in, "lng"));
        evaluate.addProperty("lat", number(in, "lat"));
        event.evaluates.add(evaluate);
        if (event.owner != request.userId) {
            backend.notice(event.owner, EVALUATED, content, request.userId, aId(event));
        }
        JsonObject answer = Reply.code(1);
        answer.add("evaluate", evaluate);
        return Reply.json(answer);
    }

    /** Older than lastId (0: from the newest), newest first; none left answers 3. */
    private Reply evaluates(Request request) {
        JsonObject in = request.json();
        Event event = live(in);
        if (event == null) {
            return Reply.json(Reply.code(2));
        }
        long lastId = in.has("lastId") ? in.get("lastId").getAsLong() : 0;
        int count = integer(in, "count", 20);
        JsonArray page = new JsonArray();
        for (int i = event.evaluates.size() - 1; i >= 0 && page.size() < count; i--) {
            JsonObject evaluate = event.evaluates.get(i);
            if (lastId <= 0 || evaluate.get("evaluateId").getAsLong() < lastId) {
                page.add(evaluate);
            }
        }
        return Reply.list("evaluates", page);
    }

    // -- topics --

    /** By the number of events and followers; an empty page answers 3. */
    private Reply topTopics(Request request) {
        JsonArray page = topicPage(hot(null), request.json(), request.userId);
        return Reply.list("topics", page);
    }

    private Reply unfollowedTopics(Request request) {
        JsonObject answer = Reply.code(1);
        answer.add("topics", topicPage(hot(request.userId), request.json(), request.userId));
        return Reply.json(answer);
    }

    private Reply followedTopics(Request request) {
        JsonObject in = request.json();
        long userId = in.has("userId") ? in.get("userId").getAsLong() : request.userId;
        List<Topic> list = new ArrayList<>();
        for (Topic topic : topicsByName.values()) {
            if (topic.followers.contains(userId)) {
                list.add(topic);
            }
        }
        JsonObject answer = Reply.code(1);
        answer.add("topics", topicPage(list, in, request.userId));
        return Reply.json(answer);
    }

    private Reply searchTopics(Request request) {
        JsonObject in = request.json();
        String key = Backend.string(in, "key");
        if (key == null) {
            return Reply.error("key is required");
        }
        List<Topic> list = new ArrayList<>();
        for (Topic topic : hot(null)) {
            if (topic.name.contains(key.trim())) {
                list.add(topic);
            }
        }
        JsonObject answer = Reply.code(1);
        answer.add("topics", topicPage(list, in, request.userId));
        return Reply.json(answer);
    }

    /** topicIds: one id or several, comma-separated. */
    private Reply follow(Request request) {
        boolean any = false;
        for (String id : Backend.string(request.json(), "topicIds").split(",")) {
            Topic topic = id.trim().isEmpty() ? null : topicsById.get(Long.parseLong(id.trim()));
            if (topic != null) {
                topic.followers.add(request.userId);
                any = true;
            }
        }
        return Reply.json(Reply.code(any ? 1 : 2));
    }

    private Reply cancelFollow(Request request) {
        Topic topic = topicsById.get(request.json().get("topicId").getAsLong());
        if (topic == null) {
            return Reply.json(Reply.code(2));
        }
        topic.followers.remove(request.userId);
        return Reply.json(Reply.code(1));
    }

    /** The topic of that name, made if new. */
    private Reply createTopic(Request request) {
        String name = Backend.string(request.json(), "name");
        if (name == null || name.trim().isEmpty()) {
            return Reply.error("name is required");
        }
        JsonObject answer = Reply.code(1);
        answer.add("topic", topic(topic(name.trim()), request.userId));
        return Reply.json(answer);
    }

    // -- calls --

    /** From the callee's do-not-disturb settings: disturb 0, or callTime 1 and now within callBegin..callEnd. */
    private Reply canCall(Request request) {
        String mobile = Backend.mobile(request.json());
        Long userId = mobile == null ? null : backend.userIdByMobile(mobile);
        if (userId == null) {
            return Reply.json(Reply.code(2));
        }
        JsonObject user = backend.user(userId);
        boolean can = !user.has("disturb") || user.get("disturb").getAsInt() == 0;
        if (!can && user.has("callTime") && user.get("callTime").getAsInt() == 1) {
            LocalTime now = LocalTime.now();
            LocalTime begin = LocalTime.parse(Backend.string(user, "callBegin"));
            LocalTime end = LocalTime.parse(Backend.string(user, "callEnd"));
            can = begin.isBefore(end) ? !now.isBefore(begin) && now.isBefore(end) : !now.isBefore(begin) || now.isBefore(end);
        }
        JsonObject answer = Reply.code(1);
        answer.addProperty("canCall", can);
        return Reply.json(answer);
    }

    // -- helpers --

    static String groupTopic(long activityId) {
        return "g/{\"audience\":" + activityId + "}";
    }

    private List<Event> live() {
        List<Event> list = new ArrayList<>();
        for (Event event : events.values()) {
            if (!event.deleted) {
                list.add(event);
            }
        }
        return list;
    }

    private Event live(JsonObject in) {
        Event event = in.has("activityId") ? events.get(in.get("activityId").getAsLong()) : null;
        return event == null || event.deleted ? null : event;
    }

    private Event owned(JsonObject in, long userId) {
        Event event = live(in);
        return event != null && event.owner == userId ? event : null;
    }

    private JsonArray page(List<Event> list, JsonObject in, long viewer) {
        return Backend.page(list, in, 10, event -> row(event, viewer));
    }

    /** An ActivityInfo: the event with its author's fields, counts, members and newest comments. */
    private JsonObject row(Event event, long viewer) {
        JsonObject row = new JsonObject();
        JsonObject owner = backend.user(event.owner);
        row.addProperty("activityId", event.id);
        row.addProperty("userId", event.owner);
        row.addProperty("nickName", Backend.string(owner, "nickName"));
        row.addProperty("portrait", Backend.string(owner, "portrait"));
        row.addProperty("gender", owner.get("gender").getAsInt());
        row.addProperty("signature", owner.has("description") ? Backend.string(owner, "description") : "");
        row.addProperty("talentStatus", owner.get("talentStatus").getAsInt());
        row.add("mobile", owner.get("mobile"));
        row.addProperty("topic", event.topic);
        row.addProperty("beginTime", event.beginTime);
        row.addProperty("endTime", event.endTime);
        row.addProperty("createTime", event.createTime);
        row.addProperty("poi", event.poi);
        row.addProperty("lng", event.lng);
        row.addProperty("lat", event.lat);
        row.addProperty("description", event.description);
        JsonArray pics = new JsonArray();
        event.pics.forEach(pics::add);
        row.add("pics", pics);
        if (event.album != null && !event.album.isEmpty()) {
            JsonArray album = new JsonArray();
            for (String name : event.album.split(" ")) {
                album.add(name);
            }
            row.add("album", album);
        }
        row.addProperty("personCount", event.personCount);
        row.addProperty("memberCount", event.members.size());
        row.addProperty("evaluateCount", event.evaluates.size());
        row.addProperty("views", event.views);
        row.addProperty("join", event.members.contains(viewer));
        row.addProperty("finished", event.endTime < System.currentTimeMillis());
        JsonArray users = new JsonArray();
        for (long member : event.members) {
            users.add(userRow(member));
        }
        row.add("userInfos", users);
        JsonArray evaluates = new JsonArray();
        for (int i = event.evaluates.size() - 1; i >= 0 && evaluates.size() < DETAIL_COMMENTS; i--) {
            evaluates.add(event.evaluates.get(i));
        }
        row.add("evaluateInfos", evaluates);
        return row;
    }

    /** The fields of a UserInfo that lists show. */
    private JsonObject userRow(long userId) {
        return backend.userRow(userId, "talentStatus", "lng", "lat");
    }

    private Topic topic(String name) {
        Topic topic = topicsByName.get(name);
        if (topic == null) {
            topic = new Topic(nextTopicId++, name);
            topicsByName.put(name, topic);
            topicsById.put(topic.id, topic);
        }
        return topic;
    }

    private JsonObject topic(Topic topic, long viewer) {
        JsonObject row = new JsonObject();
        row.addProperty("topicId", topic.id);
        row.addProperty("name", topic.name);
        row.addProperty("followed", topic.followers.contains(viewer));
        row.addProperty("activityCount", activityCount(topic.name));
        return row;
    }

    private int activityCount(String name) {
        int count = 0;
        for (Event event : live()) {
            if (event.topic.equals(name)) {
                count++;
            }
        }
        return count;
    }

    private boolean followedBy(String name, long userId) {
        Topic topic = topicsByName.get(name);
        return topic != null && topic.followers.contains(userId);
    }

    /** The topics by events plus followers, most first; those the user follows left out when given. */
    private List<Topic> hot(Long unfollowedBy) {
        List<Topic> list = new ArrayList<>();
        for (Topic topic : topicsByName.values()) {
            if (unfollowedBy == null || !topic.followers.contains(unfollowedBy)) {
                list.add(topic);
            }
        }
        Map<Topic, Integer> score = new HashMap<>();
        for (Topic topic : list) {
            score.put(topic, activityCount(topic.name) + topic.followers.size());
        }
        list.sort(Comparator.comparingInt((Topic t) -> -score.get(t)));
        return list;
    }

    private JsonArray topicPage(List<Topic> list, JsonObject in, long viewer) {
        return Backend.page(list, in, 16, topic -> topic(topic, viewer));
    }

    private static String aId(Event event) {
        JsonObject extra = new JsonObject();
        extra.addProperty("aId", event.id);
        return extra.toString();
    }

    private static double number(JsonObject in, String key) {
        JsonElement value = in.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsDouble() : 0;
    }

    private static int integer(JsonObject in, String key, int otherwise) {
        JsonElement value = in.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsInt() : otherwise;
    }
}
