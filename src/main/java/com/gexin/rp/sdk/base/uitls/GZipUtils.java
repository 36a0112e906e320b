/*
 * Gzip-compresses and decompresses whole byte arrays in memory.
 */
package com.gexin.rp.sdk.base.uitls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZipUtils {

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        // Closing the stream writes the gzip trailer; reading the buffer before this point would
        // return an incomplete stream.
        gzip.close();
        return out.toByteArray();
    }

    public static byte[] decompress(byte[] data) throws IOException {
        // The constructor reads the gzip header at once, so empty input or input that is not gzip
        // throws an IOException here.
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        // Copies at most 4096 bytes per read until read returns -1 at the end of the stream.
        while ((len = gzip.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        gzip.close();
        return out.toByteArray();
    }
}
