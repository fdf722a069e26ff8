// Stand-in for the app's backend, which can't be had: the calls of questions and shows: questions, answers, comments and likes.
// Every answer is computed from what users sent before.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Questions {

    /** A question (a show is a question with a topic and no domain). */
    private static final class Question {
        long questionId;
        long userId;
        long domainId;
        String content;
        long createTime;
        double lat;
        double lng;
        boolean anonymous;
        int activeTime;
        int visibility;
        String topic;
        JsonArray pics = new JsonArray();
        String poi;
        String link;
        final List<Long> invites = new ArrayList<>();
        final List<Long> sameAskers = new ArrayList<>();
        final List<Answer> answers = new ArrayList<>();
    }

    private static final class Answer {
        long answerId;
        Question question;
        long userId;
        String content;
        long createTime;
        double lat;
        double lng;
        JsonArray pics = new JsonArray();
        String poi;
        String link;
        final List<Long> agreers = new ArrayList<>();
        final List<Comment> comments = new ArrayList<>();
    }

    private static final class Comment {
        long commentId;
        long userId;
        String content;
        long commentedUserId;
        long parentCommentId;
        long createTime;
    }

    /** How far "nearby" reaches when the app sends no radius. */
    private static final int NEARBY_KM = 100;

    private final Backend backend;
    /** Live questions by id, in publishing order; deleted ones are removed. */
    private final Map<Long, Question> questions = new LinkedHashMap<>();
    private final Map<Long, Answer> answers = new HashMap<>();
    private final Map<Long, Comment> comments = new HashMap<>();
    private final Map<Long, Answer> answerOfComment = new HashMap<>();
    /** Ids of questions that were deleted (`_c` 5 instead of 4). */
    private final List<Long> deleted = new ArrayList<>();
    private long nextId = 1000;

    Questions(StandInServer server, Backend backend) {
        this.backend = backend;
        server.app("/m/2/q/publish", true, this::publish);
        server.app("/m/2/q/nearby", true, this::nearby);
        server.app("/m/2/u/questions", true, this::userQuestions);
        server.app("/m/2/q/sameAsk", true, this::sameAsk);
        server.app("/m/2/q/sameAskers", true, this::sameAskers);
        server.app("/m/q/delete", true, this::delete);
        server.app("/m/d/questions", true, this::domainQuestions);
        server.app("/m/2/q/answers", true, this::answers);
        server.app("/m/2/q/answer", true, this::oneAnswer);
        server.app("/m/2/a/publish", true, this::publishAnswer);
        server.app("/m/a/agree", true, this::agree);
        server.app("/m/a/cancelAgree", true, this::cancelAgree);
        server.app("/m/a/delete", true, this::deleteAnswer);
        server.app("/m/2/c/publish", true, this::publishComment);
        server.app("/m/2/c/delete", true, this::deleteComment);
        server.app("/m/2/u/answers", true, this::userAnswers);
        server.control("/standin/questions", "GET", this::list);
    }

    // -- questions --

    /** JSON or multipart: the file parts are the pictures, except the one that link.pics names. */
    private Reply publish(Request request) {
        JsonObject in = request.json();
        String content = Backend.string(in, "content");
        if (content == null || !in.has("lng") || !in.has("lat")) {
            return Reply.error("content, lng and lat are required");
        }
        Question q = new Question();
        q.questionId = nextId++;
        q.userId = request.userId;
        q.domainId = in.has("domainId") ? in.get("domainId").getAsLong() : 0;
        q.content = content;
        q.createTime = System.currentTimeMillis();
        q.lng = in.get("lng").getAsDouble();
        q.lat = in.get("lat").getAsDouble();
        q.anonymous = bool(in, "anonymous");
        q.activeTime = in.has("activeTime") ? in.get("activeTime").getAsInt() : 0;
        q.visibility = in.has("visibility") ? in.get("visibility").getAsInt() : 0;
        q.topic = Backend.string(in, "topic");
        q.poi = Backend.string(in, "poi");
        String[] link = new String[] {Backend.string(in, "link")};
        q.pics = storePictures(request, link);
        q.link = link[0];
        String invites = Backend.string(in, "invites");
        if (invites != null) {
            for (String id : invites.split(",")) {
                if (id.trim().matches("\\d+") && backend.user(Long.parseLong(id.trim())) != null) {
                    q.invites.add(Long.parseLong(id.trim()));
                }
            }
        }
        questions.put(q.questionId, q);
        if (q.domainId > 0) {
            backend.domains.countQuestion(q.domainId, 1);
        }
        for (long invited : q.invites) {
            backend.notice(invited, 11, q.content, q.userId, "{\"qId\":" + q.questionId + "}");
        }
        JsonObject question = new JsonObject();
        question.addProperty("questionId", q.questionId);
        question.addProperty("content", q.content);
        question.addProperty("createTime", q.createTime);
        question.addProperty("lat", q.lat);
        question.addProperty("lng", q.lng);
        question.add("pics", q.pics);
        question.addProperty("activeSeconds", activeSeconds(q));
        question.addProperty("topic", q.topic);
        question.addProperty("anonymous", q.anonymous);
        question.addProperty("visibility", q.visibility);
        if (q.link != null) {
            question.addProperty("link", q.link);
        }
        if (q.poi != null) {
            question.addProperty("poi", q.poi);
        }
        if (!q.invites.isEmpty()) {
            question.add("invitedUsers", invitedUsers(q));
        }
        JsonObject answer = Reply.code(1);
        answer.add("question", question);
        return Reply.json(answer);
    }

    /**
     * category 0: shows (no domain, not anonymous), 1: hot (most answers and likes first),
     * 2: anonymous; others by distance from the lng/lat sent, then newest. Without a radius only
     * those within NEARBY_KM are listed; a radius (km) lists those within it first and then steps
     * over to farther ones, overStepCount counting the rows handed out from beyond it.
     */
    private Reply nearby(Request request) {
        JsonObject in = request.json();
        double lng = in.get("lng").getAsDouble();
        double lat = in.get("lat").getAsDouble();
        int category = in.has("category") ? in.get("category").getAsInt() : 0;
        int radius = in.has("radius") ? in.get("radius").getAsInt() : 0;
        String topic = Backend.string(in, "topic");
        List<Question> found = new ArrayList<>();
        for (Question q : questions.values()) {
            if (q.domainId > 0 || !visibleTo(q, request.userId)) {
                continue;
            }
            if ((category == 2) != q.anonymous) {
                continue;
            }
            if (topic != null && !topic.equals(q.topic)) {
                continue;
            }
            if (radius <= 0 && Backend.distance(lng, lat, q.lng, q.lat) > NEARBY_KM * 1000.0) {
                continue;
            }
            found.add(q);
        }
        Comparator<Question> order = Comparator.comparingDouble(q -> Backend.distance(lng, lat, q.lng, q.lat));
        if (category == 1) {
            order = Comparator.comparingInt((Question q) -> -(q.answers.size() + q.sameAskers.size()));
        }
        if (radius > 0) {
            order = Comparator.comparing((Question q) -> Backend.distance(lng, lat, q.lng, q.lat) > radius * 1000.0)
                    .thenComparing(order);
        }
        found.sort(order.thenComparing(q -> -q.createTime));
        JsonArray list = Backend.page(found, in, 10, q -> listItem(q, request.userId, category == 1));
        if (list.size() == 0 && Backend.skip(in) == 0) {
            return Reply.json(Reply.code(3));
        }
        JsonObject answer = Reply.code(1);
        if (radius > 0) {
            int beyond = 0;
            for (int i = 0; i < Backend.skip(in) + list.size(); i++) {
                if (Backend.distance(lng, lat, found.get(i).lng, found.get(i).lat) > radius * 1000.0) {
                    beyond++;
                }
            }
            answer.addProperty("overStepCount", beyond);
        }
        answer.add("questions", list);
        return Reply.json(answer);
    }

    /** A user's questions, newest first, 'size' after 'lastId'; the author at the top level. */
    private Reply userQuestions(Request request) {
        JsonObject in = request.json();
        long userId = in.get("userId").getAsLong();
        long lastId = in.has("lastId") ? in.get("lastId").getAsLong() : 0;
        int size = in.has("size") ? in.get("size").getAsInt() : 10;
        List<Question> mine = new ArrayList<>();
        for (Question q : questions.values()) {
            if (q.userId == userId && q.domainId == 0 && (userId == request.userId || !q.anonymous)
                    && visibleTo(q, request.userId)) {
                mine.add(0, q);
            }
        }
        JsonArray list = new JsonArray();
        boolean after = lastId == 0;
        for (Question q : mine) {
            if (after && list.size() < size) {
                JsonObject item = listItem(q, request.userId, false);
                if (!q.invites.isEmpty()) {
                    item.add("invitedUsers", invitedUsers(q));
                }
                list.add(item);
            }
            after |= q.questionId == lastId;
        }
        if (list.size() == 0) {
            return Reply.json(Reply.code(3));
        }
        JsonObject answer = Reply.code(1);
        putUser(answer, userId, "nickName");
        answer.add("questions", list);
        return Reply.json(answer);
    }

    /** A like: 3 when already liked; the author gets notice 17. */
    private Reply sameAsk(Request request) {
        Question q = questions.get(request.json().get("questionId").getAsLong());
        if (q == null) {
            return missing(request.json().get("questionId").getAsLong());
        }
        if (q.sameAskers.contains(request.userId)) {
            return Reply.json(Reply.code(3));
        }
        q.sameAskers.add(request.userId);
        if (q.userId != request.userId) {
            backend.notice(q.userId, 17, "赞了你的晒晒", request.userId, "{\"qId\":" + q.questionId + "}");
        }
        JsonObject answer = Reply.code(1);
        answer.addProperty("sameAskCount", q.sameAskers.size());
        return Reply.json(answer);
    }

    /** The likers, latest first, skip/count. */
    private Reply sameAskers(Request request) {
        JsonObject in = request.json();
        Question q = questions.get(in.get("questionId").getAsLong());
        if (q == null) {
            return missing(in.get("questionId").getAsLong());
        }
        List<Long> likers = new ArrayList<>(q.sameAskers);
        Collections.reverse(likers);
        JsonArray askers = Backend.page(likers, in, 10, userId -> backend.userRow(userId, "talentStatus"));
        JsonObject answer = Reply.code(1);
        answer.add("askers", askers);
        return Reply.json(answer);
    }

    /** The author deletes it with its answers. */
    private Reply delete(Request request) {
        long questionId = request.json().get("questionId").getAsLong();
        Question q = questions.get(questionId);
        if (q == null) {
            return missing(questionId);
        }
        if (q.userId != request.userId) {
            return Reply.error("not yours");
        }
        questions.remove(questionId);
        deleted.add(questionId);
        if (q.domainId > 0) {
            backend.domains.countQuestion(q.domainId, -1);
        }
        for (Answer a : q.answers) {
            answers.remove(a.answerId);
        }
        return Reply.json(Reply.code(1));
    }

    /** A domain's questions, newest first, with up to answerCount top answers each. */
    private Reply domainQuestions(Request request) {
        JsonObject in = request.json();
        long domainId = in.get("domainId").getAsLong();
        int top = in.has("answerCount") ? in.get("answerCount").getAsInt() : 3;
        List<Question> found = new ArrayList<>();
        for (Question q : questions.values()) {
            if (q.domainId == domainId && visibleTo(q, request.userId)) {
                found.add(0, q);
            }
        }
        JsonArray list = Backend.page(found, in, 10, q -> {
            JsonObject item = listItem(q, request.userId, true);
            JsonArray topAnswers = item.getAsJsonArray("topAnswers");
            while (topAnswers.size() > top) {
                topAnswers.remove(topAnswers.size() - 1);
            }
            return item;
        });
        return Reply.list("questions", list);
    }

    // -- answers --

    /** The question and a page of its answers (a pinned answerId first), newest first. */
    private Reply answers(Request request) {
        JsonObject in = request.json();
        long questionId = in.get("questionId").getAsLong();
        Question q = questions.get(questionId);
        if (q == null) {
            return missing(questionId);
        }
        long pinned = in.has("answerId") ? in.get("answerId").getAsLong() : 0;
        long lastId = in.has("lastId") ? in.get("lastId").getAsLong() : 0;
        int size = in.has("size") ? in.get("size").getAsInt() : 10;
        List<Answer> ordered = new ArrayList<>(q.answers);
        Collections.reverse(ordered);
        Answer first = answers.get(pinned);
        if (first != null && first.question == q) {
            ordered.remove(first);
            ordered.add(0, first);
        }
        JsonArray list = new JsonArray();
        boolean after = lastId == 0;
        for (Answer a : ordered) {
            if (after && list.size() < size) {
                list.add(answerJson(a, request.userId));
            }
            after |= a.answerId == lastId;
        }
        // The first page always carries the question, answered or not; 3 ends a later page.
        JsonObject answer = Reply.code(list.size() == 0 && lastId != 0 ? 3 : 1);
        answer.add("question", detail(q, request.userId));
        answer.add("answers", list);
        return Reply.json(answer);
    }

    private Reply oneAnswer(Request request) {
        JsonObject in = request.json();
        Answer a = answers.get(in.get("answerId").getAsLong());
        if (a == null) {
            return missing(in.get("questionId").getAsLong());
        }
        JsonObject answer = Reply.code(1);
        answer.add("question", detail(a.question, request.userId));
        answer.add("answer", answerJson(a, request.userId));
        return Reply.json(answer);
    }

    /** JSON or multipart like publish; the asker gets notice 13 with the answer. */
    private Reply publishAnswer(Request request) {
        JsonObject in = request.json();
        long questionId = in.has("questionId") ? in.get("questionId").getAsLong() : 0;
        Question q = questions.get(questionId);
        if (q == null) {
            return missing(questionId);
        }
        String content = Backend.string(in, "content");
        if (content == null) {
            return Reply.error("content is required");
        }
        Answer a = new Answer();
        a.answerId = nextId++;
        a.question = q;
        a.userId = request.userId;
        a.content = content;
        a.createTime = System.currentTimeMillis();
        a.lng = in.has("lng") ? in.get("lng").getAsDouble() : 0;
        a.lat = in.has("lat") ? in.get("lat").getAsDouble() : 0;
        a.poi = Backend.string(in, "poi");
        String[] link = new String[] {Backend.string(in, "link")};
        a.pics = storePictures(request, link);
        a.link = link[0];
        q.answers.add(a);
        answers.put(a.answerId, a);
        if (q.userId != request.userId) {
            backend.notice(q.userId, 13, "回答了你的问题：" + a.content, request.userId,
                    "{\"qId\":" + q.questionId + ",\"aId\":" + a.answerId + "}");
        }
        JsonObject answer = Reply.code(1);
        answer.add("answer", answerJson(a, request.userId));
        return Reply.json(answer);
    }

    private Reply agree(Request request) {
        Answer a = answers.get(request.json().get("answerId").getAsLong());
        if (a == null) {
            return Reply.json(Reply.code(4));
        }
        if (a.agreers.contains(request.userId)) {
            return Reply.json(Reply.code(3));
        }
        a.agreers.add(request.userId);
        JsonObject answer = Reply.code(1);
        answer.addProperty("agreeCount", a.agreers.size());
        return Reply.json(answer);
    }

    private Reply cancelAgree(Request request) {
        Answer a = answers.get(request.json().get("answerId").getAsLong());
        if (a == null) {
            return Reply.json(Reply.code(4));
        }
        if (!a.agreers.remove(request.userId)) {
            return Reply.json(Reply.code(3));
        }
        JsonObject answer = Reply.code(1);
        answer.addProperty("agreeCount", a.agreers.size());
        return Reply.json(answer);
    }

    /** The answerer (or the asker) deletes an answer. */
    private Reply deleteAnswer(Request request) {
        Answer a = answers.get(request.json().get("answerId").getAsLong());
        if (a == null) {
            return Reply.json(Reply.code(4));
        }
        if (a.userId != request.userId && a.question.userId != request.userId) {
            return Reply.error("not yours");
        }
        answers.remove(a.answerId);
        a.question.answers.remove(a);
        return Reply.json(Reply.code(1));
    }

    // -- comments --

    /** A reply to the answer (commentedUserId 0 or the answerer) or to someone's comment on it. */
    private Reply publishComment(Request request) {
        JsonObject in = request.json();
        Answer a = answers.get(in.get("answerId").getAsLong());
        String content = Backend.string(in, "content");
        if (a == null) {
            return Reply.json(Reply.code(4));
        }
        if (content == null || content.trim().isEmpty()) {
            return Reply.error("content is required");
        }
        Comment c = new Comment();
        c.commentId = nextId++;
        c.userId = request.userId;
        c.content = content;
        c.commentedUserId = in.has("commentedUserId") ? in.get("commentedUserId").getAsLong() : 0;
        c.createTime = System.currentTimeMillis();
        for (Comment earlier : a.comments) {
            if (c.commentedUserId != 0 && earlier.userId == c.commentedUserId) {
                c.parentCommentId = earlier.commentId;
            }
        }
        a.comments.add(c);
        comments.put(c.commentId, c);
        answerOfComment.put(c.commentId, a);
        JsonObject comment = commentJson(a, c);
        comment.remove("parentComment");
        comment.addProperty("parentCommentId", c.parentCommentId);
        JsonObject answer = Reply.code(1);
        answer.add("comment", comment);
        return Reply.json(answer);
    }

    private Reply deleteComment(Request request) {
        long commentId = request.json().get("commentId").getAsLong();
        Comment c = comments.get(commentId);
        if (c == null) {
            return Reply.json(Reply.code(4));
        }
        if (c.userId != request.userId) {
            return Reply.error("not yours");
        }
        comments.remove(commentId);
        answerOfComment.remove(commentId).comments.remove(c);
        return Reply.json(Reply.code(1));
    }

    /** A user's answers, newest first, 'size' after 'lastId', each with its question. */
    private Reply userAnswers(Request request) {
        JsonObject in = request.json();
        long userId = in.get("userId").getAsLong();
        long lastId = in.has("lastId") ? in.get("lastId").getAsLong() : 0;
        int size = in.has("size") ? in.get("size").getAsInt() : 10;
        List<Answer> theirs = new ArrayList<>();
        for (Question q : questions.values()) {
            for (Answer a : q.answers) {
                if (a.userId == userId) {
                    theirs.add(a);
                }
            }
        }
        theirs.sort(Comparator.comparingLong((Answer a) -> -a.answerId));
        JsonArray list = new JsonArray();
        boolean after = lastId == 0;
        for (Answer a : theirs) {
            if (after && list.size() < size) {
                JsonObject item = new JsonObject();
                item.addProperty("answerId", a.answerId);
                item.addProperty("questionId", a.question.questionId);
                item.addProperty("content", a.content);
                item.addProperty("createTime", a.createTime);
                item.addProperty("agreed", a.agreers.contains(request.userId));
                item.addProperty("agreeCount", a.agreers.size());
                item.add("pics", a.pics);
                putLinkAndPoi(item, a.link, a.poi);
                JsonObject question = new JsonObject();
                question.addProperty("userId", a.question.userId);
                question.addProperty("content", a.question.content);
                question.add("pics", a.question.pics);
                putLinkAndPoi(question, a.question.link, a.question.poi);
                item.add("questionInfo", question);
                list.add(item);
            }
            after |= a.answerId == lastId;
        }
        if (list.size() == 0) {
            return Reply.json(Reply.code(3));
        }
        JsonObject answer = Reply.code(1);
        putUser(answer, userId, "nickName");
        answer.add("answers", list);
        return Reply.json(answer);
    }

    // -- for other areas --

    /** The users who agreed with an answer, in order, or null when there is no such answer. */
    List<Long> answerAgreers(long answerId) {
        Answer a = answers.get(answerId);
        return a == null ? null : new ArrayList<>(a.agreers);
    }

    /** The answer as the detail screens read it, for the viewer, or null. */
    JsonObject answerInfo(long answerId, long viewerId) {
        Answer a = answers.get(answerId);
        return a == null ? null : answerJson(a, viewerId);
    }

    /** The number of answers a user has, for the profile rows. */
    int answerCount(long userId) {
        int count = 0;
        for (Answer a : answers.values()) {
            count += a.userId == userId ? 1 : 0;
        }
        return count;
    }

    // -- control surface --

    /** The live questions: ids, author, content, topic, domain, likers, invites and answers. */
    private Reply list(Request request) {
        JsonArray list = new JsonArray();
        for (Question q : questions.values()) {
            JsonObject item = new JsonObject();
            item.addProperty("questionId", q.questionId);
            item.addProperty("userId", q.userId);
            item.addProperty("domainId", q.domainId);
            item.addProperty("content", q.content);
            if (q.topic != null) {
                item.addProperty("topic", q.topic);
            }
            item.add("pics", q.pics);
            item.add("sameAskers", ids(q.sameAskers));
            item.add("invites", ids(q.invites));
            JsonArray answerList = new JsonArray();
            for (Answer a : q.answers) {
                JsonObject answer = answerJson(a, 0);
                answer.add("agreers", ids(a.agreers));
                answerList.add(answer);
            }
            item.add("answers", answerList);
            list.add(item);
        }
        return Reply.json(list);
    }

    private static JsonArray ids(List<Long> ids) {
        JsonArray list = new JsonArray();
        for (long id : ids) {
            list.add(id);
        }
        return list;
    }

    // -- shapes --

    private JsonObject listItem(Question q, long viewerId, boolean withTopAnswers) {
        JsonObject item = new JsonObject();
        item.addProperty("questionId", q.questionId);
        putUser(item, q.userId, "nickName");
        item.addProperty("anonymous", q.anonymous);
        item.addProperty("content", q.content);
        item.addProperty("createTime", q.createTime);
        item.addProperty("lat", q.lat);
        item.addProperty("lng", q.lng);
        item.addProperty("answerCount", q.answers.size());
        item.addProperty("activeSeconds", activeSeconds(q));
        item.addProperty("visibility", q.visibility);
        item.addProperty("sameAsk", q.sameAskers.contains(viewerId));
        item.addProperty("sameAskCount", q.sameAskers.size());
        item.add("pics", q.pics);
        if (q.topic != null) {
            item.addProperty("topic", q.topic);
        }
        putLinkAndPoi(item, q.link, q.poi);
        if (withTopAnswers) {
            JsonArray topAnswers = new JsonArray();
            for (int i = q.answers.size() - 1; i >= 0; i--) {
                Answer a = q.answers.get(i);
                JsonObject top = new JsonObject();
                top.addProperty("answerId", a.answerId);
                top.addProperty("content", a.content);
                putUser(top, a.userId, "nickname");
                top.addProperty("mime", a.pics.size() > 0 ? 1 : a.link != null ? 2 : a.poi != null ? 3 : 0);
                topAnswers.add(top);
            }
            item.add("topAnswers", topAnswers);
        }
        return item;
    }

    private JsonObject detail(Question q, long viewerId) {
        JsonObject item = listItem(q, viewerId, false);
        item.addProperty("anonymouos", q.anonymous);
        item.add("invitedUsers", invitedUsers(q));
        return item;
    }

    private JsonObject answerJson(Answer a, long viewerId) {
        JsonObject item = new JsonObject();
        item.addProperty("answerId", a.answerId);
        item.addProperty("questionId", a.question.questionId);
        putUser(item, a.userId, "nickName");
        item.addProperty("content", a.content);
        item.addProperty("createTime", a.createTime);
        item.addProperty("lat", a.lat);
        item.addProperty("lng", a.lng);
        item.addProperty("agreeCount", a.agreers.size());
        item.addProperty("agreed", a.agreers.contains(viewerId));
        item.addProperty("commentCount", a.comments.size());
        item.addProperty("status", 0);
        item.add("pics", a.pics);
        putLinkAndPoi(item, a.link, a.poi);
        JsonObject asker = new JsonObject();
        putUser(asker, a.question.userId, "nickName");
        item.add("questionInfo", asker);
        JsonArray list = new JsonArray();
        for (Comment c : a.comments) {
            list.add(commentJson(a, c));
        }
        item.add("comments", list);
        return item;
    }

    private JsonObject commentJson(Answer a, Comment c) {
        JsonObject item = new JsonObject();
        item.addProperty("commentId", c.commentId);
        item.addProperty("answerId", a.answerId);
        putUser(item, c.userId, "nickName");
        item.addProperty("content", c.content);
        item.addProperty("createTime", c.createTime);
        item.addProperty("commentedUserId", c.commentedUserId);
        JsonObject commented = c.commentedUserId == 0 ? null : backend.user(c.commentedUserId);
        item.addProperty("commentedNickName", commented == null ? "" : Backend.string(commented, "nickName"));
        item.addProperty("commentedGender", commented == null || !commented.has("gender") ? 0 : commented.get("gender").getAsInt());
        item.addProperty("parentComment", c.parentCommentId);
        return item;
    }

    private JsonArray invitedUsers(Question q) {
        JsonArray list = new JsonArray();
        for (long userId : q.invites) {
            list.add(backend.userRow(userId, "talentStatus"));
        }
        return list;
    }

    /** The user's row with talentStatus (Backend.userRow) put into the object, nickName under the given key. */
    private void putUser(JsonObject into, long userId, String nickNameKey) {
        for (Map.Entry<String, JsonElement> entry : backend.userRow(userId, "talentStatus").entrySet()) {
            into.add(entry.getKey().equals("nickName") ? nickNameKey : entry.getKey(), entry.getValue());
        }
    }

    /** link and poi as the JSON strings the app sent; left out when there are none. */
    private static void putLinkAndPoi(JsonObject into, String link, String poi) {
        if (link != null) {
            into.addProperty("link", link);
        }
        if (poi != null) {
            into.addProperty("poi", poi);
        }
    }

    // -- helpers --

    /** Stores the file parts; the one that link[0]'s "pics" names becomes the link's picture. */
    private JsonArray storePictures(Request request, String[] link) {
        JsonObject linkJson = null;
        String linkPic = null;
        if (link[0] != null) {
            try {
                linkJson = Request.parseObject(link[0]);
                linkPic = Backend.string(linkJson, "pics");
            } catch (RuntimeException e) {
                linkJson = null;
            }
        }
        JsonArray pics = new JsonArray();
        for (Request.Part file : request.files()) {
            String id = backend.storePicture(file.data);
            if (file.bareName().equals(linkPic)) {
                linkJson.addProperty("pics", id);
                link[0] = linkJson.toString();
            } else {
                pics.add(id);
            }
        }
        return pics;
    }

    /** The time left of a question that was given hours to live; 0 when it has no limit. */
    private static int activeSeconds(Question q) {
        if (q.activeTime <= 0) {
            return 0;
        }
        long left = q.activeTime * 3600L - (System.currentTimeMillis() - q.createTime) / 1000;
        return (int) Math.max(left, 0);
    }

    /** Private questions (visibility 1) only for the asker and the invited. */
    private static boolean visibleTo(Question q, long viewerId) {
        return q.visibility != 1 || q.userId == viewerId || q.invites.contains(viewerId);
    }

    private Reply missing(long questionId) {
        return Reply.json(Reply.code(deleted.contains(questionId) ? 5 : 4));
    }

    private static boolean bool(JsonObject in, String key) {
        JsonElement value = in.get(key);
        if (value == null || !value.isJsonPrimitive()) {
            return false;
        }
        JsonPrimitive p = value.getAsJsonPrimitive();
        return p.isBoolean() ? p.getAsBoolean() : p.isNumber() ? p.getAsInt() != 0 : "true".equals(p.getAsString());
    }
}
