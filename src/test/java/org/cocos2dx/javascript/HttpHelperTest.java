/*
 * Checks HttpHelper.sendRequest end to end against a local HTTP server. The param goes out as a
 * POST body, and the reply's lines come back joined with no separator. A second call, to a port
 * that was just closed, shows a connection failure arriving as onError. send turns the callback
 * into a blocking return value.
 */
package org.cocos2dx.javascript;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class HttpHelperTest {
    /** The reply sendRequest hands its callback, or null for onError. */
    private static String send(String url, String param) throws Exception {
        // The future carries the callback's result back to the test, whichever thread the callback
        // runs on. get waits at most ten seconds.
        CompletableFuture<String> reply = new CompletableFuture<>();
        HttpHelper.sendRequest(url, param, new HttpCallback() {
            public void onSuccess(String result) {
                reply.complete(result);
            }

            public void onError() {
                reply.complete(null);
            }
        });
        return reply.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void postsBodyAndJoinsReplyLinesOrReportsError() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        StringBuilder request = new StringBuilder();
        server.createContext("/", exchange -> {
            request.append(exchange.getRequestMethod()).append(' ')
                    .append(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // The reply has two lines, a and b. sendRequest gives ab, so line breaks are dropped.
            byte[] body = "a\nb".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            assertEquals("ab", send("http://localhost:" + server.getAddress().getPort() + "/", "uid=7"));
            assertEquals("POST uid=7", request.toString());
        } finally {
            server.stop(0);
        }

        int closedPort;
        // The socket closes when the try block ends, leaving a port with no listener for the error
        // case.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertNull(send("http://localhost:" + closedPort + "/", "uid=7"));
    }
}
