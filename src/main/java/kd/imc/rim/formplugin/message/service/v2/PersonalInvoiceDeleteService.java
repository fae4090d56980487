/*
 * Removes the link between the calling user and a set of invoices given by serial number. The user
 * is resolved either as an existing user (when userType is set) or as a third-party rim user keyed
 * by an MD5 of tenant, resource and user id. Matching rows of each invoice's collect_user_entry
 * are then deleted, and the invoices are saved. Serial numbers that are not found are reported in
 * the success result rather than failing the call.
 */
package kd.imc.rim.formplugin.message.service.v2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.RimUserService;
import kd.imc.rim.formplugin.message.service.AbstractMessageServie;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 删除接口
 *
 */
public class PersonalInvoiceDeleteService extends AbstractMessageServie {

    /**
     * 日志对象
     */
    private static Log LOGGER = LogFactory.getLog(PersonalInvoiceDeleteService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("删除用户发票关系接口-请求参数：{}：", json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        jsonObj.put("rim_operate_method", "personalInvoiceDelete");
        String userIdParam = jsonObj.getString("userId");
        String resource = jsonObj.getString("resource");
        JSONArray serialNos;
        // Any failure while reading serialNos, such as a value that is not a JSON array, becomes
        // the same parameter error as a missing field.
        try {
            serialNos = jsonObj.getJSONArray("serialNos");
            if (StringUtils.isEmpty(userIdParam) || serialNos == null || serialNos.isEmpty() || StringUtils.isEmpty(resource)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("请求参数错误", "RecognitionCheckRemoteService_1", "imc-rim-formplugin"));
            }
        } catch (Exception e) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("请求参数错误", "RecognitionCheckRemoteService_1", "imc-rim-formplugin"));
        }
        String userType = jsonObj.getString("userType");
        // With userType set, userId gets the pair's left value and rimUser stays 0; without it,
        // userId stays null and only rimUser is matched later.
        Pair<String, String> userInfo = FpzsMainService.getUser(jsonObj.getString("userId"), userType);
        String userId = null;
        Long rimUser = 0L;
        if (StringUtils.isNotEmpty(userType)) {
            if (userInfo == null) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("用户%1$s不存在。", "BillCreateService_3", "imc-rim-formplugin"), userIdParam));
            }
            userId = userInfo.getLeft();
        } else {
            // The open id is the MD5 hex of tenant id, resource and user id concatenated, so the
            // same user from the same resource and tenant always gives createRimUser the same key.
            String openId = MD5.md5Hex(RequestContext.get().getTenantId() + resource + userIdParam);
            if (!StringUtils.isEmpty(userIdParam)) {
                rimUser = RimUserService.createRimUser(userIdParam, resource, "third", openId, "");
            }
        }
        // Only ids are queried here, and full invoices are loaded next. No match at all is an
        // error, while a partial match is not.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("rim_invoice", "id", new QFilter[]{new QFilter("serial_no", "in", serialNos)});
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("所传发票流水号在系统中不存在", "InvoiceListMobilePlugin_19", "imc-rim-formplugin"));
        }
        Object[] idArray = dynamicObjects.stream().map(s -> s.get("id")).toArray();
        DynamicObject[] mainObjs = BusinessDataServiceHelper.load(idArray, EntityMetadataCache.getDataEntityType("rim_invoice"));
        List<String> exists = Lists.newArrayListWithExpectedSize(mainObjs.length);
        for (DynamicObject main : mainObjs) {
            exists.add(main.getString("serial_no"));
            DynamicObjectCollection users = main.getDynamicObjectCollection("collect_user_entry");
            if (users.size() == 0) {
                continue;
            }
            for (DynamicObject user : users) {
                DynamicObject collect_user = user.getDynamicObject("collect_user");
                // A row is removed when its collect_user key, compared as a string, equals userId,
                // or otherwise when a positive rimUser equals the row's rim_user; other users'
                // rows stay.
                if (userId != null && collect_user != null && userId.equals(collect_user.getPkValue() + "")) {
                    DeleteServiceHelper.delete(user.getDynamicObjectType(), new Object[]{user.getPkValue()});
                } else {
                    Long rimUserDb = user.getLong("rim_user");
                    if (rimUser > 0 && rimUserDb.equals(rimUser)) {
                        DeleteServiceHelper.delete(user.getDynamicObjectType(), new Object[]{user.getPkValue()});
                    }
                }
            }
        }
        SaveServiceHelper.save(mainObjs);
        // Example: a request for [A, B, C] where only A and C exist leaves [B], so the call
        // succeeds and its data names [B] as not found.
        serialNos.removeAll(exists);
        ApiResult result = successResult();
        if (!serialNos.isEmpty()) {
            result.setData(String.format(ResManager.loadKDString("%s所传发票流水号在系统中不存在", "RelayInvoiceOpenService_0", "imc-rim-formplugin"),
                    serialNos.toString()));
        }
        return result;
    }
}
