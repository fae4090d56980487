/*
 * Sends an Excel template bundled on the classpath to the user's view through the temp file cache.
 */
package kd.imc.rim.common.helper;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Excel 模板
 */
public class ExcelHelper {

    private static final Log LOGGER = LogFactory.getLog(ExcelHelper.class);

    private ExcelHelper() {
    }

    /**
     * 下载随程序发布的模板（资源目录 dir 下的 fileName）
     */
    public static void downloadTemplate(AbstractFormPlugin plugin, String dir, String fileName) {
        try (InputStream in = ExcelHelper.class.getClassLoader().getResourceAsStream(dir + "/" + fileName)) {
            // A missing resource shows a localized error naming the file, and nothing is opened.
            if (in == null) {
                plugin.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("模板%1$s不存在。", "ExcelHelper_0", "imc-rim-common"), fileName));
                return;
            }
            // The stream is stored in the temp file cache with timeout 5000, and the returned URL
            // is opened in the view. The try-with-resources block closes the stream afterwards.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5000);
            plugin.getView().openUrl(url);
        } catch (IOException e) {
            LOGGER.error("下载模板失败" + fileName, e);
            plugin.getView().showErrorNotification(e.getMessage());
        }
    }
}
