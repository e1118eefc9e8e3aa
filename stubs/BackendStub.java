/*
 * BackendStub: a stand-in for the back-end server, for the Android client library's tests and for
 * trying the library by hand. It is not the back end: it has only what the library calls, over
 * plain HTTP on 127.0.0.1, with the JDK's com.sun.net.httpserver.
 *
 *   java stubs/BackendStub.java <port> <user>:<password> [<user>:<password> ...]
 *
 * Tests start it in-process: BackendStub.start(0, users) gives the free port it listens on, and
 * BackendStub.stop() ends it. The last path segment of a request decides what it does, whatever
 * comes before it (e.g. http://127.0.0.1:<port>/rest/calc/add is "add"):
 *
 *   POST login    form body authority=<realm>&name=<user>&password=<password>: 200 "SUCCESS" and a
 *                 new session in the cookie "jsessionid=<id>; Path=/" when the name and password
 *                 are those of a user given at the start, else 200 "INCORRECT_USERNAME_PASSWORD".
 *   POST logout   ends the session of the request's jsessionid cookie, if any: 200 "SUCCESS".
 *
 * Every other path is a controller method: 401 and a JSON error payload without a live session;
 * else its body, a JSON object of the method's parameters (an empty body is {}), gives
 * 200 {"result": R} (application/json):
 *
 *   add           R = the sum of the parameters, which must all be numbers: {"a":2,"b":3.5} -> 5.5
 *   concat        R = the parameters' values joined in order, strings as they are and other values
 *                 as JSON: {"a":"x","b":1} -> "x1"
 *   echo          not JSON: answers with the request's body, Content-Type and
 *                 Content-Transfer-Encoding as they came
 *   status        {"code": C}: answers with status C, and for a code other than 2xx a JSON error
 *                 payload whose statusCode is C
 *   sleep         {"millis": M}: answers R = M after M milliseconds
 *   anything else R = the parameters object itself
 *
 * A body that is not a JSON object (or, for add, a parameter that is not a number) gives 400 and a
 * JSON error payload: {"message": ..., "statusCode": 400, "exceptionClass": ...}.
 */
package com.priraro.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the back-end server: login, logout and a few controller paths (see the comment
 * at the top of this file).
 */
public final class BackendStub {
    /** Name of the session cookie. */
    private static final String SESSION_COOKIE = "jsessionid";

    private static HttpServer sServer;
    private static ExecutorService sExecutor;
    private static final Map<String, String> sUsers = new ConcurrentHashMap<>();
    private static final Map<String, String> sSessions = new ConcurrentHashMap<>();
    private static volatile Received sLastRequest;

    /** What the stub received in one request. */
    public static final class Received {
        /** The HTTP method. */
        public final String method;
        /** The request's path (without the query). */
        public final String path;
        /** The request's headers (names looked up ignoring case). */
        private final Headers headers;
        /** The request's body. */
        public final byte[] body;

        Received(String method, String path, Headers headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        /** @return the first value of the header, or null */
        public String header(String name) {
            return headers.getFirst(name);
        }

        /** @return the body as UTF-8 text */
        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private BackendStub() {
    }

    /**
     * Starts the stub on 127.0.0.1 (stopping one already started).
     *
     * @param port the port, or 0 for a free one
     * @param users the users' passwords by name
     * @return the port it listens on
     */
    public static synchronized int start(int port, Map<String, String> users) throws IOException {
        stop();
        sUsers.putAll(users);
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        sExecutor = Executors.newCachedThreadPool();
        sServer.setExecutor(sExecutor);
        sServer.createContext("/", BackendStub::handle);
        sServer.start();
        return sServer.getAddress().getPort();
    }

    /** Stops the stub, if started, and forgets its users and sessions. */
    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sExecutor.shutdownNow();
            sServer = null;
        }
        sUsers.clear();
        sSessions.clear();
        sLastRequest = null;
    }

    /** @return the last request received, or null */
    public static Received lastRequest() {
        return sLastRequest;
    }

