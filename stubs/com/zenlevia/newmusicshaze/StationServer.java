package com.zenlevia.newmusicshaze;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the radio stations' servers, which can't be had here: a small HTTP server on this
 * machine (port 8000 unless given another) serving what the stations' arrays name.
 * <ul>
 * <li>{@code /NAME.pls}: a playlist file listing the two streams {@code /NAME/1} and {@code /NAME/2};</li>
 * <li>{@code /NAME/N}: a live stream of silent audio that runs until the listener hangs up;</li>
 * <li>{@code /7.html}: Shoutcast stats computed from the server's own state (listeners now,
 * unique and peak, the song on air);</li>
 * <li>{@code /files/NAME.wav}: a one-second silent audio file.</li>
 * </ul>
 * Run it with {@code java -cp target/classes com.zenlevia.newmusicshaze.StationServer [port]}.
 */
public final class StationServer {
    static final int PORT = 8000;
    private static final int MAX_LISTENERS = 100;
    private static final int BITRATE = 128;
    private static StationServer running;

    private final long startedAt = System.currentTimeMillis();
    private final Set<String> uniqueListeners = new HashSet<>();
    private int listeners;
    private int peakListeners;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new StationServer().start(port);
        System.out.println("Stations serving on http://localhost:" + port + "/");
    }

    /**
     * Starts the server on port 8000 unless this process or another one already serves there.
     */
    public static synchronized void ensureRunning() throws IOException {
        if (running == null) {
            StationServer server = new StationServer();
            try {
                server.start(PORT);
            } catch (BindException alreadyServed) {
                // another process serves the stations
            }
            running = server;
        }
    }

    private void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stations");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The song on air changes every minute.
     */
    synchronized String songTitle() {
        return "Quiet Hour - Track " + ((System.currentTimeMillis() - startedAt) / 60000 + 1);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (path.equals("/7.html")) {
            String stats;
            synchronized (this) {
                stats = listeners + "," + 1 + "," + peakListeners + "," + MAX_LISTENERS + ","
                        + uniqueListeners.size() + "," + BITRATE + "," + songTitle();
            }
            reply(exchange, 200, "text/html", "<html><body>" + stats + "</body></html>");
        } else if (path.matches("/[\\w-]+\\.pls")) {
            String name = "http://" + host + path.substring(0, path.length() - 4);
            reply(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=2\n"
                    + "File1=" + name + "/1\nTitle1=" + path.substring(1, path.length() - 4) + " 1\nLength1=-1\n"
                    + "File2=" + name + "/2\nTitle2=" + path.substring(1, path.length() - 4) + " 2\nLength2=-1\nVersion=2\n");
        } else if (path.matches("/files/[\\w-]+\\.wav")) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            byte[] wav = silentWav(8000);
            exchange.sendResponseHeaders(200, wav.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(wav);
            }
        } else if (path.matches("/[\\w-]+/\\d+")) {
            stream(exchange);
        } else {
            reply(exchange, 404, "text/html", "<html><body><h1>Not found</h1></body></html>");
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", exchange.getRequestURI().getPath().substring(1));
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] second = silentWav(8000);
            while (true) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException hungUp) {
            // the listener went away
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * One second of 8-bit mono silence at the given rate, as a WAV file.
     */
    static byte[] silentWav(int rate) {
        byte[] wav = new byte[44 + rate];
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + rate).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(rate);
        java.util.Arrays.fill(wav, 44, wav.length, (byte) 128);
        return wav;
    }
}
