/*
 * Validates an interface request and maps it to an ExpenseDTO. A missing or empty expenseId raises
 * a MsgException carrying the parameter-error code before any conversion. Otherwise fastjson binds
 * the request's same-named keys onto the DTO.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 发票助手接口的公共处理
 */
public class FpzsCommonService {

    private FpzsCommonService() {
    }

    /**
     * 接口请求中的报销单信息（字段与 ExpenseDTO 同名）；单据id必填
     */
    public static ExpenseDTO getApiExpenseDTO(JSONObject req) {
        if (StringUtils.isEmpty(req.getString("expenseId"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("单据id（expenseId）不能为空", "FpzsCommonService_0", "imc-rim-formplugin"));
        }
        return req.toJavaObject(ExpenseDTO.class);
    }
}