    /** Runs the stub until the process is killed. */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/BackendStub.java <port> <user>:<password> ...");
            System.exit(2);
        }
        Map<String, String> users = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            users.put(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        int port = start(Integer.parseInt(args[0]), users);
        System.out.println("BackendStub listening on http://127.0.0.1:" + port + "/ users " + users.keySet());
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            sLastRequest = new Received(ex.getRequestMethod(), path, ex.getRequestHeaders(), body);
            String op = path.substring(path.lastIndexOf('/') + 1);
            String text = new String(body, StandardCharsets.UTF_8);
            if (op.equals("login")) {
                login(ex, text);
            } else if (op.equals("logout")) {
                String session = sessionOf(ex);
                if (session != null) {
                    sSessions.remove(session);
                }
                send(ex, 200, "text/plain", "SUCCESS");
            } else if (sessionOf(ex) == null || !sSessions.containsKey(sessionOf(ex))) {
                sendError(ex, 401, "authentication required", "com.priraro.stubs.AuthenticationRequired");
            } else {
                controller(ex, op, text, body);
            }
        } catch (RuntimeException | InterruptedException e) {
            sendError(ex, 500, String.valueOf(e), e.getClass().getName());
        } finally {
            ex.close();
        }
    }

    private static void login(HttpExchange ex, String form) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String name = fields.get("name");
        String password = fields.get("password");
        if (name != null && password != null && password.equals(sUsers.get(name))) {
            String session = UUID.randomUUID().toString().replace("-", "");
            sSessions.put(session, name);
            ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
            send(ex, 200, "text/plain", "SUCCESS");
        } else {
            send(ex, 200, "text/plain", "INCORRECT_USERNAME_PASSWORD");
        }
    }

    private static void controller(HttpExchange ex, String op, String text, byte[] body)
            throws IOException, InterruptedException {
        if (op.equals("echo")) {
            Headers in = ex.getRequestHeaders();
            for (String name : new String[] {"Content-Type", "Content-Transfer-Encoding"}) {
                if (in.getFirst(name) != null) {
                    ex.getResponseHeaders().add(name, in.getFirst(name));
                }
            }
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            return;
        }
        Map<?, ?> params;
        try {
            Object parsed = text.trim().isEmpty() ? new LinkedHashMap<>() : new Json(text).parse();
            if (!(parsed instanceof Map)) {
                throw new IllegalArgumentException("the body is not a JSON object");
            }
            params = (Map<?, ?>) parsed;
        } catch (RuntimeException e) {
            sendError(ex, 400, "cannot read the request body: " + e.getMessage(), e.getClass().getName());
            return;
        }
        Object result;
        switch (op) {
            case "add":
                double sum = 0;
                for (Map.Entry<?, ?> e : params.entrySet()) {
                    if (!(e.getValue() instanceof Double)) {
                        sendError(ex, 400, "parameter " + e.getKey() + " is not a number",
                                IllegalArgumentException.class.getName());
                        return;
                    }
                    sum += (Double) e.getValue();
                }
                result = sum;
                break;
            case "concat":
                StringBuilder sb = new StringBuilder();
                for (Object v : params.values()) {
                    sb.append(v instanceof String ? (String) v : Json.write(v));
                }
                result = sb.toString();
                break;
            case "status":
                int code = ((Number) params.get("code")).intValue();
                if (code / 100 == 2) {
                    send(ex, code, "application/json", "{\"result\":" + code + "}");
                } else {
                    sendError(ex, code, "status " + code, "com.priraro.stubs.StatusRequested");
                }
                return;
            case "sleep":
                long millis = ((Number) params.get("millis")).longValue();
                Thread.sleep(millis);
                result = millis;
                break;
            default:
                result = params;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", result);
        send(ex, 200, "application/json", Json.write(answer));
    }

    private static String sessionOf(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String c = cookie.trim();
                    if (c.startsWith(SESSION_COOKIE + "=")) {
                        return c.substring(SESSION_COOKIE.length() + 1);
                    }
                }
            }
        }
        return null;
    }

    private static void sendError(HttpExchange ex, int code, String message, String exceptionClass)
            throws IOException {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("message", message);
        error.put("statusCode", code);
        error.put("exceptionClass", exceptionClass);
        send(ex, code, "application/json", Json.write(error));
    }

    private static void send(HttpExchange ex, int code, String contentType, String text)
            throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A small JSON reader (objects, arrays, strings, numbers as Double, booleans, null) and writer. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object parse() {
            Object v = value();
            space();
            if (i != s.length()) {
                throw fail("unexpected text");
            }
            return v;
        }

        private IllegalArgumentException fail(String what) {
            return new IllegalArgumentException(what + " at " + i);
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private boolean take(char c) {
            space();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!take(c)) {
                throw fail("expected '" + c + "'");
            }
        }

        private Object value() {
            space();
            if (i >= s.length()) {
                throw fail("unexpected end");
            }
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (!take('}')) {
                    do {
                        space();
                        String k = string();
                        expect(':');
                        m.put(k, value());
                    } while (take(','));
                    expect('}');
                }
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (!take(']')) {
                    do {
                        l.add(value());
                    } while (take(','));
                    expect(']');
                }
                return l;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            try {
                return Double.valueOf(s.substring(start, i));
            } catch (NumberFormatException e) {
                i = start;
                throw fail("unexpected character");
            }
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') {
                throw fail("expected a string");
            }
            StringBuilder sb = new StringBuilder();
            for (i++; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"') {
                    i++;
                    return sb.toString();
                }
                if (c == '\\' && i + 1 < s.length()) {
                    char e = s.charAt(++i);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u':
                            sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                            i += 4;
                            break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            throw fail("unterminated string");
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(v, sb);
            return sb.toString();
        }

        private static void write(Object v, StringBuilder sb) {
            if (v instanceof Map) {
                sb.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    sb.append(sep);
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                    sep = ",";
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                String sep = "";
                for (Object o : (List<?>) v) {
                    sb.append(sep);
                    write(o, sb);
                    sep = ",";
                }
                sb.append(']');
            } else if (v instanceof String) {
                sb.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        sb.append('\\').append(c);
                    } else if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
                sb.append('"');
            } else if (v instanceof Double && (Double) v == Math.rint((Double) v)
                    && Math.abs((Double) v) < 1e15) {
                sb.append(((Double) v).longValue());
            } else {
                sb.append(v);
            }
        }
    }
}
