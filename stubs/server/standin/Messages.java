// Stand-in for the app's backend, which can't be had: the calls of messages and push: the MQTT broker, notices and letters.
// Every answer is computed from what users sent before.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.subscriptions.ISubscriptionsDirectory;
import io.moquette.broker.subscriptions.Topic;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

final class Messages {

    /** The official account: its letters are pinned in the app's message list (ids below 2E17). */
    static final long OFFICIAL_ID = 100000000000000001L;
    private static final String GROUP_PREFIX = "g/";
    /** Categories a run may send as a notice through /standin/notice. */
    private static final Set<Integer> NOTICE_CATEGORIES = Set.of(11, 12, 13, 14, 16, 17, 30, 31, 32, 33);

    private final Backend backend;
    /** The embedded MQTT broker, once started. */
    private Server broker;
    private int brokerPort;
    /**
     * Members of each group topic `g/{"audience":<id>}`: the users that subscribed it. The broker keeps
     * no subscription to a group topic (MQTT 3.1.1 would hand a letter back to its sender, who shows it
     * already); a group letter goes to each member's own topic but the sender's.
     */
    private final Map<String, Set<Long>> groups = new HashMap<>();
    /** The topics each client subscribed, as the broker told them (for /standin/subscriptions). */
    private final Map<String, Set<String>> subscribed = new HashMap<>();

    Messages(StandInServer server, Backend backend) {
        this.backend = backend;
        server.app("/m/pushServer", true, this::pushServer);
        server.app("/m/2/a/agrees", true, this::answerAgrees);
        server.app("/m/e/agrees", true, this::evaluationAgrees);
        server.control("/standin/notice", "POST", this::sendNotice);
        server.control("/standin/template", "POST", this::sendTemplate);
        server.control("/standin/published", "GET", request -> Reply.json(backend.published));
        server.control("/standin/subscriptions", "GET", this::subscriptions);
        server.control("/standin/disconnect", "POST", this::disconnect);
    }

