/*
 * STAND-IN for the media server that the remote track and the live stream of the app's playlists
 * come from, which cannot be had here. Run it with
 *
 *     java stubs/MediaServer.java [PORT [FOLDER [MAX_LISTENERS [BITRATE]]]]
 *
 * (defaults: 18765, stubs/media, 32 and 24). It listens on 127.0.0.1 and serves:
 *   /files/NAME  the file NAME of the folder (the remote track, or a remote M3U or PLS);
 *   /stream      a live stream: the folder's audio files sent one after the other, in a loop, at
 *                the bitrate, to each listener until it hangs up;
 *   /7.html      the stream's SHOUTcast-style status line, counted from the real connections:
 *                current listeners, status (1), peak listeners, max listeners, unique listeners,
 *                bitrate and the title of the file last sent.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;

public class MediaServer {
    private final File folder;
    private final int maxListeners;
    private final int bitrate;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private String songTitle = "";

    MediaServer(File folder, int maxListeners, int bitrate) {
        this.folder = folder;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/media");
        MediaServer media = new MediaServer(folder, args.length > 2 ? Integer.parseInt(args[2]) : 32,
                args.length > 3 ? Integer.parseInt(args[3]) : 24);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/files/", media::file);
        server.createContext("/stream", media::stream);
        server.createContext("/7.html", media::status);
        server.start();
        System.out.println("Media server on http://127.0.0.1:" + port + "/ serving " + folder.getAbsolutePath());
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".m3u")) return "audio/x-mpegurl";
        if (lower.endsWith(".pls")) return "audio/x-scpls";
        return "application/octet-stream";
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        if (name.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private File[] audioFiles() {
        File[] files = folder.listFiles((dir, name) -> !contentType(name).equals("application/octet-stream")
                && contentType(name).startsWith("audio/") && !name.endsWith(".m3u") && !name.endsWith(".pls"));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private void stream(HttpExchange exchange) throws IOException {
        File[] files = audioFiles();
        if (files.length == 0) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(files[0].getName()));
        exchange.sendResponseHeaders(200, 0);
        long bytesPerSecond = bitrate * 1000L / 8;
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; ; i = (i + 1) % files.length) {
                synchronized (this) {
                    songTitle = files[i].getName().replaceFirst("\\.[^.]*$", "").replace('-', ' ');
                }
                byte[] data = Files.readAllBytes(files[i].toPath());
                for (int offset = 0; offset < data.length; offset += bytesPerSecond / 4) {
                    out.write(data, offset, (int) Math.min(bytesPerSecond / 4, data.length - offset));
                    out.flush();
                    Thread.sleep(250);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener hung up.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            line = currentListeners + ",1," + peakListeners + "," + maxListeners + "," + uniqueListeners.size() + ","
                    + bitrate + "," + songTitle;
        }
        byte[] body = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line + "</body></html>")
                .getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
