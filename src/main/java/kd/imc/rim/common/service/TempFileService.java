/*
 * Tracks temporary files in rim_temp_file and removes expired ones. getFilePathById returns the
 * id, path and filename of one record, or null. delete removes each expired file from the file
 * service, then deletes the expired records with the same filter.
 */
package kd.imc.rim.common.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 临时文件记录（rim_temp_file：文件服务路径、文件名、创建时间）
 */
public class TempFileService {

    private static final Log LOGGER = LogFactory.getLog(TempFileService.class);

    private static final String ENTITY = "rim_temp_file";

    public DynamicObject getFilePathById(long id) {
        return QueryServiceHelper.queryOne(ENTITY, "id,path,filename", new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * 删除超过保留天数（rim_config.temp_file_days，默认1天）的临时文件及其记录
     */
    public void delete() {
        // Reads the number of days from rim_config temp_file_days, with a default of 1.
        int days = RimConfigUtils.getPageSizeFromConfig(1, "rim_config", "temp_file_days");
        // A record is expired if created at or before now minus that many days; with 1 day, a
        // record 24 hours old or older.
        QFilter expired = new QFilter("createtime", "<=", DateUtils.addDay(new Date(), -days));
        DynamicObject[] files = BusinessDataServiceHelper.load(ENTITY, "id,path", new QFilter[]{expired});
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        for (DynamicObject file : files) {
            String path = file.getString("path");
            // A failure deleting one file is logged and the loop goes on; its record is still
            // deleted below.
            try {
                if (StringUtils.isNotEmpty(path)) {
                    fileService.delete(path);
                }
            } catch (Exception e) {
                LOGGER.error("删除临时文件失败" + path, e);
            }
        }
        // Uses the same filter and cutoff as the load above, so it removes only records created at
        // or before that cutoff.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{expired});
    }
}
