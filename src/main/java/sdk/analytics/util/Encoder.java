/*
 * Compresses UTF-8 text with gzip and returns the result as Base64 on a single line.
 */
package sdk.analytics.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Upload encoding: gzip, then Base64 without line breaks.
 */
public class Encoder {
    public static String encode(String data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The gzip stream must be closed before the buffer is read, because closing writes the
        // gzip trailer.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
