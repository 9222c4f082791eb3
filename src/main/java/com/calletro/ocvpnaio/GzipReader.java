/*
 * Reads a whole gzip-compressed stream into a String, decoding the inflated bytes with the
 * platform default charset, 32 characters at a time.
 */
package com.calletro.ocvpnaio;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public class GzipReader {
    public static String readGzipString(InputStream input) throws IOException {
        GZIPInputStream gzipInputStream = new GZIPInputStream(input, 32);
        try {
            // Characters are decoded across the chunks, so one that spans two chunks stays whole.
            InputStreamReader reader = new InputStreamReader(gzipInputStream);
            StringBuilder stringBuilder = new StringBuilder();
            char[] data = new char[32];
            while (true) {
                int charsRead = reader.read(data);
                if (charsRead == -1) {
                    break;
                }
                stringBuilder.append(data, 0, charsRead);
            }
            return stringBuilder.toString();
        } finally {
            gzipInputStream.close();
            // Once the gzip header has been read, both streams are closed here even if reading
            // fails, so the caller cannot reuse input afterward.
            input.close();
        }
    }
}
