/*
 * Serves an open-API request that pages through full invoice data: doBusiness parses the JSON
 * payload, validates and normalises its searchOpt in place, then passes it to a
 * NewEtaxDeductService bound to the current organisation's downFullInvoiceSync. Validation runs
 * before any service call, and every rule failure throws MsgException with the PARAM_ERROR code,
 * so nothing is queried on bad input. The validator also rewrites searchOpt (a default pageSize, a
 * renamed invoice-number key, reformatted dates), so the service sees the adjusted object rather
 * than the raw request. A successful reply is reshaped into a paging envelope before being
 * returned.
 */
package kd.imc.rim.formplugin.message.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.message.vo.RequestVo;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.formplugin.message.service.OpenApiService;

public class DownFullInvoiceServiceImpl implements OpenApiService {

    @Override
    public ApiResult doBusiness(RequestVo requestVo) {

        JSONObject param = JSON.parseObject(requestVo.getData());

        checkDownFullInvoiceParam(param);

        // The deduction service is built per request from RequestContext's org id, so each call
        // queries on behalf of the caller's organisation.
        NewEtaxDeductService deductService = new NewEtaxDeductService(RequestContext.get().getOrgId());

        JSONObject resultJson = deductService.downFullInvoiceSync(param);
        // convertApiResult builds the base ApiResult from the service reply; the block below only
        // replaces its data when both that result and the raw reply report success, so failures
        // keep whatever convertApiResult produced.
        ApiResult result = convertApiResult(resultJson, requestVo);
        if (result.getSuccess() && null != resultJson && ResultContant.isSuccess(resultJson)) {
            JSONObject data = new JSONObject();
            data.put("pageNo", resultJson.get("pageNo"));
            data.put("totalElement", resultJson.get("totalElement"));
            data.put("pageSize", resultJson.get("pageSize"));
            // The service's "data" array is exposed under invoicesData, next to the paging fields
            // copied unchanged from the reply.
            data.put("invoicesData", resultJson.get("data"));
            result.setData(data);
        }
        return result;
    }

    private void checkDownFullInvoiceParam(JSONObject param) {
        checkParam(param);

        JSONObject searchOpt = param.getJSONObject("searchOpt");
        if (ObjectUtils.isEmpty(searchOpt)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("查询参数不能为空", "DownFullInvoiceServiceImpl_0", "imc-rim-formplugin", new Object[0]));
        }

        // dataType must be present and be exactly the string "1" or "2"; any other value, such as
        // "3" or " 1", is rejected.
        String dataType = searchOpt.getString("dataType");
        if (StringUtils.isEmpty(dataType)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("数据类型不能为空。", "DownFullInvoiceServiceImpl_1", "imc-rim-formplugin", new Object[0]));
        }
        if (!"1".equals(dataType) && !"2".equals(dataType)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("数据类型传入参数错误", "DownFullInvoiceServiceImpl_2", "imc-rim-formplugin", new Object[0]));
        }

        Integer pageNo = searchOpt.getInteger("pageNo");
        if (ObjectUtils.isEmpty(pageNo)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("页码不能为空。", "DownFullInvoiceServiceImpl_3", "imc-rim-formplugin", new Object[0]));
        }
        // pageNo is 1-based, so 0 or a negative page fails here.
        if (pageNo < 1) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("页码参数传入错误", "DownFullInvoiceServiceImpl_4", "imc-rim-formplugin", new Object[0]));
        }

        Integer pageSize = searchOpt.getInteger("pageSize");
        if (ObjectUtils.isEmpty(pageSize)) {
            // A missing pageSize is filled from the all_e_inout_down_pagesize setting, with 500
            // passed as the fallback, and written back so the service receives it.
            pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(500, "all_e_inout_down_pagesize");
            searchOpt.put("pageSize", pageSize);
        }
        if (pageSize <= 0) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("分页数量不能小于1", "DownFullInvoiceServiceImpl_5", "imc-rim-formplugin", new Object[0]));
        }
        // The upper bound comes from all_e_inout_down_max_pagesize, with 1000 passed as the
        // fallback; e.g. a pageSize of 1200 against a max of 1000 is rejected with a message that
        // names 1000.
        int pageSizeMax = InvoiceDownloadConstant.getPageSizeFromConfig(1000, "all_e_inout_down_max_pagesize");
        if (pageSize > pageSizeMax) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("分页数量不能大于%s", "DownFullInvoiceServiceImpl_6", "imc-rim-formplugin", new Object[0]),pageSizeMax));
        }

        String invoiceNo = searchOpt.getString("invoiceNo");
        if (StringUtils.isNotEmpty(invoiceNo)) {
            // A 20-character invoiceNo is moved to the qdInvoiceNo key and removed from invoiceNo;
            // shorter or longer numbers stay under invoiceNo.
            if (invoiceNo.length() == 20) {
                searchOpt.put("qdInvoiceNo", invoiceNo);
                searchOpt.remove("invoiceNo");
            }
        } else {
            // Only when no invoiceNo is given does invoiceType become mandatory.
            String invoiceType = searchOpt.getString("invoiceType");
            if (StringUtils.isEmpty(invoiceType)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                        ResManager.loadKDString("发票类型不能为空", "DownFullInvoiceServiceImpl_7", "imc-rim-formplugin", new Object[0]));
            }
        }

        String startTimeStr = searchOpt.getString("startTime");
        String endTimeStr = searchOpt.getString("endTime");
        if (StringUtils.isEmpty(startTimeStr)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("下载开始日期不能为空。", "DownFullInvoiceServiceImpl_8", "imc-rim-formplugin", new Object[0]));
        }
        if (StringUtils.isEmpty(endTimeStr)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("下载结束日期不能为空。", "DownFullInvoiceServiceImpl_9", "imc-rim-formplugin", new Object[0]));
        }

        Date startTime = null;
        Date endTime = null;
        try {
            // Parsing and reformatting share one try block, so a value that cannot be read as a
            // date or cannot be formatted gives the same format error, and searchOpt ends up
            // holding the DateUtils.format text rather than the caller's original string.
            startTime = searchOpt.getDate("startTime");
            endTime = searchOpt.getDate("endTime");
            searchOpt.put("startTime", DateUtils.format(startTime));
            searchOpt.put("endTime", DateUtils.format(endTime));
        } catch (Exception e) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("下载“开始日期”或“结束日期”格式错误。", "DownFullInvoiceServiceImpl_10", "imc-rim-formplugin", new Object[0]));
        }

        if (endTime.compareTo(startTime) < 0) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("“开始日期”不能晚于“结束日期”。", "DownFullInvoiceServiceImpl_11", "imc-rim-formplugin", new Object[0]));
        }
        // The range is limited to 31 days by DateUtils.daysBetween and must also pass
        // DateUtils.isMonth, whose error message asks for both dates to fall in the same month.
        long between = DateUtils.daysBetween(endTime, startTime);
        if (between > 31) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("下载日期范围不能超过31天。", "DownFullInvoiceServiceImpl_12", "imc-rim-formplugin", new Object[0]));
        }
        if (!DateUtils.isMonth(startTime, endTime)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("下载日期范围应同一个月内。", "DownFullInvoiceServiceImpl_13", "imc-rim-formplugin", new Object[0]));
        }

    }

}
