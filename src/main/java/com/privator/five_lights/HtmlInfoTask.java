/*
 * Turns a stream URL into its server's status page by keeping scheme, host and port and replacing
 * the path with /7.html, downloads that page, and parses its comma-separated status line into a
 * ShoutcastMetadata. doInBackground stores the URL and an error code in fields, and onPostExecute
 * later reads them, so the error it reports belongs to the same run. read decodes the buffered
 * body, and parse picks the body text out and splits it. Every failure returns null with errorCode
 * set, so onPostExecute calls onError before onLoaded.
 */
package com.privator.five_lights;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status of a live stream's Shoutcast server from its 7.html page (listeners,
 * stream status, bitrate, current song) and hands it to its listener.
 */
final class HtmlInfoTask extends AudioLoadTask<String, ShoutcastMetadata> {
    /**
     * The lazy match stops at the first </body>, or at the end of input (\z) when the page has no
     * closing tag. DOTALL lets the body span line breaks, and CASE_INSENSITIVE also accepts
     * <BODY>.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)(?:</body>|\\z)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Captures the value after charset=, stopping at a quote, semicolon or whitespace. For
     * example, text/html; charset="ISO-8859-1" gives ISO-8859-1.
     */
    private static final Pattern CHARSET =
            Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Receives the result of an {@link HtmlInfoTask}.
     */
    interface LoadListener {
        /**
         * Called last in every run that is not cancelled.
         *
         * @param metadata the server's status, or null when it could not be fetched.
         */
        void onLoaded(ShoutcastMetadata metadata);

        /**
         * Called before {@link #onLoaded} when the status could not be fetched.
         *
         * @param url the stream URL the task was given
         * @param code -1 no status page (bad URL or HTTP status), -2 network failure, -3 not a
         *             status line
         */
        void onError(String url, int code);
    }

    private final LoadListener listener;
    /**
     * Kept from doInBackground so that onPostExecute can pass the same URL to onError.
     */
    private String url;
    /** -1 no status page (bad URL or HTTP status), -2 network failure, -3 not a status line. */
    private int errorCode;

    HtmlInfoTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        // Only the first argument is read. A call with no arguments throws
        // ArrayIndexOutOfBoundsException.
        url = urls[0];
        URL page;
        try {
            URL stream = new URL(url);
            // Only http and https are accepted, because the cast to HttpURLConnection below relies
            // on it. Any other scheme counts as having no status page.
            if (!"http".equals(stream.getProtocol()) && !"https".equals(stream.getProtocol())) {
                errorCode = -1;
                return null;
            }
            page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            errorCode = -1;
            return null;
        }
        String text;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) page.openConnection();
            // A Shoutcast v1 server sends the stream instead of the page to other agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A status other than 200 counts as having no status page (-1), not as a network
            // failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -1;
                return null;
            }
            text = read(connection);
        } catch (IOException e) {
            errorCode = -2;
            return null;
        } finally {
            // The finally block releases the connection on every path, including the early return
            // for a bad status.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Parsing runs on text that is already fully buffered, after the connection has been
        // released.
        ShoutcastMetadata metadata = parse(text);
        if (metadata == null) {
            errorCode = -3;
        }
        return metadata;
    }

    /**
     * Reads the whole body as text, in the charset of its content type or else UTF-8.
     */
    private static String read(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        try {
            byte[] buffer = new byte[4096];
            // Reads until end of stream, so the whole page is held in memory before it is decoded.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        String type = connection.getContentType();
        Matcher charset = CHARSET.matcher(type != null ? type : "");
        // An unsupported charset name makes toString throw UnsupportedEncodingException, which is
        // an IOException, so doInBackground reports it as -2.
        return bytes.toString(charset.find() ? charset.group(1) : "UTF-8");
    }

    /**
     * Parses the status line "current,status,peak,max,unique,bitrate,song" within the page's
     * body (or the whole text when there is no body tag); the song may contain commas.
     *
     * @return the status, or null when the text is not a status line.
     */
    private static ShoutcastMetadata parse(String text) {
        Matcher body = BODY.matcher(text);
        // The split limit of 7 keeps commas inside the song. For example,
        // "12,1,40,100,9,128,Artist, Title" gives fields[6] = "Artist, Title".
        String[] fields = (body.find() ? body.group(1) : text).trim().split(",", 7);
        // Text with fewer than seven fields, such as an ordinary HTML page, is not a status line.
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // Each of the first six fields must be a plain integer once trimmed, so a value
                // such as "128kbps" rejects the whole line.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Passes the six numbers in field order, then the trimmed song text.
        return new ShoutcastMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }

    /**
     * On failure reports the error code first; then always hands over the result (null on
     * failure), so that the waiting screen can show what it has.
     */
    @Override
    protected void onPostExecute(ShoutcastMetadata result) {
        // errorCode is read only on failure, and it was set on the same failing path that returned
        // null.
        if (result == null) {
            listener.onError(url, errorCode);
        }
        listener.onLoaded(result);
    }
}
