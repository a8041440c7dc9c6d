/*
 * Runs download requests from start intents through a queue that one worker thread drains, and
 * reports each request's progress and outcome by local broadcast. onStartCommand either queues a
 * request and starts the worker when none is running, or handles a CANCEL. A CANCEL drops matching
 * queued requests and flags the running one. work takes requests one at a time under the queue
 * lock. download streams each one into a .part file and broadcasts DOWNLOADING, then PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR. The queue's monitor also guards worker, current and
 * lastStartId.
 */
package com.privator.five_lights;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Downloads a URL into a file. Requests run one at a time, in order, on the service's own worker
 * thread, so that a CANCEL can reach the service while a download runs. The data goes to TO_PATH
 * plus ".part" and is renamed to TO_PATH once complete, so TO_PATH exists only for a whole file.
 * Every broadcast carries all extras of its request.
 */
public class FileDownloader extends Service {
    private static final String ACTION_CANCEL = "com.privator.five_lights.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.privator.five_lights.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.privator.five_lights.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.privator.five_lights.extra.TO_PATH";

    /**
     * At most one PROGRESS broadcast in this many milliseconds, since each one re-posts the
     * download notification.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    private final LinkedList<Intent> queue = new LinkedList<>();
    private Thread worker;
    private Intent current;
    /**
     * volatile because the main thread sets it during a CANCEL while the worker reads it between
     * buffer reads. work resets it for each request.
     */
    private volatile boolean cancelled;
    /**
     * stopSelf with this id stops the service only when no newer start has arrived, so a request
     * queued in the meantime keeps it running.
     */
    private int lastStartId;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (queue) {
            lastStartId = startId;
            if (ACTION_CANCEL.equals(intent.getAction())) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                for (Iterator<Intent> it = queue.iterator(); it.hasNext(); ) {
                    Intent request = it.next();
                    // Matching is by FROM_URI only, so every queued request for that address is
                    // cancelled, whatever its TO_PATH.
                    if (fromUri != null && fromUri.equals(request.getStringExtra(EXTRA_FROM_URI))) {
                        it.remove();
                        broadcast("CANCELLED", request);
                    }
                }
                // The running download sees the flag between reads and reports CANCELLED itself.
                if (current != null && fromUri != null && fromUri.equals(current.getStringExtra(EXTRA_FROM_URI))) {
                    // Set only for the running request; a CANCEL for another address leaves the
                    // running download alone.
                    cancelled = true;
                }
                // With no worker, nothing else would stop the service, so the cancel's own start
                // id stops it.
                if (worker == null) {
                    stopSelf(startId);
                }
            } else {
                queue.add(intent);
                // A new thread starts only when none is running; the running worker picks up later
                // requests in its loop.
                if (worker == null) {
                    worker = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            work();
                        }
                    }, "FileDownloader");
                    worker.start();
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Runs the queued requests until none is left, then stops the service.
     */
    private void work() {
        while (true) {
            Intent request;
            synchronized (queue) {
                current = null;
                if (queue.isEmpty()) {
                    // worker is cleared and the service stopped under the lock, so a request
                    // queued right after sees no worker and starts a new thread.
                    worker = null;
                    stopSelf(lastStartId);
                    return;
                }
                request = queue.removeFirst();
                current = request;
                // Reset under the lock together with current, so a cancel meant for the previous
                // request cannot carry over to this one.
                cancelled = false;
            }
            download(request);
        }
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        File target = new File(request.getStringExtra(EXTRA_TO_PATH));
        // Unless OVERWRITE is true, an existing TO_PATH counts as complete and is reported
        // DOWNLOADED without any network use.
        if (!request.getBooleanExtra("com.privator.five_lights.extra.OVERWRITE", false) && target.exists()) {
            broadcast("DOWNLOADED", request);
            return;
        }

        broadcast("DOWNLOADING", request);
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setInstanceFollowRedirects(true);
            // A connect that takes longer than 15 s, or a read stall of 30 s, throws an
            // IOException that the catch below reports as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.privator.five_lights.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int status = connection.getResponseCode();
            // Any status outside 200–299, for example 404, is reported as "HTTP 404" before
            // anything is written.
            if (status < 200 || status >= 300) {
                error(request, "HTTP " + status);
                return;
            }
            // Parameters such as "; charset=utf-8" are left out of the comparison.
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.privator.five_lights.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                int semicolon = type.indexOf(';');
                // Example: "Text/HTML; charset=utf-8" becomes "text/html" before the lookup, so
                // entries in the list must be lower-case to match.
                String mimeType = (semicolon >= 0 ? type.substring(0, semicolon) : type).trim().toLowerCase();
                if (unacceptable.contains(mimeType)) {
                    error(request, "Unacceptable content type " + mimeType);
                    return;
                }
            }

            // getContentLengthLong gives -1 when the size is unknown, and receivers then see
            // TOTAL_BYTES as 0.
            long total = Math.max(connection.getContentLengthLong(), 0);
            File parent = target.getParentFile();
            if (parent != null) {
                // The mkdirs result is not checked; if the folder is still missing, the
                // FileOutputStream below throws and the download ends as ERROR.
                parent.mkdirs();
            }
            long done = 0;
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check follows a read, so a cancel ends the loop at the next chunk, and
                    // that chunk is not written.
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // nanoTime divided by 1,000,000 gives a monotonic clock in ms. lastReport
                    // starts at 0, so the first chunk always reports, and after that reports come
                    // at least 250 ms apart.
                    long now = System.nanoTime() / 1000000;
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        // A new intent carries the request's extras plus the byte counts, so the
                        // queued request itself is not changed.
                        Intent progress = new Intent().putExtras(request);
                        progress.putExtra("com.privator.five_lights.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.privator.five_lights.extra.TOTAL_BYTES", total);
                        broadcast("PROGRESS", progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            // Checked again after the loop, so a cancel that lands after the last read still
            // discards the finished part file.
            if (cancelled) {
                part.delete();
                broadcast("CANCELLED", request);
            } else if (part.renameTo(target)) {
                broadcast("DOWNLOADED", request);
            } else {
                part.delete();
                error(request, "Unable to move " + part.getName() + " to " + target.getName());
            }
        } catch (IOException e) {
            // Any IOException, such as a timeout or a write failure, removes the partial file and
            // reports the exception text.
            part.delete();
            error(request, e.toString());
        } finally {
            // Runs on every path, including the early returns for a bad status or content type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void error(Intent request, String message) {
        Intent error = new Intent().putExtras(request);
        error.putExtra("com.privator.five_lights.extra.ERROR_MESSAGE", message);
        broadcast("ERROR", error);
    }

    /**
     * Sends FileDownloader.broadcast.&lt;event&gt; with all extras of the given intent.
     */
    private void broadcast(String event, Intent extras) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only; binding returns no binder.
        return null;
    }
}
