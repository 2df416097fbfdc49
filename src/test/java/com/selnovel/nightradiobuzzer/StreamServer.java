/*
 * Runs a JDK HttpServer on the loopback address. Requests ending in .m3u, .pls or .asx get a list
 * naming the server's own /stream.mp3, /stream.mp3 gets 64 KiB of zero bytes, and any other path
 * gets 404. url builds addresses on the port the system chose. playable registers that stream with
 * ShadowMediaPlayer so the shadow player treats it as lasting the given time.
 */
package com.selnovel.nightradiobuzzer;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Serves stream lists and a stream on this machine, as a radio station's server would. */
public final class StreamServer implements AutoCloseable {

    private final HttpServer server;

    public StreamServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            // Suffix checks on the path mean that any path ending in .m3u, .pls or .asx gets that
            // kind of list.
            if (path.endsWith(".m3u")) {
                body = ("#EXTM3U\n" + url("/stream.mp3") + "\n").getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith(".pls")) {
                body = ("[playlist]\nFile1=" + url("/stream.mp3") + "\nNumberOfEntries=1\n").getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith(".asx")) {
                body = ("<asx version=\"3.0\"><entry><ref href=\"" + url("/stream.mp3") + "\" /></entry></asx>").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/stream.mp3")) {
                body = new byte[64 * 1024];
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Sending the exact length gives a fixed-length response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The device can play this server's stream, which lasts the given time. */
    public void playable(android.content.Context context, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, android.net.Uri.parse(url("/stream.mp3"))),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }
}
