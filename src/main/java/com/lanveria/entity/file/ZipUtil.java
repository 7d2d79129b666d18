/*
 * Compresses data in memory with zlib (DeflaterOutputStream) and inflates zlib or gzip data. Every
 * method returns null instead of throwing when an IOException occurs.
 */
package com.lanveria.entity.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * zlib 压缩/解压与 gzip 解压;出错时为 null。
 */
public class ZipUtil {

    public static byte[] encodeZip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            DeflaterOutputStream zip = new DeflaterOutputStream(out);
            zip.write(data);
            // Closing finishes the deflate stream and writes its trailer; reading the bytes out
            // before close would give truncated data.
            zip.close();
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] decodeZip(byte[] data) {
        // There is no try here because InflaterInputStream's constructor does not throw.
        // GZIPInputStream reads the header in its constructor and can throw.
        return readAll(new InflaterInputStream(new ByteArrayInputStream(data)));
    }

    public static byte[] decodeGZip(byte[] data) {
        try {
            return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[] readAll(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            int n;
            // The loop ends at end of stream (-1). A corrupt stream throws inside the loop, and
            // the method then returns null.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
