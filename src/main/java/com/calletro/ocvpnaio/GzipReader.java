package com.calletro.ocvpnaio;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class GzipReader {
    /**
     * Closes both the gzip stream and input, so callers must not reuse input. Empty decompressed
     * content yields "".
     */
    public static String readGzipString(InputStream input) throws IOException {
        GZIPInputStream gzipInputStream = new GZIPInputStream(input, 32);
        StringBuilder stringBuilder = new StringBuilder();
        byte[] data = new byte[32];
        while (true) {
            int bytesRead = gzipInputStream.read(data);
            if (bytesRead == -1) {
                break;
            }
            stringBuilder.append(new String(data, 0, bytesRead));
        }
        gzipInputStream.close();
        input.close();
        return stringBuilder.toString();
    }
}
