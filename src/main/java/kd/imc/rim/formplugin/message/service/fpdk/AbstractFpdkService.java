/*
 * Entry point for the deduction interfaces. newInstance picks a handler by interface code, and
 * doBusiness checks the request before calling the subclass's getResult. The two download codes
 * are served by OpenApiService implementations wrapped in OpenApiFpdkService. The wrapper rebuilds
 * a RequestVo from the JSON, so those handlers are reached through the same checks.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.message.vo.RequestVo;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.formplugin.message.service.OpenApiService;
import kd.imc.rim.formplugin.message.service.impl.DownFullInvoiceServiceImpl;
import kd.imc.rim.formplugin.message.service.impl.DownInvoiceServiceImpl;

/**
 * 抵扣接口业务处理，按接口编码分派；下载类开放接口（OpenApiService）也经此接入
 */
public abstract class AbstractFpdkService {

    /**
     * Interface code of the handler; OpenApiFpdkService sets it and copies it into the RequestVo
     * it builds.
     */
    protected String type;

    /**
     * 接口编码对应的服务，未知编码返回null
     */
    public static AbstractFpdkService newInstance(String interfaceCode) {
        if ("readySelect".equals(interfaceCode)) {
            return new ReadySelectService(interfaceCode);
        }
        OpenApiService api = null;
        if ("downInvoice".equals(interfaceCode)) {
            api = new DownInvoiceServiceImpl();
        } else if ("downFullInvoice".equals(interfaceCode)) {
            api = new DownFullInvoiceServiceImpl();
        }
        // Any code other than readySelect, downInvoice and downFullInvoice gives null.
        return api == null ? null : new OpenApiFpdkService(interfaceCode, api);
    }

    /**
     * 校验请求（不能为空、税号必填）后执行业务
     */
    public ApiResult doBusiness(JSONObject param) {
        // A null body fails with PARAM_NULL and a missing taxNo with PARAM_ERROR, both before
        // getResult runs, so subclasses can count on taxNo being present.
        if (param == null) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        if (StringUtils.isEmpty(param.getString("taxNo"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("税号不能为空", "AbstractFpdkService_0", "imc-rim-formplugin"));
        }
        return getResult(param);
    }

    public abstract ApiResult getResult(JSONObject reqJson);

    /**
     * 登记了该税号的全部组织（企业信息 rim_enterprise）
     */
    protected List<Long> getAllOrgIdByTaxNo(String taxNo) {
        // Returns one org id per rim_enterprise row with this tax number; the list is empty when
        // none match.
        return QueryServiceHelper.query(DeductionConstant.ENTERPRISE, "org", new QFilter[]{new QFilter("tax_no", "=", taxNo)})
                .stream().map(row -> row.getLong("org")).collect(Collectors.toList());
    }

    /**
     * 标志类参数只能为0或1
     */
    protected void checkValue(String value, String fieldName) {
        // Only the exact strings 0 and 1 pass; null, " 1" or "2" all throw.
        if (!Arrays.asList("0", "1").contains(value)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(
                    ResManager.loadKDString("参数%1$s的值%2$s错误，只能为0或1。", "AbstractFpdkService_1", "imc-rim-formplugin"),
                    fieldName, value));
        }
    }

    /**
     * 开放接口服务：请求体即解密后的 data
     */
    private static class OpenApiFpdkService extends AbstractFpdkService {
        private final OpenApiService api;

        OpenApiFpdkService(String type, OpenApiService api) {
            this.type = type;
            this.api = api;
        }

        @Override
        public ApiResult getResult(JSONObject reqJson) {
            // Only the interface code and the JSON text are set on the RequestVo; its other fields
            // stay unset.
            RequestVo requestVo = new RequestVo();
            requestVo.setInterfaceCode(type);
            requestVo.setData(reqJson.toJSONString());
            return api.doBusiness(requestVo);
        }
    }
}
