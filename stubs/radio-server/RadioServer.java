/*
 * Stub radio server: a small stand-in for the SHOUTcast-style servers of the stations, which
 * cannot be reached here. It serves the live stream at "/" (the test tone of files/tone.wav,
 * looped for as long as the listener stays), the status page "/7.html" in the seven-field form
 * current,status,peak,max,unique,bitrate,songtitle with the listener figures counted from its own
 * stream connections, and every file of its folder (the stations' .pls and .m3u playlists and
 * audio files). Any other path is 404.
 *
 * Run it on its own from the project's root:
 *   java stubs/radio-server/RadioServer.java [--port 8000] [--dir stubs/radio-server/files]
 *        [--title "Song title"] [--bitrate 128] [--max 32]
 * Tests start it in-process with new RadioServer(port, dir).start() and end it with stop().
 */
package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RadioServer {
    private final int port;
    private final File dir;
    private volatile String songTitle = "Stub Radio - Test Tone";
    private volatile int bitrate = 128;
    private volatile int maxListeners = 32;
    private int current;
    private int peak;
    private final Set<String> unique = new HashSet<>();
    private HttpServer server;
    private ExecutorService executor;

    public RadioServer(int port, File dir) {
        this.port = port;
        this.dir = dir;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setMaxListeners(int maxListeners) {
        this.maxListeners = maxListeners;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                String body;
                synchronized (this) {
                    // The second field is always 1 here, so the page reports a connected source
                    // even with no listeners; SHOUTcast reports 0 when no source feeds the stream.
                    body = "<html><body>" + current + ",1," + peak + "," + maxListeners + "," + unique.size()
                            + "," + bitrate + "," + songTitle + "</body></html>";
                }
                send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(dir, path.substring(1));
                if (path.contains("..") || !file.isFile()) {
                    send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Sends the tone's header, then its samples over and over until the listener hangs up.
     */
    private void stream(HttpExchange exchange) throws IOException {
        byte[] wav = Files.readAllBytes(new File(dir, "tone.wav").toPath());
        synchronized (this) {
            current++;
            peak = Math.max(peak, current);
            unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.getResponseHeaders().set("icy-name", "Stub Radio");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            // No icy-metaint header is sent and a listener's Icy-MetaData request header is
            // ignored, so the stream carries no song titles, while SHOUTcast interleaves metadata
            // blocks when asked.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wav, 0, 44);
            int samples = ByteBuffer.wrap(wav, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            while (!Thread.currentThread().isInterrupted()) {
                out.write(wav, 44, samples);
                out.flush();
                Thread.sleep(500);
            }
        } catch (IOException | InterruptedException e) {
            // The listener hung up, or the server stops.
        } finally {
            synchronized (this) {
                current--;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String contentType(String name) {
        if (name.endsWith(".pls")) {
            return "audio/x-scpls";
        } else if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (name.endsWith(".wav")) {
            return "audio/x-wav";
        }
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        int port = 8000;
        File dir = new File("stubs/radio-server/files");
        RadioServer server = null;
        String title = null;
        Integer bitrate = null;
        Integer max = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--dir": dir = new File(args[i + 1]); break;
                case "--title": title = args[i + 1]; break;
                case "--bitrate": bitrate = Integer.parseInt(args[i + 1]); break;
                case "--max": max = Integer.parseInt(args[i + 1]); break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        server = new RadioServer(port, dir);
        if (title != null) server.setSongTitle(title);
        if (bitrate != null) server.setBitrate(bitrate);
        if (max != null) server.setMaxListeners(max);
        server.start();
        System.out.println("Stub radio server on http://localhost:" + port + "/ serving " + dir);
    }
}
