/*
 * Compresses and decompresses whole byte arrays in memory with gzip, each call building its own
 * stream chain over a byte array buffer. Both public methods log any exception and return null
 * rather than throwing, so callers must check for null. The private close helpers accept null and
 * swallow close failures, which lets the finally blocks close every stream whether or not it was
 * opened.
 */
package com.brivono.fs.trframework;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZip utilities
 */
final class GzipUtils {

    /**
     * Close an OutputStream
     *
     * @param os the OutputStream
     */
    private static void closeOutputStream(OutputStream os) {
        // A null stream, left so when construction failed, is skipped.
        if (os != null) {
            try {
                os.close();
            } catch (Exception e) {
                FrameworkLogger.logErrorThrowable(GzipUtils.class, "closeOutputStream", e);
            }
        }
    }

    /**
     * Close an InputStream
     *
     * @param is the InputStream
     */
    private static void closeInputStream(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
                FrameworkLogger.logErrorThrowable(GzipUtils.class, "closeInputStream", e);
            }
        }
    }

    /**
     * Compress binary data
     *
     * @param data data to compress
     * @return compressed data, or null on error
     */
    static byte[] compress(byte[] data) {
        byte[] compressedBytes = null;
        GZIPOutputStream gzout = null;
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            gzout = new GZIPOutputStream(new BufferedOutputStream(bos));

            gzout.write(data);
            // Closing here writes the gzip trailer and flushes the buffered layer into bos;
            // reading bos before this would give truncated output.
            closeOutputStream(gzout);

            compressedBytes = bos.toByteArray();
        } catch (Exception ignored) {
            FrameworkLogger.logErrorThrowable(GzipUtils.class, "compress", ignored);
        } finally {
            // Runs again on the error path, when an exception skipped the close above.
            closeOutputStream(gzout);
            closeOutputStream(bos);
        }
        return compressedBytes;
    }

    /**
     * Decompress binary data
     *
     * @param data data to decompress
     * @return decompressed data, or null on error
     */
    static byte[] decompress(byte[] data) {
        byte[] decompBytes = null;
        GZIPInputStream gzin = null;
        ByteArrayInputStream bis = null;
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();

            bis = new ByteArrayInputStream(data);
            gzin = new GZIPInputStream(new BufferedInputStream(bis));
            byte[] buf = new byte[1024];
            int b;
            // Reads up to 1024 bytes at a time until read returns -1 at end of stream; a 2500-byte
            // payload takes at least three reads, and zero-length reads add nothing.
            do {
                b = gzin.read(buf, 0, buf.length);
                if (b > 0) {
                    bos.write(buf, 0, b);
                }
            } while (b != -1);

            decompBytes = bos.toByteArray();
        } catch (Exception ignored) {
            FrameworkLogger.logErrorThrowable(GzipUtils.class, "decompress", ignored);
        } finally {
            closeInputStream(gzin);
            closeInputStream(bis);
            closeOutputStream(bos);
        }
        return decompBytes;
    }
}
