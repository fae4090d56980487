/*
 * Runs as a scheduled task that purges expired temporary and log data, one purge step after
 * another. Each run first tries a distributed lock named "rim-ClearJob". If another run holds the
 * lock, this run does nothing. The table purges go through the shared delete helper, which reads a
 * per-table retention in days from "rim_clear_date" config and uses a default only when that
 * setting is below 1. Each private helper catches and logs its own failure, so a failed table or
 * entity does not stop the later steps.
 */
package kd.imc.rim.schedule.invoicehisdata;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.service.TempFileService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.formplugin.downloadcenter.DownLoadService;

/**
 * Holds no state between runs, so each execution reads its retention settings fresh from config.
 */
public class ClearJob extends AbstractTask {

    private static Log logger = LogFactory.getLog(ClearJob.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("ClearJob");
        // 防止多次执行的锁
        try (DLock lock = DLock.create("rim-ClearJob");) {
            // tryLock does not wait, so a run that overlaps a running purge skips the whole
            // cleanup; the try-with-resources releases the lock when the block ends.
            if (lock.tryLock()) {
                clearRecogTemp();
                clearDownloadFile();
                clearCheckResult();
                delete("t_rim_down_account", "fcreatetime", 30);
                // 清除请求发票接口日志
                delete("t_rim_invoice_log", "fcreate_time", 60);
                delete("t_rim_down_input", "fmodifytime", 30);
                delete("t_rim_down_apply_log", "fcreatetime", 5);
                // 删除缓存
                CommonUtils.deleteCache(100000);
                // 删除乐企用途确认临时数据
                deleteLeqiPurpose();
                // 删除勾选业务的临时数据
                deleteSelectAccount();
                // 删除勾选台账和勾选日志
                delete("t_rim_select_account", "fcreate_time", 45);
                delete("t_rim_select_log", "fcreate_time", 45);
                // 删除下载日志
                delete("t_rim_down_log", "fcreatetime", 45);
                // 删除t_rim_expense_df_log
                String saveDateNum = RimConfigUtils.getConfig("rim_config", "expense_df_log_save_date");
                // Only a default: delete still looks up "rim_clear_date" for this table first, so
                // a positive value there overrides both 180 and expense_df_log_save_date.
                int dateNum = 180;
                if (StringUtils.isNotEmpty(saveDateNum)) {
                    // parseInt throws on a non-numeric setting, and nothing in this method catches
                    // it.
                    dateNum = Integer.parseInt(saveDateNum);
                }
                delete("t_rim_expense_df_log", "fcreate_time", dateNum);

                //异步识别任务管理
                delete("t_rim_async_recog_task","fcreatetime",10);
                // 删除临时文件
                TempFileService service = new TempFileService();
                service.delete();

                // 删除临时数据表：t_rim_fpzs_temp_list
                delete("t_rim_fpzs_temp_list", "fcreatetime", 1);

                // 删除预校验临时数据表：t_rim_check_record
                delete("t_rim_check_record", "fcreate_time", 60);

            }
        }

    }

    /**
     * Looks up the retention under the table name. For example, a value of 7 gives 7, while 0 or a
     * negative value gives defDate.
     */
    private int getDeleteDate(String tableId, int defDate) {
        int date = BigDecimalUtil.transDecimal(RimConfigUtils.getConfig("rim_clear_date", tableId)).intValue();
        return date < 1 ? defDate : date;
    }

    /**
     * Deletes rows whose dateColumn is at or before now minus the retention in days. With a
     * retention of 30 at noon on the 31st, the cutoff is noon on the 1st, and a row stamped
     * exactly then is deleted because the test is <=.
     */
    private void delete(String table, String dateColumn, int defdate) {
        int date = getDeleteDate(table, defdate);
        logger.info("开始删除临时数据{},{},{}", table, dateColumn, (0 - date));
        try {
            // Table and column names are joined into the SQL text and are not bound as parameters;
            // only the cutoff date is a bind value.
            String sql = "delete from " + table + " where " + dateColumn + "<= ?";
            DBUtils.execute(sql, new Object[] {DateUtils.addDay(new Date(), 0 - date)});
        } catch (Exception e) {
            logger.error("删除数据失败" + table, e);
        }
    }

    /**
     * 删除乐企用途确认临时数据
     */
    private void deleteLeqiPurpose() {
        logger.info("开始删除乐企用途临时数据");
        try {
            String initSql = "delete from t_rim_leqi_purpose " + " where fhandle_status = ? and fcreatetime <= ?";
            // Only rows with handle status "1" that are at least 5 days old are removed; rows in
            // any other status stay.
            DBUtils.execute(initSql, new Object[] {"1", DateUtils.addDay(new Date(), -5)});
        } catch (Exception e) {
            logger.error("删除乐企用途临时数据失败", e);
        }
    }

    /**
     * 删除勾选业务的临时数据
     */
    private void deleteSelectAccount() {
        logger.info("开始删除勾选台账数据");
        try {
            String initSql = "delete from t_rim_select_account " + " where fhandle_status != ? and fcreate_time <= ?";
            DBUtils.execute(initSql, new Object[] {"3", DateUtils.addDay(new Date(), -30)});
        } catch (Exception e) {
            logger.error("开始删除勾选台账数据失败", e);
        }
    }

    private void clearCheckResult() {
        try {
            // The setting is added with Calendar.DATE, so it counts days, and it has a floor of
            // 10: a setting of 3 becomes 10. Records whose check_time is strictly before now minus
            // that many days are deleted.
            int date = 10;
            String checkdate = RimConfigUtils.getConfig("checkdate");
            if (StringUtils.isNotEmpty(checkdate)) {
                date = BigDecimalUtil.transDecimal(checkdate).intValue();
            }
            if (date < 10) {
                date = 10;
            }
            logger.info("清除查验临时表:{}小时", date);
            Calendar cd = Calendar.getInstance();
            cd.setTime(new Date());
            cd.add(Calendar.DATE, 0 - date);
            QFilter filter3 = new QFilter("check_time", "<", cd.getTime());
            DeleteServiceHelper.delete("rim_check_result", new QFilter[] {filter3});
        } catch (Exception e) {
            logger.info("清除查验临时表失败" + e.getMessage());
        }
    }

    private void clearRecogTemp() {
        try {
            Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
            String cachhour = configMap.get("cache_hour");
            // Defaults to 24 hours, and a negative setting is clamped to 0. At 0 the cutoff is the
            // current moment, so every recognition result created before now is deleted.
            int cacheHour = 24;
            if (!StringUtils.isEmpty(cachhour)) {
                cacheHour = BigDecimalUtil.transDecimal(configMap.get("cache_hour")).intValue();
                if (cacheHour < 0) {
                    cacheHour = 0;
                }
            }
            logger.info("清除识别临时表:{}小时", cacheHour);

            Calendar cd = Calendar.getInstance();
            cd.setTime(new Date());
            cd.add(Calendar.HOUR, 0 - cacheHour);

            QFilter filter3 = new QFilter("create_time", "<", cd.getTime());
            DeleteServiceHelper.delete("rim_recognition_result", new QFilter[] {filter3});
        } catch (Exception e) {
            logger.info("清除识别临时表失败" + e.getMessage());
        }
    }

    private void clearDownloadFile() {
        try {
            logger.info("清除下载中心过期数据");
            DownLoadService downLoadService = new DownLoadService();
            // The download-centre cleanup rules live in DownLoadService.clear; any failure is
            // logged at info level and the job goes on to the check-result purge.
            downLoadService.clear();
        } catch (Exception e) {
            logger.info("清除识别临时表失败" + e.getMessage());
        }
    }

}
