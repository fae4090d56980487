package kd.imc.rim.common.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;

import org.apache.commons.io.IOUtils;

/**
 * 压缩包：逐个写入文件，打包后放到临时文件缓存或附件服务，返回下载地址
 */
public class ZipService implements AutoCloseable {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    private final ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8);

    private boolean finished;

    /**
     * 写入一个文件，entryName 为包内文件名
     */
    public void writeFile(String entryName, InputStream in) throws IOException {
        zip.putNextEntry(new ZipEntry(entryName));
        IOUtils.copy(in, zip);
        zip.closeEntry();
    }

    /**
     * 结束写入，打成压缩包（上传前调用；上传时未调用则自动打包）
     */
    public void zipDirectory(String zipName) throws IOException {
        if (!finished) {
            zip.finish();
            finished = true;
        }
    }

    /**
     * 放入临时文件缓存，返回下载地址
     */
    public String uploadTempFile(String zipName, int timeout) throws IOException {
        zipDirectory(zipName);
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(zipName, new ByteArrayInputStream(bytes.toByteArray()), timeout);
    }

    /**
     * 上传到附件服务，返回文件路径
     */
    public String uploadAttachment(String zipName) throws IOException {
        zipDirectory(zipName);
        String path = "rim/download/" + UUID.randomUUID().toString().replace("-", "") + "/" + zipName;
        return FileServiceFactory.getAttachmentFileService().upload(path, new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }
}
