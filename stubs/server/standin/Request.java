// Stand-in for the app's backend, which can't be had: one request to the stand-in server, with the
// JSON body or the multipart parts (file parts "<file>!<W>x<H>" and a "payload" text part) it carries.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Request {

    private static final Pattern DISPOSITION_PARAM =
            Pattern.compile(";\\s*(name|filename)\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))", Pattern.CASE_INSENSITIVE);

    static final class Part {
        final String name;
        final String filename;
        final byte[] data;

        Part(String name, String filename, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.data = data;
        }

        boolean isFile() {
            return filename != null;
        }

        /** The file name the app put before "!<W>x<H>" in the part name. */
        String bareName() {
            int bang = name.indexOf('!');
            return bang < 0 ? name : name.substring(0, bang);
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    final String method;
    final String path;
    /** For a prefix route, what follows the prefix (e.g. the picture id). */
    final String rest;
    final byte[] body;
    private final Headers headers;
    private List<Part> parts;
    /** Set by the token check of tokened calls. */
    long userId;

    Request(String method, String path, String rest, Headers headers, byte[] body) {
        this.method = method;
        this.path = path;
        this.rest = rest;
        this.headers = headers;
        this.body = body;
    }

    String header(String name) {
        return headers.getFirst(name);
    }

    String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    boolean isMultipart() {
        String type = header("Content-Type");
        return type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/");
    }

    /** The JSON the app sent: the body, or the "payload" part of a multipart body; {} when none. */
    JsonObject json() {
        String text = null;
        if (isMultipart()) {
            for (Part part : parts()) {
                if (!part.isFile() && part.name.equals("payload")) {
                    text = part.text();
                }
            }
        } else {
            text = bodyText();
        }
        return parseObject(text);
    }

    static JsonObject parseObject(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement json = JsonParser.parseString(text);
            if (!json.isJsonObject()) {
                throw new IllegalArgumentException("JSON object expected");
            }
            return json.getAsJsonObject();
        } catch (JsonParseException e) {
            throw new IllegalArgumentException("malformed JSON: " + e.getMessage());
        }
    }

    List<Part> parts() {
        if (parts == null) {
            parts = isMultipart() ? parseMultipart(body, boundary(header("Content-Type"))) : new ArrayList<Part>();
        }
        return parts;
    }

    List<Part> files() {
        List<Part> files = new ArrayList<>();
        for (Part part : parts()) {
            if (part.isFile()) {
                files.add(part);
            }
        }
        return files;
    }

    private static String boundary(String contentType) {
        int at = contentType.toLowerCase(Locale.ROOT).indexOf("boundary=");
        if (at < 0) {
            throw new IllegalArgumentException("multipart without boundary");
        }
        String value = contentType.substring(at + "boundary=".length());
        int semicolon = value.indexOf(';');
        if (semicolon >= 0) {
            value = value.substring(0, semicolon);
        }
        value = value.trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    private static List<Part> parseMultipart(byte[] body, String boundary) {
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, first, 0);
        if (pos < 0) {
            throw new IllegalArgumentException("multipart boundary not found");
        }
        pos += first.length;
        while (true) {
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                return parts;
            }
            if (pos + 1 < body.length && body[pos] == '\r' && body[pos + 1] == '\n') {
                pos += 2;
            }
            int headersEnd = indexOf(body, headerEnd, pos);
            if (headersEnd < 0) {
                throw new IllegalArgumentException("multipart part without headers");
            }
            String partHeaders = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            int dataStart = headersEnd + headerEnd.length;
            int dataEnd = indexOf(body, next, dataStart);
            if (dataEnd < 0) {
                throw new IllegalArgumentException("unterminated multipart part");
            }
            parts.add(part(partHeaders, Arrays.copyOfRange(body, dataStart, dataEnd)));
            pos = dataEnd + next.length;
        }
    }

    private static Part part(String partHeaders, byte[] data) {
        String name = null;
        String filename = null;
        for (String line : partHeaders.split("\r\n")) {
            if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                continue;
            }
            Matcher m = DISPOSITION_PARAM.matcher(line);
            while (m.find()) {
                String value = m.group(2) != null ? m.group(2) : m.group(3);
                if (m.group(1).equalsIgnoreCase("name")) {
                    name = value;
                } else {
                    filename = value;
                }
            }
        }
        if (name == null) {
            throw new IllegalArgumentException("multipart part without a name");
        }
        return new Part(name, filename, data);
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (data[i + j] != target[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
