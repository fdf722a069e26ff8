// Stand-in for the app's backend, which can't be had: one answer of the stand-in server.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

final class Reply {

    // Compact output: the app looks for the exact text "_c":401 and "_c":403.
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final int status;
    final String contentType;
    final byte[] body;

    private Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    static Reply json(JsonElement json) {
        return json(200, json);
    }

    static Reply json(int status, JsonElement json) {
        return new Reply(status, "application/json; charset=utf-8",
                GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    static Reply bytes(String contentType, byte[] body) {
        return new Reply(200, contentType, body);
    }

    static Reply status(int status) {
        return new Reply(status, "text/plain; charset=utf-8",
                (status + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** {"_c":code} to add keys to. */
    static JsonObject code(int code) {
        JsonObject json = new JsonObject();
        json.addProperty("_c", code);
        return json;
    }

    /** {"_c":1,key:list}, or {"_c":3} when the list is empty. */
    static Reply list(String key, JsonArray list) {
        if (list.size() == 0) {
            return json(code(3));
        }
        JsonObject answer = code(1);
        answer.add(key, list);
        return json(answer);
    }

    /** {"_c":0,"msg":msg}: a refusal the callers treat as a failure. */
    static Reply error(String msg) {
        JsonObject json = code(0);
        json.addProperty("msg", msg);
        return json(json);
    }
}
