/*
 * Runs deduction processing for a batch of log records from "rim_select_log", one record at a
 * time. batchDeduct clears a shared cache stop flag and then calls deduct for each id. stop() sets
 * that flag, so records reached after it are marked failed with a forced-stop message instead of
 * being processed. For each record, the public deduct takes a distributed lock per tax number and
 * checks the record's status, whether the taxpayer is small-scale, the config and, for channel
 * "4", the electronic tax login. It then hands off to the private deduct, which fills in the
 * confirm secret, delegates to BatchDeductHandleService and saves.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.BatchDeductHandleService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

public class BatchDeductService {

    private static Log LOGGER = LogFactory.getLog(BatchDeductService.class);

    /**
     * 批量勾选日志记录逐个处理勾选和提交。
     */
    public static boolean batchDeduct(Object[] logIdList, AbstractFormPlugin plugin) {
        // Clearing the flag first keeps a stop requested during an earlier batch from aborting
        // this one.
        start();
        for (Object logId : logIdList) {
            // Passing true skips the channel "4" login step, so each record that passes the
            // earlier checks goes straight to processing.
            if (!deduct(logId, plugin, true)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 处理单个日志。
     * @param logId 日志ID。
     * @param plugin 插件。
     * @param isLogin 是否登录。
     * @return 弹出登录框时返回false，否则返回true。
     */
    public static boolean deduct(Object logId, AbstractFormPlugin plugin, boolean isLogin) {
        // A missing record returns true so the batch moves on to the next id instead of halting.
        DynamicObject logObject = BusinessDataServiceHelper.loadSingle(logId, "rim_select_log");
        if (logObject == null) {
            return true;
        }
        // 判断是否被强制停止
        if (isStop()) {
            // 设置强制停止的失败标记
            BatchDeductHandleService.setHandleStatus(logObject, "2", ResManager.loadKDString("强制停止", "BatchDeductService_0", "imc-rim-formplugin"));
            // The stopped record is saved with status "2" and true is returned, so the loop
            // continues and each later record gets the same mark until the flag expires or is
            // cleared.
            SaveServiceHelper.save(new DynamicObject[]{logObject});
            return true;
        }
        // The lock key combines the tax number, so two runs for the same taxpayer cannot process
        // records at the same time.
        String taxNo = logObject.getString("tax_no");
        DLock dLock = LockUtils.createDLockByMd5("batch_deduct_" + taxNo, "batch_deduct_lock");
        // try-with-resources releases the lock on every return path below.
        try (dLock) {
            // When the lock is busy the record is only logged and keeps its status, so a later run
            // can process it.
            if (!dLock.tryLock()) {
                LOGGER.info("批量勾选获取税号锁失败{}", taxNo);
                return true;
            }
            String handleStatus = logObject.getString("handle_status");
            // 如果已经是处理状态，跳过。
            if ("1".equals(handleStatus)) {
                LOGGER.info("批量勾选日志记录{}状态为{}不需要处理", logId, handleStatus);
                return true;
            }
            // 判断租户是否为小规模纳税人
            if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
                // 设置小规模纳税人的失败标记
                BatchDeductHandleService.setHandleStatus(logObject, "2", ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT.getName());
                SaveServiceHelper.save(new DynamicObject[]{logObject});
                return true;
            }
            //查询配置信息
            DynamicObject configObject = getConfig(logObject.getString("tax_no"));
            if (configObject == null) {
                BatchDeductHandleService.setHandleStatus(logObject, "2", ResManager.loadKDString("配置不存在。", "BatchDeductService_1", "imc-rim-formplugin"));
                SaveServiceHelper.save(new DynamicObject[]{logObject});
                return true;
            }
            // dkType selects the receiving channel; only "4" goes through the login step below.
            String dkType = DeductionConstant.getDkType(taxNo);
            LOGGER.info("批量勾选{}收票通道:{},是否登录{}", taxNo, dkType, isLogin);
            // 未登录且收票通道为4时需要登录
            if(!isLogin && "4".equals(dkType)){
                NewEtaxDeductService service = new NewEtaxDeductService(0L);
                JSONObject loginResult = service.login(taxNo);
                JSONObject data = loginResult.getJSONObject("data");
                if (ResultContant.isSuccess(loginResult)) {
                    // If the login result asks for an interactive page and a plugin is available,
                    // the log id is cached under "loginTaxNo" and the page is opened. Returning
                    // false tells the caller to stop the loop.
                    if (service.needOpenLoginPage(data)) {
                        if (null != plugin) {
                            // 弹登录框登录
                            plugin.getPageCache().put("loginTaxNo", logId.toString());
                            service.showLoginPage(data, plugin, "deduct_login_batch_deduct");
                            return false;
                        }
                        // 设置异常失败标记 需要手工登录
                        BatchDeductHandleService.setHandleStatus(logObject, "2", ResManager.loadKDString("登录失败，请手工登录。", "BatchDeductService_2", "imc-rim-formplugin"));
                        SaveServiceHelper.save(new DynamicObject[]{logObject});
                        return true;
                    } else {
                        // A successful login that needs no page counts as logged in, and
                        // processing continues below.
                        isLogin = true;
                    }
                }else {
                    // 设置登录失败标记
                    BatchDeductHandleService.setHandleStatus(logObject, "2", String.format(ResManager.loadKDString("登录失败：%1$s。", "BatchDeductService_3", "imc-rim-formplugin"), loginResult.getString("description")));
                    // isLogin stays false here, so the record is saved with the failure message
                    // and skipped by the processing step, yet true is still returned.
                    SaveServiceHelper.save(new DynamicObject[]{logObject});
                }
            } else {
                isLogin = true;
            }
            // 登录成功后处理
            if (isLogin) {
                deduct(logObject, configObject, dkType);
            }

            return true;
        }
    }

    /**
     * Existing result_json_tag content is kept and confirm_secret is added only when missing. For
     * example, a tag holding only a count gains the config's confirm_secret, while a tag that
     * already has a secret keeps it.
     */
    private static void deduct(DynamicObject logObject, DynamicObject configObject, String dkType) {
        String resultJsonTag = logObject.getString("result_json_tag");
        JSONObject statisticData = new JSONObject();
        if (StringUtils.isNotEmpty(resultJsonTag)) {
            statisticData = JSONObject.parseObject(resultJsonTag);
        }
        if (StringUtils.isEmpty(statisticData.getString("confirm_secret"))) {
            statisticData.put("confirm_secret", configObject.getString("confirm_secret"));
        }
        logObject.set("result_json_tag", statisticData.toJSONString());
        // 处理
        BatchDeductHandleService.deduct(logObject, dkType);

        // Saves the log record, including the rewritten result_json_tag.
        SaveServiceHelper.save(new DynamicObject[]{logObject});
    }

    /**
     * Finds the batch-deduct config whose user org has this taxpayer tax number. A null result
     * makes deduct mark the record "配置不存在".
     */
    private static DynamicObject getConfig(String taxNo) {
        QFilter taxNoFilter = new QFilter("userorg.taxpayer_tax_no", "=", taxNo);
        return QueryServiceHelper.queryOne("rim_batch_deduct",
                "id,name,userorg.taxpayer_org AS taxpayer_org,userorg.taxpayer_name AS taxpayer_name,userorg.taxpayer_tax_no AS taxpayer_tax_no,userorg.confirm_secret AS confirm_secret",
                taxNoFilter.toArray());
    }

    private static boolean isStop() {
        // Only the value "1" counts as stopped; a missing or expired entry means keep going.
        return "1".equals(CacheHelper.get("BatchDeduct_Stop"));
    }

    /**
     * The flag is stored with a 5 * 60 expiry, which the code's own comment gives as five minutes,
     * so a stop lapses on its own if no new batch clears it.
     */
    public static void stop() {
        // 标记停止5分钟
        CacheHelper.put("BatchDeduct_Stop", "1", 5 * 60);
    }

    private static void start() {
        CacheHelper.remove("BatchDeduct_Stop");
    }
}
