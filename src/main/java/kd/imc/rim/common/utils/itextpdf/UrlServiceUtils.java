/*
 * Reads an attachment stream fully into memory and returns the decoded bytes when its content is
 * Base64 text; otherwise it returns the original bytes unchanged. A data-URL header forces
 * decoding. Without a header, the content must look like strict Base64 once whitespace is removed.
 */
package kd.imc.rim.common.utils.itextpdf;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

import kd.imc.rim.common.utils.FileUtils;

/**
 * 附件流解码：附件内容可能以 Base64 文本（可带 "data:...;base64," 头）存放，读取时还原为原始字节
 */
public class UrlServiceUtils {

    /**
     * Letters, digits, + and / with at most two trailing = signs; the URL-safe alphabet with - and
     * _ does not match.
     */
    private static final Pattern BASE64 = Pattern.compile("[A-Za-z0-9+/]+={0,2}");

    private UrlServiceUtils() {
    }

    public static InputStream getAttachmentDecodedStream(InputStream in) {
        return getAttachmentDecodedStream(in, null);
    }

    /**
     * @param base64 调用方都不指定（null）：是否为 Base64 文本按内容判断
     */
    public static InputStream getAttachmentDecodedStream(InputStream in, Boolean base64) {
        // The whole stream is buffered, so memory use grows with the attachment size.
        byte[] bytes = FileUtils.getByte(in);
        // ISO-8859-1 maps each byte to exactly one char, so the text can be inspected without
        // changing or losing any byte.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        // Example: "data:application/pdf;base64,JVBE..." yields a positive index; a data: header
        // without ;base64, gives -1 and is treated like plain content.
        int comma = text.startsWith("data:") ? text.indexOf(";base64,") : -1;
        if (comma > 0) {
            text = text.substring(comma + ";base64,".length());
        }
        // Line breaks and spaces in wrapped Base64 are removed before both the check and the
        // decode.
        text = text.replaceAll("\\s", "");
        // Without a header, the text must be non-empty, a multiple of 4 long and fully match the
        // pattern; for example, "QUJD" is decoded while a file starting with "%PDF" is not.
        boolean decode = comma > 0 || !text.isEmpty() && text.length() % 4 == 0 && BASE64.matcher(text).matches();
        // On the header path the payload is not prechecked, so invalid Base64 there makes the
        // decoder throw IllegalArgumentException.
        return new ByteArrayInputStream(decode ? Base64.getDecoder().decode(text) : bytes);
    }
}
