/*
 * Streams one HTTP resource to a local file in chunks of a size the listener chooses, reporting
 * the running total after each chunk. The listener receives the announced length first, and may
 * stop the download after any chunk. The file is deleted unless the whole body was written, and
 * the connection is disconnected on every path once it is opened.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public class DownloadUtils {

    /**
     * Called in this order: setTotalBytes once, getBufferSize once, then onProgress after every
     * chunk, all on the downloading thread.
     */
    public interface ProgressListener {
        // How many bytes to read between two progress reports.
        int getBufferSize();

        // The size the server announced, or 0 when it gave none.
        void setTotalBytes(long totalBytes);

        // Bytes written so far; true stops the download.
        boolean onProgress(long processedBytes);
    }

    // Fetches fromUrl into file with an HTTP GET. A failed request or an unacceptable content
    // type throws IOException; a failed read or a stop from the listener leaves no file behind.
    public static void download(String fromUrl, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUrl).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status other than 200 fails before a file is created.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUrl);
            }
            String contentType = connection.getContentType();
            // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg"; a missing header gives "".
            String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " for " + fromUrl);
            }
            String length = connection.getHeaderField("Content-Length");
            listener.setTotalBytes((length != null) ? Long.parseLong(length.trim()) : 0);

            // getBufferSize must return a positive size.
            byte[] buffer = new byte[listener.getBufferSize()];
            long processed = 0;
            boolean stopped;
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                int filled;
                do {
                    filled = 0;
                    // Fills the whole buffer across short reads, so every chunk but the last holds
                    // exactly getBufferSize bytes.
                    for (int n; filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) > 0; ) {
                        filled += n;
                    }
                    out.write(buffer, 0, filled);
                    processed += filled;
                    stopped = listener.onProgress(processed);
                } while (filled == buffer.length && !stopped);
                // A read exception skips this line, leaving complete false so the finally block
                // deletes the file.
                complete = !stopped;
            } finally {
                out.close();
                in.close();
                // A stop or a failed read leaves no part of a file that would pass for a download.
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
