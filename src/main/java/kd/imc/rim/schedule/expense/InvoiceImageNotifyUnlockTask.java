/*
 * Re-sends image notifications whose log rows were recorded with the error text 'unlock' inside a
 * look-back window of a configured number of days. The window runs from midnight that many days
 * ago up to now. The non-blank fparam values of the matching rows in t_rim_notify_log_detail on
 * the taxc route are collected. They are passed to InvoiceImageNotifyService.imageNotify in a
 * single call.
 */
package kd.imc.rim.schedule.expense;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.imc.rim.common.expense.service.InvoiceImageNotifyService;
import kd.imc.rim.common.utils.ImcConfigUtil;

import org.apache.commons.compress.utils.Lists;

/**
 * 影像重试
 */
public class InvoiceImageNotifyUnlockTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(InvoiceImageNotifyUnlockTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("调度执行通知影像unlock数据...");
        String notifyLastDate = ImcConfigUtil.getValue("rim_config","notify_last_date","30");
        // Defaults to -30 days when the config value is empty or not a number, because the catch
        // leaves this value as it is. A positive value is negated so the calendar moves backwards:
        // "7" becomes -7. Zero stays 0, which means midnight today.
        int date = -30;
        if(StringUtils.isNotEmpty(notifyLastDate)) {
            try {
                date = Integer.parseInt(notifyLastDate);
                if(date > 0) {
                    date = 0 - date;
                }
            }catch (Exception ex) {

            }
        }
        // 配置天数前的零点
        Calendar calendar = Calendar.getInstance();
        // With date -30, the calendar moves back 30 days and the four set calls then zero the
        // time, giving midnight of that day as the lower bound.
        calendar.add(Calendar.DATE, date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date startDate = calendar.getTime();
        Object[] queryParam = {startDate,new Date()};
        String querySql="select fparam from t_rim_notify_log_detail  where fpost_data >= ? and fpost_data <= ? and ferror_info = 'unlock'";
        List<String> targetList = Lists.newArrayList();
        // Try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet queryDataSet=DB.queryDataSet(querySql,
                DBRoute.of("taxc"), querySql, queryParam)){
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                String param = (String) row.get("fparam");
                if (StringUtils.isNotBlank(param)) {
                    targetList.add(param);
                }
            }
        }
        // Nothing matched, so the notify service is not called.
        if(targetList.isEmpty()) {
            LOGGER.info("调度执行通知影像unlock数据...无目标数据-结束");
            return;
        }
        InvoiceImageNotifyService.imageNotify(targetList);
        LOGGER.info("调度执行通知影像unlock数据...end");
    }
}
