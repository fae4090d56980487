/*
 * Cleans up the download center by removing records in bdm_download_center whose apply time is
 * older than the configured retention, together with their stored files. Files are deleted first,
 * one record at a time. Then all expired records are deleted in one call with the same filter.
 */
package kd.imc.rim.formplugin.downloadcenter;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 下载中心
 */
public class DownLoadService {

    private static final Log LOGGER = LogFactory.getLog(DownLoadService.class);

    private static final String ENTITY = "bdm_download_center";

    /**
     * 清除申请时间超过保留天数（rim_config.download_center_days，默认7天）的下载记录及其文件
     */
    public void clear() {
        // The day count comes from rim_config under download_center_days; a missing or
        // non-positive value gives 7.
        int days = RimConfigUtils.getPageSizeFromConfig(7, "rim_config", "download_center_days");
        // Example: with 7 days, every record applied at or before this same moment seven days ago
        // is expired.
        QFilter expired = new QFilter("applytime", "<=", DateUtils.addDay(new Date(), -days));
        for (DynamicObject record : BusinessDataServiceHelper.load(ENTITY, "id,fileurl", new QFilter[]{expired})) {
            String path = record.getString("fileurl");
            try {
                // The exists check skips records whose file is already gone, and those records are
                // still removed from the table.
                if (StringUtils.isNotEmpty(path) && FileServiceFactory.getAttachmentFileService().exists(path)) {
                    FileServiceFactory.getAttachmentFileService().delete(path);
                }
            } catch (Exception e) {
                // A failed file delete is logged with its path and the loop continues; the record
                // is still deleted below.
                LOGGER.error("删除下载文件失败" + path, e);
            }
        }
        // Runs after the loop because the records hold the file paths; deleting them first would
        // lose the paths.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{expired});
    }
}
