/*
 * Stand-in for the app's server, which cannot be had here: a small working server on the JDK's own
 * HTTP server, for runs and tests on this machine. It signs users in from a users file (one a line:
 * email,password,organisation,camp name; the sign-in sends them as a form body), tells its current time and keeps the records the app sends.
 *
 * Run: java stubs/SyncServer.java <port> <users file>
 * and start the app with -Dbase.url=http://127.0.0.1:<port>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every successful sign-in, by the login form or by signIn, adds a fresh random token to a
 * concurrent set, and the time and record handlers check their token query parameter against it,
 * so a client must sign in before either answers with data; no token is ever removed. Rejections
 * differ: a failed sign-in and a record with a bad token still get status 200 (an error object or
 * false), while the time handler answers 401. Accepted record bodies go into a synchronized list
 * for getRecords, and the server starts listening on loopback inside the constructor.
 */
public class SyncServer {
    private final HttpServer server;
    private final List<String[]> users = new ArrayList<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<String> records = Collections.synchronizedList(new ArrayList<String>());

    public SyncServer(int port, Path usersFile) throws IOException {
        for (String line : Files.readAllLines(usersFile, StandardCharsets.UTF_8)) {
            String[] user = line.split(",", 4);
            if (user.length == 4) {
                users.add(user);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/dy-manager/REST/LoginTokenSiteManager", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = parameters(read(exchange.getRequestBody()));
                String[] user = findUser(form.get("loginUsername"), form.get("loginPassword"), form.get("loginOrgName"));
                if (user == null) {
                    answer(exchange, 200, "{\"error\": \"Invalid user name, password or organisation\"}");
                    return;
                }
                answer(exchange, 200, "{\"token\": " + quote(newToken()) + ", \"campName\": " + quote(user[3]) + "}");
            }
        });
        server.createContext("/dy-manager/REST/CurrentTimeData", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (tokens.contains(query(exchange).get("token"))) {
                    answer(exchange, 200, "[{\"currentTime\": " + System.currentTimeMillis() + "}]");
                } else {
                    answer(exchange, 401, "[]");
                }
            }
        });
        server.createContext("/dy-manager/LCPSiteManagerLog", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = query(exchange);
                String body = read(exchange.getRequestBody());
                if (!tokens.contains(query.get("token"))) {
                    answer(exchange, 200, "false");
                    return;
                }
                records.add(body);
                System.out.println("record " + query.get("uniqueCode") + " type " + query.get("type") + ": " + body);
                answer(exchange, 200, "true");
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The JSON bodies of the records received, oldest first. */
    public List<String> getRecords() {
        return records;
    }

    /** Signs a user in as the login request does: the new token, or null. */
    public String signIn(String email, String password, String organisation) {
        return findUser(email, password, organisation) == null ? null : newToken();
    }

    private String newToken() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    private String[] findUser(String email, String password, String organisation) {
        for (String[] user : users) {
            if (user[0].trim().equalsIgnoreCase(email) && user[1].equals(password)
                    && user[2].trim().equalsIgnoreCase(organisation)) {
                return user;
            }
        }
        return null;
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        return parameters(exchange.getRequestURI().getRawQuery());
    }

    /** Decodes "name=value&..." as a URL query or a form body carries it. */
    private static Map<String, String> parameters(String raw) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return result;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") || body.startsWith("[")
                ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        SyncServer server = new SyncServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Listening on 127.0.0.1:" + server.getPort());
    }
}
