/*
 * Serves an open-API request that downloads deductible input invoices: doBusiness parses the JSON
 * payload, seeds jksbz and synctype flags, validates and rewrites the parameters with
 * checkDownParam, then picks a DeductService from DeductServiceFactory and returns its
 * queryInvoices reply through convertApiResult. checkDownParam chooses between two query modes. A
 * non-empty taxPeriod keeps only that period and sets the period-based flags. Otherwise a
 * start/end date range is required, and an optional invoiceType is limited to deductible types.
 * Each failed rule throws MsgException before any service is created.
 */
package kd.imc.rim.formplugin.message.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.message.vo.RequestVo;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.formplugin.message.service.OpenApiService;

public class DownInvoiceServiceImpl implements OpenApiService {

    @Override
    public ApiResult doBusiness(RequestVo requestVo) {
        JSONObject param = JSON.parseObject(requestVo.getData());
        // These defaults are set before validation, which may change jksbz, synctype and
        // synccondition depending on which query mode the search options select.
        param.put("jksbz", "0");
        param.put("synctype", "04");
        // 下载参数校验
        checkDownParam(param);

        String taxNo = param.getString("taxNo");
        // A non-empty dkType in the request wins; otherwise getAuthType derives the auth type from
        // the tax number, and the factory uses it with the org id to choose the DeductService
        // implementation.
        String authType = Optional.ofNullable(param.getString("dkType")).filter(StringUtils::isNotEmpty)
                .orElseGet(() -> getAuthType(taxNo));
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(authType,Long.valueOf(RequestContext.get().getOrgId()));
        JSONObject result = deductService.queryInvoices(param);

        return convertApiResult(result, requestVo);

    }

    /**
     * 下载参数校验
     * 
     * @param param
     */
    public void checkDownParam(JSONObject param) {
        checkParam(param);
        String taxNo = param.getString("taxNo");
        // Small-scale taxpayers are refused before the search options are even read, with their
        // own error code rather than PARAM_ERROR.
        if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
            throw new MsgException(ErrorType.SMALL_SCALE_TAXPAYER_DOWN.getCode(),
                    ErrorType.SMALL_SCALE_TAXPAYER_DOWN.getName());
        }
        JSONObject searchOpt = param.getJSONObject("searchOpt");
        if (ObjectUtils.isEmpty(searchOpt)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                ResManager.loadKDString("查询参数不能为空", "DownInvoiceServiceImpl_15", "imc-rim-formplugin", new Object[0]));
        }
        String startTimeStr = searchOpt.getString("startTime");
        String endTimeStr = searchOpt.getString("endTime");
        String taxPeriodStr = searchOpt.getString("taxPeriod");
        String invoiceType = searchOpt.getString("invoiceType");
        // taxPeriod takes precedence over dates: it must match yyyyMM and parse, and a parse
        // failure passes its exception message through as the error text.
        if (StringUtils.isNotEmpty(taxPeriodStr)) {
            if (!DateUtils.matchyyyyMM(taxPeriodStr)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("日期[%1$s]格式错误,正确格式为:%2$s", "DownInvoiceServiceImpl_14",
                        "imc-rim-formplugin", new Object[0]), taxPeriodStr, "yyyyMM"));
            }
            Date taxperiod;
            try {
                taxperiod = DateUtils.stringToDate(taxPeriodStr, "yyyyMM");
            } catch (Exception e) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), e.getMessage());
            }
            // Clearing searchOpt drops startTime, endTime, invoiceType and invoiceNo, and the
            // early return skips every date and type check below. The yyyyMM period is sent as
            // synccondition in yyyy-MM form.
            searchOpt.clear();// 仅保留税款所属期
            searchOpt.put("taxPeriod", taxPeriodStr);
            param.put("jksbz", "1");
            param.put("synctype", "03");
            param.put("synccondition", DateUtils.format(taxperiod, "yyyy-MM"));
            return;
        }
        param.put("synctype", "04");
        if (StringUtils.isEmpty(startTimeStr)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                ResManager.loadKDString("下载开始日期不能为空", "DownInvoiceServiceImpl_16", "imc-rim-formplugin", new Object[0]));
        } else if (StringUtils.isEmpty(endTimeStr)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                ResManager.loadKDString("下载结束日期不能为空", "DownInvoiceServiceImpl_17", "imc-rim-formplugin", new Object[0]));
        }
        Date startTime = null;
        Date endTime = null;
        try {
            startTime = searchOpt.getDate("startTime");
            endTime = searchOpt.getDate("endTime");
        } catch (Exception e) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager
                .loadKDString("下载开始日期或结束日期格式非日期格式,请检查", "DownInvoiceServiceImpl_18", "imc-rim-formplugin", new Object[0]));
        }
        if (endTime.compareTo(startTime) < 0) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                ResManager.loadKDString("开始日期不能晚于结束日期", "DownInvoiceServiceImpl_19", "imc-rim-formplugin", new Object[0]));
        }
        searchOpt.put("startTime", DateUtils.format(startTime));
        searchOpt.put("endTime", DateUtils.format(endTime));
        // synccondition joins the two formatted dates with a comma, giving "start,end" in
        // DateUtils.format's format.
        param.put("synccondition", DateUtils.format(startTime) + ',' + DateUtils.format(endTime));

        // A given invoiceType is mapped from its external code by getInvoiceTypeByAwsType and must
        // be a deductible type; leaving it empty instead sets jksbz to "1".
        if (StringUtils.isNotEmpty(invoiceType)) {
            Long typeLong = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
            if (!InputInvoiceTypeEnum.canDeduction(typeLong)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("参数错误,发票类型非可抵扣发票类型。", "DownInvoiceServiceImpl_20", "imc-rim-formplugin", new Object[0]));
            }
        } else {
            param.put("jksbz", "1");
        }

        // For the HGJKS type, a supplied invoiceNo is also copied to customDeclarationNo and jksbz
        // becomes "1"; invoiceNo itself stays in searchOpt. This type must already have passed the
        // deductible check above.
        if (InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType)
            && StringUtils.isNotEmpty(searchOpt.getString("invoiceNo"))) {
            searchOpt.put("customDeclarationNo", searchOpt.getString("invoiceNo"));
            param.put("jksbz", "1");
        }
    }

}
