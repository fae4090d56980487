/*
 * Runs a login step followed by an operation for each tax number stored in the page cache
 * "deduct_tax_no", one at a time. The pending tax numbers are kept in the page cache under
 * LOOP_LOGIN_CACHE so that processing can stop for a modal login page and resume later. operate
 * seeds that list and calls loop. loop logs in dkType "4" tax numbers through
 * NewEtaxDeductService, and when a login page is needed it saves its state and returns.
 * closedCallBack then takes that tax number off the list and resumes loop. Each tax number reaches
 * afterLoginDoOperation, which subclasses override. The results collected by addResult in page
 * cache selectResult are shown once the list is empty.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.ArrayList;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 抵扣登录：逐个处理页面缓存 deduct_tax_no（{税号: 配置}）中的税号。新电子税务局平台（4）的税号先以数电账号登录，
 * 需要人工登录时打开登录页（关闭回调为操作标识），登录页关闭后从该税号接着处理；每个税号登录后交给
 * afterLoginDoOperation。处理结果累计在页面缓存 selectResult，全部处理完后展示。
 */
public class DeductionLoginOperateService extends InvoiceOperateService {

    public DeductionLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        this.type = type;
        this.currentOrgId = currentOrgId;
        this.plugin = plugin;
    }

    /**
     * When given, showResult receives the page cache value deduct_title after the loop finishes,
     * in place of DeductionUtils.showResultSelect.
     */
    public DeductionLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin, Consumer<String> showResult) {
        this(type, currentOrgId, plugin);
        this.showResult = showResult;
    }

    @Override
    public void operate() {
        String cache = plugin.getPageCache().get("deduct_tax_no");
        // A missing cache gives an empty object, so loop finds no tax numbers and goes straight to
        // cleanup and the result display.
        JSONObject taxNos = StringUtils.isEmpty(cache) ? new JSONObject() : JSON.parseObject(cache);
        plugin.getPageCache().put(DeductionConstant.LOOP_LOGIN_CACHE, new JSONArray(new ArrayList<Object>(taxNos.keySet())).toJSONString());
        loop();
    }

    /**
     * 登录页关闭：有返回数据视为已登录，没有视为未登录；然后处理下一个税号
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        IPageCache pageCache = plugin.getPageCache();
        String loop = pageCache.get(DeductionConstant.LOOP_LOGIN_CACHE);
        // Ignores closings of other forms, and any closing after the loop cache has been removed.
        if (!StringUtils.equals(type, closedCallBackEvent.getActionId()) || StringUtils.isEmpty(loop)) {
            return;
        }
        JSONArray pending = JSON.parseArray(loop);
        // The head of the list is the tax number whose login page just closed, because loop leaves
        // it at position 0 before it returns to show the page.
        String taxNo = pending.getString(0);
        pending.remove(0);
        pageCache.put(DeductionConstant.LOOP_LOGIN_CACHE, pending.toJSONString());
        // Any non-null return data counts as a successful login. Null return data becomes the
        // failure message passed to the operation.
        String failMsg = closedCallBackEvent.getReturnData() == null
                ? ResManager.loadKDString("未登录数电账号", "DeductionLoginOperateService_0", "imc-rim-formplugin") : null;
        afterLoginDoOperation(DeductionConstant.getDkType(taxNo), taxNo, config(taxNo), failMsg);
        // Resumes with the remaining tax numbers, which may open another login page and return
        // again.
        loop();
    }

    private JSONObject config(String taxNo) {
        // Re-parses the whole deduct_tax_no cache on each call and returns the entry stored under
        // the given tax number.
        return JSON.parseObject(plugin.getPageCache().get("deduct_tax_no")).getJSONObject(taxNo);
    }

    private void loop() {
        IPageCache pageCache = plugin.getPageCache();
        JSONArray pending = JSON.parseArray(pageCache.get(DeductionConstant.LOOP_LOGIN_CACHE));
        while (!CollectionUtils.isEmpty(pending)) {
            String taxNo = pending.getString(0);
            String dkType = DeductionConstant.getDkType(taxNo);
            String failMsg = null;
            // Only dkType "4" goes through the online login. Other types go straight to the
            // operation with a null failure message.
            if ("4".equals(dkType)) {
                NewEtaxDeductService service = new NewEtaxDeductService(currentOrgId);
                JSONObject login = service.login(taxNo);
                if (ResultContant.isSuccess(login) && service.needOpenLoginPage(login.getJSONObject("data"))) {
                    // The pending list is saved with the current tax number still at its head, so
                    // closedCallBack can tell which tax number the login page belonged to.
                    pageCache.put(DeductionConstant.LOOP_LOGIN_CACHE, pending.toJSONString());
                    pageCache.put("loginTaxNo", taxNo);
                    // The operation type is passed along for the login page, and closedCallBack
                    // accepts only closings whose action id equals that type.
                    service.showLoginPage(login.getJSONObject("data"), plugin, type);
                    return;
                }
                // A failed login passes its description on as the failure message. A successful
                // login that needs no page passes null.
                failMsg = ResultContant.isSuccess(login) ? null : login.getString("description");
            }
            // The tax number is removed, and the shortened list persisted, before the operation
            // runs, so the cache reflects progress even if the operation opens a form of its own.
            pending.remove(0);
            pageCache.put(DeductionConstant.LOOP_LOGIN_CACHE, pending.toJSONString());
            afterLoginDoOperation(dkType, taxNo, config(taxNo), failMsg);
        }
        // Clears the loop cache so that a later, unrelated closing is ignored by closedCallBack.
        DeductionConstant.removeLoopLoginCache(pageCache);
        if (showResult != null) {
            showResult.accept(pageCache.get("deduct_title"));
        } else {
            DeductionUtils.showResultSelect(plugin);
        }
    }

    /**
     * 只登录：记录每个税号的登录结果
     */
    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        // Example: a null failMsg adds (1, 0, ""), while failMsg "x" for tax number T adds (0, 1,
        // the formatted "税号T：x" line plus a line separator).
        addResult(failMsg == null ? 1 : 0, failMsg == null ? 0 : 1, failMsg == null ? "" : String.format(ResManager.loadKDString(
                "税号%1$s：%2$s", "DeductionLoginOperateService_1", "imc-rim-formplugin"), taxNo, failMsg) + ViewUtil.LINE_SEPARATOR);
    }

    /**
     * 发票不能处理的提示，每张一行，计为失败
     */
    public void setCacheTip(String taxNo, JSONArray invoices, String tip) {
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            message.append(String.format(ResManager.loadKDString("发票：%1$s %2$s。", "DeductionLoginOperateService_2",
                    "imc-rim-formplugin"), CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoiceCode"),
                    invoice.getString("invoiceNo")), tip)).append(ViewUtil.LINE_SEPARATOR);
        }
        // Every invoice under the tax number is counted as a failure, with one message line each.
        addResult(0, invoices.size(), message.toString());
    }

    /**
     * 日志不能处理的提示，每行一条（批次号），计为失败；success 为同时成功的条数
     */
    public void setCacheTip(String taxNo, String tip, JSONArray rows, int success) {
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            message.append(String.format(ResManager.loadKDString("批次号：%1$s，%2$s", "DeductionLoginOperateService_3",
                    "imc-rim-formplugin"), rows.getJSONObject(i).getString("batch_no"), tip)).append(ViewUtil.LINE_SEPARATOR);
        }
        // The given success count is passed through unchanged, and every listed row is counted as
        // a failure.
        addResult(success, rows.size(), message.toString());
    }

    /**
     * 累计到页面缓存 selectResult
     */
    protected void addResult(int success, int fail, String message) {
        String cache = plugin.getPageCache().get(DeductionUtils.SELECT_RESULT);
        JSONObject result = StringUtils.isEmpty(cache) ? new JSONObject() : JSON.parseObject(cache);
        // getIntValue yields 0 for a missing key, so the first call starts both counters from
        // zero.
        result.put("successNum", result.getIntValue("successNum") + success);
        result.put("failNum", result.getIntValue("failNum") + fail);
        // Messages are appended in call order, so the final text lists tax numbers in the order
        // they were processed.
        result.put("message", (result.getString("message") == null ? "" : result.getString("message")) + message);
        plugin.getPageCache().put(DeductionUtils.SELECT_RESULT, result.toJSONString());
    }
}
