/*
 * Base class for the API tests. It starts the embedded host once on a free port, then loads
 * `data.sql` into the database it uses. Helpers post JSON to `/kapi/v2/<path>` as a chosen user
 * and unwrap the JSON envelope's `data` or `errorCode`. Other helpers set a `t_cbi_config` row for
 * the length of a block, or point a config key at a short-lived local HTTP server, and always
 * restore the old value in a `finally`. Every subclass shares this host, port and database, so a
 * test that changes config must go through these helpers.
 */
package kd.ai.chatbi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.bos.db.DB;
import kd.bos.host.HostExample;
import kd.bos.openapi.common.util.IOUtil;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.BeforeClass;
import org.junit.function.ThrowingRunnable;

public abstract class ApiTest {

    /**
     * Zero means the host has not been started yet. The field is static on this class, so all
     * subclasses in the JVM share one host.
     */
    static int port;

    @BeforeClass
    public static synchronized void start() throws Exception {
        // `@BeforeClass` runs once per test class. Without this guard, a second subclass would
        // start another host and run `data.sql` again.
        if (port == 0) {
            // Port 0 lets Jetty bind any free port; the real port is read back from the first
            // connector.
            port = ((ServerConnector) HostExample.start(0).getConnectors()[0]).getLocalPort();
            DB.update("RUNSCRIPT FROM 'classpath:data.sql' CHARSET 'UTF-8'");
        }
    }

    static String send(String path, String userId, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/kapi/v2/" + path).openConnection();
        connection.setRequestProperty("X-User-Id", userId);
        // With no body, the request stays a GET. Asking for the output stream turns it into a POST
        // carrying UTF-8 JSON.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // `getInputStream` throws for error statuses, so any status of 400 or above comes back as
        // text instead. For example, a 429 returns "HTTP 429" and the body is never read.
        return connection.getResponseCode() >= 400 ? "HTTP " + connection.getResponseCode()
                : new String(IOUtil.getByteArray(connection.getInputStream()), StandardCharsets.UTF_8);
    }

    static JSONObject call(String path, String body) throws IOException {
        // Always calls as user 1. `OrderedField` keeps keys in the order the server wrote them, so
        // nested objects re-serialized by `getString` match the literal strings the tests compare.
        return JSON.parseObject(send(path, "1", body), Feature.OrderedField);
    }

    static String data(String path, String body) throws IOException {
        return call(path, body).getString("data");
    }

    static String error(String path, String body) throws IOException {
        return call(path, body).getString("errorCode");
    }

    /**
     * Sets `key` to `value` while `body` runs, then restores the previous value even when `body`
     * throws. A null value on either side means the row is absent.
     */
    static void with(String key, String value, ThrowingRunnable body) throws Throwable {
        // The null default lets a key that had no row be restored by deleting it.
        String old = ChatBiConfig.getConfigValue(key, null);
        set(key, value);
        try {
            body.run();
        } finally {
            set(key, old);
        }
    }

    private static void set(String key, String value) {
        // Delete-then-insert works as an upsert and leaves at most one row per key. For a null
        // value, only the delete runs.
        DB.update("DELETE FROM t_cbi_config WHERE fkey = ?", key);
        if (value != null) {
            DB.update("INSERT INTO t_cbi_config VALUES (?, ?)", key, value);
        }
    }

    /**
     * Serves every path with the text from `answer`, and sets `key` to this server's root URL for
     * the length of `body`.
     */
    static void withServer(String key, Callable<String> answer, ThrowingRunnable body) throws Throwable {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] response;
            try {
                response = answer.call().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                // `HttpHandler.handle` may only throw `IOException`, so a failing or interrupted
                // `answer` is wrapped.
                throw new IOException(e);
            }
            // The length is known up front, so the response is sent with a fixed length rather
            // than chunked.
            exchange.sendResponseHeaders(200, response.length);
            exchange.getResponseBody().write(response);
            exchange.close();
        });
        server.start();
        try {
            with(key, "http://127.0.0.1:" + server.getAddress().getPort() + "/", body);
        } finally {
            // Stops with no grace period, even if `body` failed, so the next call can bind a fresh
            // port.
            server.stop(0);
        }
    }
}
