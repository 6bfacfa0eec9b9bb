/*
 * Streams a URL into a file in chunks of the listener's size. It checks the HTTP status and
 * content type before any byte is written, and after each chunk reports progress, which the
 * listener can use to stop the transfer.
 */
package com.beltenor.roro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

final class DownloadUtils {
    interface ProgressListener {
        /**
         * Called after each chunk is written. Answers true to stop the transfer.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long bytes);

        int getChunkSize();
    }

    private DownloadUtils() {
    }

    /**
     * Fetches uri into dst. An HTTP error or an unacceptable content type fails with an
     * IOException that says why. No partial file is left at dst after a failure or a cancel.
     */
    static void downloadFile(String uri, File dst, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        URLConnection connection = new URL(uri).openConnection();
        if (acceptHeader != null) {
            // Set before getResponseCode sends the request, because request properties cannot be
            // changed after connecting.
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            int code = http.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + uri);
            }
        }
        String contentType = connection.getContentType();
        if (contentType != null && unacceptableMimeTypes != null) {
            // Only the media type counts, trimmed and lower-cased: "Audio/MPEG; charset=x" gives
            // "audio/mpeg", so the collection must hold lower-case types.
            String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
            }
        }
        // getContentLengthLong gives -1 when the server states no length.
        listener.setTotalBytes(connection.getContentLengthLong());
        byte[] chunk = new byte[listener.getChunkSize()];
        boolean complete = false;
        // dst is opened, and so truncated, only here after the checks, so a rejected response
        // leaves any existing file at dst untouched.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dst)) {
            long progressBytes = 0;
            int length;
            while ((length = readChunk(in, chunk)) > 0) {
                out.write(chunk, 0, length);
                progressBytes += length;
                if (listener.onProgress(progressBytes)) {
                    return;
                }
            }
            // Reached only when the stream is used up; an early return or an exception leaves
            // complete false, so the finally deletes dst.
            complete = true;
        } finally {
            if (!complete) {
                dst.delete();
            }
        }
    }

    private static int readChunk(InputStream in, byte[] chunk) throws IOException {
        int length = 0;
        int read;
        // Keeps reading until the chunk is full or read reports the end, so every chunk but the
        // last is full. With 4096-byte chunks and a 10000-byte stream the chunks are 4096, 4096
        // and 1808, then 0 ends the copy.
        while (length < chunk.length && (read = in.read(chunk, length, chunk.length - length)) > 0) {
            length += read;
        }
        return length;
    }
}
