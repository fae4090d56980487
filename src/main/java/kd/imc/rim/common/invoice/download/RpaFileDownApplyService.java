/*
 * Applies for tax-office layout files, one application per buyer tax number. Each accepted
 * application becomes an inout 4 rim_down_log row with status 5 and the returned task number,
 * which the download task later uses to fetch the file URLs. Rejected tax numbers are collected as
 * messages and do not stop the loop.
 */
package kd.imc.rim.common.invoice.download;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.UUID;

/**
 * 申请下载税局数电版式文件：按购方税号向下载通道申请，受理的申请记为数电文件（4）下载日志，由下载定时任务取回文件
 */
public class RpaFileDownApplyService {

    /**
     * @param applyType 申请方式，0 为手工申请
     * @return 成功时 successNum 为申请成功的发票数；全部失败时返回失败原因
     */
    public JSONObject applyTaxFile(Map<String, JSONArray> filesByBuyerTaxNo, Date minInvoiceDate, Date maxInvoiceDate, int applyType) {
        int successNum = 0;
        List<String> errors = new ArrayList<>(2);
        List<DynamicObject> logs = new ArrayList<>(filesByBuyerTaxNo.size());
        // Every log gets the current request's org, whatever the buyer tax number.
        long orgId = RequestContext.get().getOrgId();
        for (Map.Entry<String, JSONArray> entry : filesByBuyerTaxNo.entrySet()) {
            JSONObject param = new JSONObject();
            param.put("taxNo", entry.getKey());
            param.put("applyType", applyType);
            param.put("invoices", entry.getValue());
            // One call is made per buyer tax number, carrying all of that buyer's invoices, on
            // that tax number's channel.
            JSONObject result = new DeductService(DeductionConstant.getDownDkType(entry.getKey()), orgId).request("dk_file_apply", param);
            if (!ResultContant.isSuccess(result)) {
                errors.add(entry.getKey() + ":" + result.getString("description"));
                continue;
            }
            // successNum counts invoices, not tax numbers: two accepted buyers with 3 and 5
            // invoices give 8.
            successNum += entry.getValue().size();
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
            log.set("org", orgId);
            log.set("tax_no", entry.getKey());
            log.set("inout", "4");
            // All logs share the date range passed in, rather than having dates for each buyer.
            log.set("start_date", minInvoiceDate);
            log.set("end_date", maxInvoiceDate);
            log.set("batch_no", UUID.getBatchNoByTaxNo(entry.getKey()));
            log.set("taskno", result.getJSONObject("data").getString("taskNo"));
            log.set("gov_status", "5");
            log.set("createtime", new Date());
            logs.add(log);
        }
        // Only accepted applications are saved, in one batch after every call.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        // Any success gives a success result even when other buyers failed, and their errors are
        // then not returned. Only when nothing succeeded are the errors joined with "；" under code
        // 0001.
        JSONObject rtn = successNum > 0 ? ResultContant.createSuccessJSONObject()
                : ResultContant.createJSONObject("0001", String.join("；", errors));
        rtn.put("successNum", successNum);
        return rtn;
    }
}
