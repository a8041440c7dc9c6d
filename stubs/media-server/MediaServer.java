package com.privator.five_lights;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The local stand-in for the podcast host, the audio-file host and the Shoutcast radio server
 * that the app's data points at (http://localhost:8765/...); none of them can be had here.
 * Everything it answers comes from the audio files in its folder:
 * <ul>
 * <li>GET /files/&lt;name&gt;: the file, with its content type and length;</li>
 * <li>GET /podcast.xml: an RSS 2.0 feed with one item per audio file;</li>
 * <li>GET /stream: a live audio/mpeg stream looping the folder's mp3 files at the station's
 * bitrate, as one radio station whose position runs with the clock;</li>
 * <li>GET /7.html: the Shoutcast v1 status line of that stream and its listeners.</li>
 * </ul>
 * Run: {@code java stubs/media-server/MediaServer.java [port] [folder]} (default 8765 and
 * stubs/media); it listens on localhost only.
 */
public final class MediaServer {
    /** The stream's bitrate in kbit/s (the files in stubs/media are encoded at it). */
    static final int BITRATE = 16;
    /** Listeners the stream takes at most; more get 503. */
    static final int MAX_LISTENERS = 32;
    private static final int BYTES_PER_SECOND = BITRATE * 1000 / 8;
    private static final long TICK_MS = 200;
    private static final String[][] TYPES = {{".mp3", "audio/mpeg"}, {".ogg", "audio/ogg"},
            {".m4a", "audio/mp4"}, {".aac", "audio/aac"}, {".wav", "audio/wav"}};

    private final HttpServer server;
    private final ExecutorService executor;
    private final File folder;
    private final long startMillis = System.currentTimeMillis();
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<>();

    private MediaServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "media-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts serving the folder on localhost; port 0 takes any free port. */
    public static MediaServer start(int port, File folder) throws IOException {
        MediaServer mediaServer = new MediaServer(port, folder);
        mediaServer.server.start();
        return mediaServer;
    }

    /** The port it listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Closes the port and every open connection, streams included. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: [port] [folder], by default 8765 and stubs/media. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/media");
        MediaServer mediaServer = start(port, folder);
        System.out.println("Serving " + folder + " on http://localhost:" + mediaServer.port() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 404, "text/plain", "Not found");
            } else if (path.startsWith("/files/")) {
                sendFile(exchange, path.substring("/files/".length()));
            } else if (path.equals("/podcast.xml")) {
                send(exchange, 200, "application/rss+xml; charset=utf-8", feed(exchange));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", status());
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } finally {
            exchange.close();
        }
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")
                || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /** The RSS 2.0 feed of the folder's audio files, enclosures pointing back at this server. */
    private String feed(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "localhost:" + port());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n"
                + "<channel>\n<title>" + escape("Local podcast (" + folder.getName() + ")") + "</title>\n"
                + "<link>" + escape(base) + "/</link>\n"
                + "<description>Episodes made from the audio files of the local media stand-in.</description>\n");
        for (File file : audioFiles(null)) {
            String[] tags = tags(file);
            String description = (tags[2] != null ? tags[2] + ", " : "")
                    + (tags[3] != null ? tags[3] + ", " : "") + "file " + file.getName();
            xml.append("<item>\n<title>").append(escape(title(file, tags))).append("</title>\n")
                    .append("<description>").append(escape(description)).append("</description>\n")
                    .append("<pubDate>").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(
                            Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)))
                    .append("</pubDate>\n");
            if (tags[1] != null) {
                xml.append("<itunes:author>").append(escape(tags[1])).append("</itunes:author>\n");
            }
            xml.append("<enclosure url=\"").append(escape(base + "/files/" + file.getName()))
                    .append("\" type=\"").append(contentType(file.getName()))
                    .append("\" length=\"").append(file.length()).append("\"/>\n</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }

    /** Sends the station from where it is now (one second back) until the client leaves. */
    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        boolean full;
        synchronized (this) {
            full = currentListeners >= MAX_LISTENERS;
            if (!full) {
                currentListeners++;
                peakListeners = Math.max(peakListeners, currentListeners);
                uniqueListeners.add(address);
            }
        }
        if (full) {
            send(exchange, 503, "text/plain", "Server full");
            return;
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // This is a plain HTTP 200 with a chunked body and no icy-* headers, unlike a
            // Shoutcast v1 server, which answers with ICY headers.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            long sent = Math.max(0, stationOffset() - BYTES_PER_SECOND);
            while (true) {
                long target = stationOffset();
                while (sent < target) {
                    List<File> files = audioFiles("audio/mpeg");
                    long[] at = locate(files, sent);
                    if (at == null) {
                        return;
                    }
                    File file = files.get((int) at[0]);
                    byte[] bytes = new byte[(int) Math.min(target - sent, file.length() - at[1])];
                    try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                        in.seek(at[1]);
                        in.readFully(bytes);
                    }
                    out.write(bytes);
                    sent += bytes.length;
                }
                out.flush();
                Thread.sleep(TICK_MS);
            }
        } catch (IOException | InterruptedException left) {
            // the client left or the server stopped
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** The Shoutcast v1 status line: current,1,peak,max,unique,bitrate,title. */
    private String status() {
        List<File> files = audioFiles("audio/mpeg");
        long[] at = locate(files, stationOffset());
        String title = at == null ? "" : title(files.get((int) at[0]), tags(files.get((int) at[0])));
        synchronized (this) {
            // The second field, stream status, is always 1 here, whereas a Shoutcast v1 server
            // reports 0 while no source feeds the stream.
            return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + BITRATE + "," + title + "</body></html>";
        }
    }

    /** Bytes the station has sent since it started, at its bitrate. */
    private long stationOffset() {
        return (System.currentTimeMillis() - startMillis) * BYTES_PER_SECOND / 1000;
    }

    /**
     * Where byte {@code offset} of the files played in a loop lies: the file's index and the
     * offset within that file; null when they hold nothing.
     */
    private static long[] locate(List<File> files, long offset) {
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        if (total == 0) {
            return null;
        }
        long position = offset % total;
        int index = 0;
        while (position >= files.get(index).length()) {
            position -= files.get(index++).length();
        }
        return new long[] {index, position};
    }

    /** The folder's audio files by name, only those of the given content type unless null. */
    private List<File> audioFiles(String type) {
        List<File> files = new ArrayList<>();
        File[] all = folder.listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (File file : all) {
                String fileType = contentType(file.getName());
                if (file.isFile() && fileType.startsWith("audio/") && (type == null || type.equals(fileType))) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    /** The file's ID3v1 title, artist, album and year (each null when absent). */
    private static String[] tags(File file) {
        String[] tags = new String[4];
        if (file.length() < 128) {
            return tags;
        }
        byte[] tag = new byte[128];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(file.length() - 128);
            in.readFully(tag);
        } catch (IOException e) {
            return tags;
        }
        if (tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') {
            int[][] fields = {{3, 30}, {33, 30}, {63, 30}, {93, 4}};
            for (int i = 0; i < fields.length; i++) {
                String value = new String(tag, fields[i][0], fields[i][1], StandardCharsets.ISO_8859_1)
                        .replace("\0", "").trim();
                tags[i] = value.isEmpty() ? null : value;
            }
        }
        return tags;
    }

    /** The tag's title, else the file's name without extension. */
    private static String title(File file, String[] tags) {
        String name = file.getName();
        return tags[0] != null ? tags[0] : name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String[] type : TYPES) {
            if (lower.endsWith(type[0])) {
                return type[1];
            }
        }
        return "application/octet-stream";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
