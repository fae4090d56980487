/*
 * Handles the click on a finished selection job. It reads the data that SelectInvoiceTask stored
 * through feedbackCustomdata, takes the title, both messages and the success and fail counts from
 * its resultInfo, and shows them on the main view.
 */
package kd.imc.rim.schedule.deduction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 任务点击事件
 */
public class SelectInvoiceTaskClick extends AbstractTaskClick {

    private static Log LOGGER = LogFactory.getLog(SelectInvoiceTaskClick.class);

    @Override
    public void click(ClickEventArgs e) {
        // 大任务结束以后的点击事件
        TaskInfo taskInfo = queryTask();
        // Nothing happens until the task has ended, nor when it left no data.
        if (taskInfo.isTaskEnd()) {
            String dataResponse = taskInfo.getData();
            if (StringUtils.isEmpty(dataResponse)) {
                return;
            }
            LOGGER.info("点击输出参数为-RimJobFormTaskClick-dataResponse：{}", dataResponse);
            JSONObject json = JSON.parseObject(dataResponse);
            JSONObject resultInfo = json.getJSONObject("resultInfo");
            String message = resultInfo.getString("message");
            String successMsg = resultInfo.getString("successMsg");
            String title = resultInfo.getString("deduct_title");
            // fastjson's getIntValue yields 0 for a missing key, so absent counts show as zero.
            Integer failNum = resultInfo.getIntValue("failNum");
            Integer successNum = resultInfo.getIntValue("successNum");

            ViewUtil.showMessage(getMainView(),title,message,successNum,failNum,true,successMsg);

        }
    }
}
