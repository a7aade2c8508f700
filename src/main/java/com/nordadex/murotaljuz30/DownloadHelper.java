/*
 * Streams an HTTP response into a sibling file named with .tmp, then renames it onto the target
 * once the body is complete. Status and content type are checked before any file is created. The
 * listener receives the announced length, supplies the step size, and gets progress after each
 * step and once at the end. It may stop the download, which deletes the partial file. The
 * connection is always disconnected.
 */
package com.nordadex.murotaljuz30;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL over HTTP into the file's ".tmp" sibling and renames it onto the file once the
 * body is complete, so a broken download never looks complete.
 */
final class DownloadHelper {

    interface ProgressListener {
        int getProgressStepBytes();

        /** Returns true to stop the download. */
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    private DownloadHelper() {
    }

    static void download(String url, File file, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any non-2xx code, e.g. 404 or an unfollowed 3xx, fails before the file is created.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // E.g. "Text/HTML; charset=utf-8" is compared as text/html, so the set must hold
                // lowercase types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + url);
                }
            }
            // An unknown length (-1) is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            File temp = new File(file.getPath() + ".tmp");
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // Reports come each time the running total reaches the next step; e.g. with a step
                // of 100000 and full 8192-byte reads, the first report is at 106496 bytes and the
                // next at 206496 or later.
                long nextReport = listener.getProgressStepBytes();
                int count;
                // stopped is tested before each read, so a stop request ends the loop without
                // reading more.
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextReport) {
                        stopped = listener.onProgress(bytes);
                        nextReport = bytes + listener.getProgressStepBytes();
                    }
                }
                // A final report with the total, unless the download is already stopped; its
                // answer can still cancel a body that was fully read.
                stopped = stopped || listener.onProgress(bytes);
            } finally {
                // Closed before the rename so every byte is flushed and the file can be moved.
                out.close();
                in.close();
            }
            if (stopped) {
                // A stopped download deletes its partial file and returns without an exception,
                // leaving the target untouched.
                temp.delete();
            } else if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to write " + file);
            }
        } finally {
            connection.disconnect();
        }
    }
}
