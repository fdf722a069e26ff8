// Stand-in for the app's backend, which can't be had: a small working replacement on 127.0.0.1 that
// answers the app's calls from what the app sent before. The HTTP side: the dispatch table, the token
// check of tokened calls and the replies. Usage: java standin.StandInServer <port>
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInServer {

    /** The app's URL_BASE ends in this. */
    static final String APP_BASE = "/renrirex";

    interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static final class Route {
        final String method;
        final boolean tokened;
        final Handler handler;

        Route(String method, boolean tokened, Handler handler) {
            this.method = method;
            this.tokened = tokened;
            this.handler = handler;
        }
    }

    private final Backend backend = new Backend();
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Route> prefixRoutes = new LinkedHashMap<>();

    StandInServer() {
        // checkUpdate goes through the app's doTokenedApi, but the splash screen sends it before
        // any login, so it is answered without a token check.
        app("/m/publicKey", false, backend::publicKey);
        app("/m/smsCode", false, backend::smsCode);
        app("/m/login", false, backend::login);
        app("/m/o/checkUpdate", false, backend::checkUpdate);
        app("/m/modifyUser", true, backend::modifyUser);
        app("/m/upLocation", true, backend::upLocation);
        app("/m/img/upload", true, backend::uploadPicture);
        app("/m/o/suggest", true, backend::suggest);
        prefixRoutes.put(APP_BASE + "/m/img/picture/", new Route("GET", false, backend::picture));

        control("/standin/version", "POST", backend::setVersion);
        control("/standin/users", "GET", backend::users);
        control("/standin/feedback", "GET", backend::feedback);

        // Each area's calls in a class of its own, sharing the backend's users, pictures and notices.
        backend.home = new Home(this, backend);
        backend.messages = new Messages(this, backend);
        backend.events = new Events(this, backend);
        backend.profiles = new Profiles(this, backend);
        backend.questions = new Questions(this, backend);
        backend.domains = new Domains(this, backend);
    }

    /** A POST path of the app, under APP_BASE; tokened calls are checked against the user's session. */
    void app(String path, boolean tokened, Handler handler) {
        put(APP_BASE + path, new Route("POST", tokened, handler));
    }

    /** A path of the control surface for the tests and the start command (not used by the app). */
    void control(String path, String method, Handler handler) {
        put(path, new Route(method, false, handler));
    }

    private void put(String path, Route route) {
        if (routes.put(path, route) != null) {
            throw new IllegalStateException("two handlers for " + path);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java standin.StandInServer <port>");
            System.exit(2);
        }
        StandInServer standIn = new StandInServer();
        // The MQTT broker listens on the next port; /m/pushServer names it.
        standIn.backend.messages.startBroker(Integer.parseInt(args[0]) + 1);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", standIn::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stand-in server listening on " + server.getAddress().getPort());
        System.out.flush();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (IllegalArgumentException e) {
            JsonObject json = Reply.code(0);
            json.addProperty("msg", e.getMessage());
            reply = Reply.json(400, json);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String rest = null;
        Route route = routes.get(path);
        if (route == null) {
            for (Map.Entry<String, Route> prefix : prefixRoutes.entrySet()) {
                if (path.startsWith(prefix.getKey())) {
                    route = prefix.getValue();
                    rest = path.substring(prefix.getKey().length());
                }
            }
        }
        if (route == null) {
            return Reply.status(404);
        }
        if (!route.method.equals(exchange.getRequestMethod())) {
            return Reply.status(405);
        }
        Request request = new Request(exchange.getRequestMethod(), path, rest,
                exchange.getRequestHeaders(), exchange.getRequestBody().readAllBytes());
        // One call at a time on the shared state; the app sends calls from several threads.
        synchronized (backend) {
            if (route.tokened && !backend.authorize(request)) {
                return Reply.json(Reply.code(401));
            }
            if (route.tokened && backend.home.banned(request.userId)) {
                return Reply.json(Reply.code(403));
            }
            return route.handler.handle(request);
        }
    }
}
