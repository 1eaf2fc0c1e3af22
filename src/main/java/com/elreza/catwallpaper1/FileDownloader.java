/*
 * Each request runs on the worker thread: DOWNLOADING is sent, fetch streams the body into the
 * file with a PROGRESS broadcast per chunk, and one final broadcast gives the outcome. Every
 * broadcast carries the request's extras, so receivers match it by FROM_URI and TO_PATH. The
 * cancelled flag, set by onDestroy, is polled between chunks.
 */
package com.elreza.catwallpaper1;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, reporting DOWNLOADING, PROGRESS and then DOWNLOADED,
 * ERROR or CANCELLED. A failed or cancelled download leaves no file.
 */
public class FileDownloader extends AudioCacheWorker {
    private static final String BROADCAST = "com.elreza.catwallpaper1.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        send(result(BROADCAST + "DOWNLOADING", request));
        try {
            // Without OVERWRITE a file already at the path counts as downloaded.
            if ((request.getBooleanExtra(EXTRA + "OVERWRITE", false) || !file.exists()) && !fetch(request, file)) {
                // A cancelled fetch has written part of the body, so that file goes.
                file.delete();
                send(result(BROADCAST + "CANCELLED", request));
                return;
            }
            send(result(BROADCAST + "DOWNLOADED", request));
        } catch (IOException e) {
            // HTTP and content type errors throw before the file is opened, so this may delete a
            // file that existed before an OVERWRITE request.
            file.delete();
            send(result(BROADCAST + "ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }

    /**
     * Returns false when the service was stopped during the download.
     */
    private boolean fetch(Intent request, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
        try {
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: text/html; charset=utf-8 is checked as text/html. A
            // missing header or list accepts the body.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // -1 when the length is unknown, passed on as TOTAL_BYTES unchanged.
            long total = connection.getContentLength();
            long bytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked after each read, so a stop is seen only when the next chunk arrives.
                    if (cancelled) return false;
                    out.write(buffer, 0, n);
                    bytes += n;
                    // One broadcast per chunk: a 20000-byte body read in full buffers reports
                    // 8192, 16384 and 20000.
                    send(result(BROADCAST + "PROGRESS", request)
                            .putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }
}
