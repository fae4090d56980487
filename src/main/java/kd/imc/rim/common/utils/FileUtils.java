package kd.imc.rim.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.fileservice.FileServiceFactory;

/**
 * 文件工具类：读取附件（文件服务路径）或 URL 的内容
 */
public class FileUtils {

    private FileUtils() {
    }

    /** 附件文件服务中路径对应文件的内容 */
    public static byte[] getAttachmentByte(String url) {
        return getByte(FileServiceFactory.getAttachmentFileService().getInputStream(url));
    }

    /** 读完流的全部内容并关闭流 */
    public static byte[] getByte(InputStream in) {
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 文件类型（pdf、ofd、xml、png、jpg，按内容识别，识别不了取地址中的扩展名）和文件内容；
     * 带协议的地址（http、file）直接读取，否则按附件路径读取
     */
    public static Pair<String, byte[]> getFileContent(String url) {
        byte[] bytes;
        if (url.contains(":/")) {
            try {
                bytes = getByte(new URL(url).openStream());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else {
            bytes = getAttachmentByte(url);
        }
        return Pair.of(fileType(bytes, url), bytes);
    }

    private static String fileType(byte[] bytes, String url) {
        String head = new String(bytes, 0, Math.min(bytes.length, 8), StandardCharsets.ISO_8859_1);
        if (head.startsWith("%PDF")) {
            return "pdf";
        }
        if (head.startsWith("PK")) {
            return "ofd";
        }
        if (head.startsWith("<?xml")) {
            return "xml";
        }
        if (head.startsWith("\u0089PNG")) {
            return "png";
        }
        if (head.startsWith("\u00ff\u00d8")) {
            return "jpg";
        }
        String path = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
        int dot = path.lastIndexOf('.');
        return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot + 1).toLowerCase();
    }

    public static boolean isExcel(String fileName) {
        String name = fileName == null ? "" : fileName.toLowerCase();
        return name.endsWith(".xls") || name.endsWith(".xlsx");
    }
}
