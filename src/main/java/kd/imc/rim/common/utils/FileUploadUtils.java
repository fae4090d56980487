package kd.imc.rim.common.utils;

import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;

/**
 * 上传文件和临时文件
 */
public class FileUploadUtils {

    private FileUploadUtils() {
    }

    /** 删除附件文件服务中的文件，路径为空时不处理 */
    public static void delete(String filePath) {
        if (StringUtils.isNotEmpty(filePath)) {
            FileServiceFactory.getAttachmentFileService().delete(filePath);
        }
    }

    /**
     * 保存为临时文件并授予实体权限项的下载权限，返回下载地址
     *
     * @param timeout 有效秒数
     */
    public static String getTempFileUrl(String fileName, InputStream in, int timeout, String entityId,
                                        String permItemId) {
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, timeout);
        PermissionUtils.addTempFilePermission(url, entityId, permItemId, timeout);
        return url;
    }
}
