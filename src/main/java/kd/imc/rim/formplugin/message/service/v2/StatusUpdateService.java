/*
 * Handles an API call that updates an expense bill's status by turning the request into an
 * ExpenseDTO and passing it to ExpenseService.statusUpdate. Only when the new status is the
 * bill-deleted code does it go further: it pushes image data and, unless that push returns a
 * result, calls pushBdsByDelete.
 */
package kd.imc.rim.formplugin.message.service.v2;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.BussinSysBillStatusEnum;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.fpzs.FpzsCommonService;
import kd.imc.rim.common.multitenant.service.AbstractFpzsService;

public class StatusUpdateService extends BillCreateService {
	/**
	 * 更新报销单状态接口
	 * 日志对象
	 */
	private static Log LOGGER = LogFactory.getLog(StatusUpdateService.class);
	
	@Override
	public ApiResult doBusiness(Object reqObject) {
		String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("更新报销单状态接口请求参数：" + json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        jsonObj.put("rim_operate_method", "statusUpdate");
        
        ExpenseDTO dto = FpzsCommonService.getApiExpenseDTO(jsonObj);
        ExpenseService service = new ExpenseService();
        service.statusUpdate(dto);
        if (BussinSysBillStatusEnum.BILL_DELETED.getCode().equals(dto.getBussinSysBillStatus())) {
            ApiResult results = pushImage(jsonObj, dto);
            // A non-null result from pushImage ends the call with that result, which skips both
            // pushBdsByDelete and the success result.
            if (results != null) {
                return results;
            }
            AbstractFpzsService.newInstance().pushBdsByDelete(dto);
        }
		
        return successResult();
	}

	@Override
	protected void checkParam(JSONObject param) {
		//与原有流程不同，此处不处理发票、封面及附件数据
		param.remove("invoiceData");
		param.remove("coverData");
		param.remove("attachData");
	}
}
