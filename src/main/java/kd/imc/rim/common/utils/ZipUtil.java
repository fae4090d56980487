/*
 * Compresses text with GZIP and returns the result as Base64, so the binary output can travel as a
 * string.
 */
package kd.imc.rim.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

/**
 * 压缩工具类
 */
public class ZipUtil {

    private ZipUtil() {
    }

    /** 文本（UTF-8）GZIP 压缩后 Base64 编码 */
    public static String compress(String text) throws UnsupportedEncodingException {
        // The charset is named as a string, which is why the method declares
        // UnsupportedEncodingException.
        byte[] bytes = text.getBytes("UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the GZIP stream at the end of the try writes its trailer, so out is read only
        // after the block; reading it earlier would give incomplete data.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The Base64 text is about 4/3 the size of the compressed bytes.
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
