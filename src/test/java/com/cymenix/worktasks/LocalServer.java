package com.cymenix.worktasks;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** An HTTP server on 127.0.0.1 that a test starts itself: answers every request with status and body. */
final class LocalServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Volatile because the handler runs on the server's thread while the test writes and reads
     * these fields.
     */
    volatile int status = 200;
    volatile String body = "";
    volatile String lastBody;
    volatile String lastAuth;

    LocalServer() throws Exception {
        // Port 0 lets the system pick a free port; url() reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                // The request body is read in full before the answer is sent.
                in.transferTo(buf);
                lastBody = buf.toString(StandardCharsets.UTF_8);
            }
            lastAuth = ex.getRequestHeaders().getFirst("Authorization");
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            // Length -1 tells HttpServer no body follows, which an empty body needs; otherwise the
            // exact byte count is sent.
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        });
        server.start();
    }

    String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    /**
     * Stops at once, without waiting for open exchanges to finish.
     */
    @Override
    public void close() { server.stop(0); }
}