    /**
     * Starts the broker on 127.0.0.1:port: username = userId, password = that user's current token;
     * sessions of clients that connect without clean session keep their QoS 1 messages while offline.
     */
    void startBroker(int port) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(port));
        properties.setProperty("websocket_port", "disabled");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("allow_anonymous", "false");
        properties.setProperty("telemetry_enabled", "false");
        properties.setProperty("netty.epoll", "false");
        IAuthenticator authenticator = (clientId, username, password) -> {
            synchronized (backend) {
                try {
                    JsonObject user = backend.user(Long.parseLong(username));
                    return user != null && password != null
                            && new String(password, StandardCharsets.UTF_8).equals(Backend.string(user, "token"));
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        };
        Server server = new Server();
        server.startServer(new MemoryConfig(properties), Collections.singletonList(new GroupRouter()),
                null, authenticator, null);
        broker = server;
        brokerPort = port;
    }

    /** Names the broker; with none started the answer names none and the app leaves push off. */
    Reply pushServer(Request request) {
        JsonObject answer = Reply.code(1);
        if (broker != null) {
            answer.addProperty("name", "renrirex");
            answer.addProperty("hosts", "tcp://127.0.0.1:" + brokerPort);
        }
        return Reply.json(answer);
    }

    /**
     * Hands a published envelope to the broker: a user's topic as it is, a group topic to each member
     * but the sender (0 for the server's own notices, which go to every member).
     */
    void deliver(String topic, JsonObject envelope, long senderId) {
        if (broker == null) {
            return;
        }
        byte[] data = envelope.toString().getBytes(StandardCharsets.UTF_8);
        if (!topic.startsWith(GROUP_PREFIX)) {
            send(topic, data);
            return;
        }
        for (long member : groups.getOrDefault(topic, Collections.emptySet())) {
            if (member != senderId) {
                send(String.valueOf(member), data);
            }
        }
    }

    private void send(String topic, byte[] data) {
        broker.internalPublish(MqttMessageBuilders.publish()
                .topicName(topic)
                .retained(false)
                .qos(MqttQoS.AT_LEAST_ONCE)
                .messageId(1)
                .payload(Unpooled.copiedBuffer(data))
                .build(), "standin");
    }

    /** Keeps the group members and routes the letters clients publish to group topics. */
    private final class GroupRouter extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "standin-groups";
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            error.printStackTrace();
        }

        @Override
        public void onSubscribe(InterceptSubscribeMessage message) {
            String topic = message.getTopicFilter();
            synchronized (backend) {
                subscribed.computeIfAbsent(message.getClientID(), c -> new LinkedHashSet<>()).add(topic);
            }
            if (!topic.startsWith(GROUP_PREFIX)) {
                return;
            }
            synchronized (backend) {
                groups.computeIfAbsent(topic, t -> new LinkedHashSet<>()).add(Long.parseLong(message.getClientID()));
            }
            subscriptions().removeSubscription(new Topic(topic), message.getClientID());
        }

        @Override
        public void onUnsubscribe(InterceptUnsubscribeMessage message) {
            synchronized (backend) {
                subscribed.getOrDefault(message.getClientID(), new LinkedHashSet<>()).remove(message.getTopicFilter());
                Set<Long> members = groups.get(message.getTopicFilter());
                if (members != null) {
                    members.remove(Long.parseLong(message.getClientID()));
                }
            }
        }

        @Override
        public void onPublish(InterceptPublishMessage message) {
            try {
                String topic = message.getTopicName();
                if (!topic.startsWith(GROUP_PREFIX)) {
                    return;
                }
                JsonObject envelope = Request.parseObject(message.getPayload().toString(StandardCharsets.UTF_8));
                synchronized (backend) {
                    deliver(topic, envelope, Long.parseLong(message.getClientID()));
                }
            } finally {
                super.onPublish(message);
            }
        }
    }

    /** The broker's subscription tree (Moquette keeps it private in its dispatcher). */
    private ISubscriptionsDirectory subscriptions() {
        try {
            Field dispatcher = Server.class.getDeclaredField("dispatcher");
            dispatcher.setAccessible(true);
            Object postOffice = dispatcher.get(broker);
            Field subscriptions = postOffice.getClass().getDeclaredField("subscriptions");
            subscriptions.setAccessible(true);
            return (ISubscriptionsDirectory) subscriptions.get(postOffice);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // -- agree lists --

    /**
     * {"questionId","answerId","lastId","count"}: the users who agreed with the answer, `count` of them
     * after the agree `lastId` (an agree's id is its place in the order, from 1); the first page
     * (lastId 0) also carries the answer and its asker. _c 3 when there is no such answer.
     */
    private Reply answerAgrees(Request request) {
        JsonObject in = request.json();
        long answerId = in.has("answerId") ? in.get("answerId").getAsLong() : 0;
        List<Long> agreers = backend.questions.answerAgreers(answerId);
        if (agreers == null) {
            return Reply.json(Reply.code(3));
        }
        long lastId = in.has("lastId") ? in.get("lastId").getAsLong() : 0;
        int count = in.has("count") ? in.get("count").getAsInt() : 10;
        JsonObject answer = Reply.code(1);
        if (lastId == 0) {
            JsonObject info = backend.questions.answerInfo(answerId, request.userId);
            JsonObject question = info.getAsJsonObject("questionInfo").deepCopy();
            question.add("questionId", info.get("questionId"));
            answer.add("question", question);
            answer.add("answer", info);
        }
        answer.add("agrees", agreeRows(agreers, lastId, count));
        return Reply.json(answer);
    }

    /**
     * {"targetUserId","evaluateId","lastId","count"}: the users who agreed with the evaluation, paged as
     * answerAgrees; the first page also carries the evaluated user and the evaluation. _c 3 when there
     * is no such evaluation.
     */
    private Reply evaluationAgrees(Request request) {
        JsonObject in = request.json();
        long targetUserId = in.has("targetUserId") ? in.get("targetUserId").getAsLong() : 0;
        long evaluateId = in.has("evaluateId") ? in.get("evaluateId").getAsLong() : 0;
        JsonObject evaluation = backend.profiles.evaluationOf(targetUserId, evaluateId);
        if (evaluation == null) {
            return Reply.json(Reply.code(3));
        }
        List<Long> agreers = backend.profiles.evaluationAgreers(evaluateId);
        long lastId = in.has("lastId") ? in.get("lastId").getAsLong() : 0;
        int count = in.has("count") ? in.get("count").getAsInt() : 10;
        JsonObject answer = Reply.code(1);
        if (lastId == 0) {
            JsonObject target = backend.user(targetUserId);
            JsonObject user = new JsonObject();
            user.addProperty("userId", targetUserId);
            user.addProperty("nickName", Backend.string(target, "nickName"));
            user.addProperty("portrait", Backend.string(target, "portrait"));
            putZone(user, target);
            answer.add("user", user);
            JsonObject evaluate = evaluation.deepCopy();
            evaluate.addProperty("agreed", agreers.contains(request.userId));
            answer.add("evaluate", evaluate);
        }
        answer.add("agrees", agreeRows(agreers, lastId, count));
        return Reply.json(answer);
    }

    /** The user's province and city, when set as codes (the lists read them as numbers). */
    private static void putZone(JsonObject row, JsonObject user) {
        for (String key : new String[] {"province", "city"}) {
            JsonElement code = user.get(key);
            if (code != null && code.isJsonPrimitive() && code.getAsString().matches("\\d+")) {
                row.addProperty(key, code.getAsInt());
            }
        }
    }

    /** Rows as the agree lists read them: each agreeing user with its place; province and city when set as codes. */
    private JsonArray agreeRows(List<Long> agreers, long lastId, int count) {
        JsonArray rows = new JsonArray();
        for (int i = (int) lastId; i < agreers.size() && rows.size() < count; i++) {
            JsonObject user = backend.user(agreers.get(i));
            JsonObject row = new JsonObject();
            row.addProperty("agreeId", i + 1);
            row.addProperty("userId", agreers.get(i));
            row.addProperty("nickName", Backend.string(user, "nickName"));
            row.addProperty("portrait", Backend.string(user, "portrait"));
            row.add("gender", user.get("gender"));
            JsonObject place = backend.location(agreers.get(i));
            if (place != null) {
                row.add("lng", place.get("lng"));
                row.add("lat", place.get("lat"));
            }
            putZone(row, user);
            rows.add(row);
        }
        return rows;
    }

    // -- control surface --

    /**
     * {"mobile","text"[,"category":16,"fromMobile","extra"]}: a notice of the category (a system notice,
     * 16, by default) to the user of the number, from the user of fromMobile.
     */
    private Reply sendNotice(Request request) {
        JsonObject in = request.json();
        Long to = userOf(in, "mobile");
        String text = Backend.string(in, "text");
        int category = in.has("category") ? in.get("category").getAsInt() : 16;
        if (to == null || text == null || !NOTICE_CATEGORIES.contains(category)) {
            return Reply.error("a known mobile, text and a notice category are required");
        }
        Long from = userOf(in, "fromMobile");
        backend.notice(to, category, text, from == null ? 0 : from, Backend.string(in, "extra"));
        return Reply.json(Reply.code(1));
    }

    /** {"mobile","text","link","pic","url"[,"name"]}: an official template letter (10) to the user. */
    private Reply sendTemplate(Request request) {
        JsonObject in = request.json();
        Long to = userOf(in, "mobile");
        if (to == null || Backend.string(in, "text") == null) {
            return Reply.error("a known mobile and text are required");
        }
        JsonObject template = new JsonObject();
        for (String key : new String[] {"link", "pic", "text", "url"}) {
            String value = Backend.string(in, key);
            template.addProperty(key, value == null ? "" : value);
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("b", template.toString());
        payload.addProperty("u", OFFICIAL_ID);
        String name = Backend.string(in, "name");
        payload.addProperty("n", name == null ? "系统通知" : name);
        payload.addProperty("p", "");
        payload.addProperty("g", 0);
        backend.publish(String.valueOf(to), 10, payload);
        return Reply.json(Reply.code(1));
    }

    /** {"mobile"}: the broker drops that user's connection, as a lost network would; the session stays. */
    private Reply disconnect(Request request) {
        Long user = userOf(request.json(), "mobile");
        if (user == null || broker == null || !broker.disconnectClient(String.valueOf(user))) {
            return Reply.error("no connected client of that mobile");
        }
        return Reply.json(Reply.code(1));
    }

    /** {"<clientId>":[topics]}: what each client has subscribed. */
    private Reply subscriptions(Request request) {
        JsonObject answer = new JsonObject();
        for (Map.Entry<String, Set<String>> entry : subscribed.entrySet()) {
            JsonArray topics = new JsonArray();
            entry.getValue().forEach(topics::add);
            answer.add(entry.getKey(), topics);
        }
        return Reply.json(answer);
    }

    private Long userOf(JsonObject in, String key) {
        String mobile = Backend.string(in, key);
        return mobile == null ? null : backend.userIdByMobile(mobile);
    }
}
