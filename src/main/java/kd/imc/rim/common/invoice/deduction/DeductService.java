/*
 * Base channel service in which every call goes through request. request stamps the channel type
 * onto the parameter object and posts it as JSON. A null reply is turned into a 9999 failure, so
 * callers always get an object to test with ResultContant.isSuccess. The platform subclass
 * overrides login and adds its own calls while reusing request. In this class the optional plugin
 * is used only by getTaxPeriod to show a failure tip.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;

/**
 * 税局收票通道的抵扣服务：报文发到发票云的税局通道接口（基础地址取参数 imc_config 分组 fpy 的 base_url），
 * 请求带上收票通道 dkType。不需要登录的通道登录直接成功。
 */
public class DeductService {

    private static final Log LOGGER = LogFactory.getLog(DeductService.class);

    /**
     * Channel type sent as dkType with each request.
     */
    protected final String dkType;

    protected final Long orgId;

    /**
     * Stays null unless setPlugin is called, in which case getTaxPeriod skips its tip.
     */
    protected AbstractFormPlugin plugin;

    public DeductService(String dkType, Long orgId) {
        this.dkType = dkType;
        this.orgId = orgId;
    }

    public void setPlugin(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * 调用税局通道接口，调用失败时返回 9999
     */
    public JSONObject request(String api, JSONObject param) {
        // The caller's param object is changed in place by adding dkType.
        param.put("dkType", dkType);
        AwsFpyService fpyService = AwsFpyService.newInstance();
        // The endpoint is resolved from the api name, e.g. dk_select or dk_tax_period.
        JSONObject result = fpyService.postAppJson(fpyService.getUrl(api), param.toJSONString());
        if (result == null) {
            LOGGER.info("税局通道调用失败" + api);
            result = ResultContant.createJSONObject("9999", ResManager.loadKDString("税局通道调用失败",
                    "DeductService_0", "imc-rim-formplugin"));
        }
        return result;
    }

    /**
     * 登录收票通道，成功 errcode 为 0000
     */
    public JSONObject login(String taxNo, String operateKey, AbstractFormPlugin plugin) {
        // Default for channels that need no login: the arguments are ignored and a success object
        // is returned.
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * 查询可抵扣发票：按税款所属期或开票日期范围
     */
    public JSONObject queryInvoices(JSONObject param) {
        return request("dk_query_invoices", param);
    }

    /**
     * 取组织当前的税款所属期（yyyyMM）并记到企业信息上，失败返回null
     */
    public String getTaxPeriod() {
        // The enterprise is looked up by this service's organisation. Without a record the method
        // returns null and makes no remote call.
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle(DeductionConstant.ENTERPRISE, "tax_no,skssq",
                new QFilter("org", "=", orgId).toArray());
        if (enterprise == null) {
            return null;
        }
        JSONObject param = new JSONObject();
        param.put("taxNo", enterprise.getString("tax_no"));
        JSONObject result = request("dk_tax_period", param);
        // On failure the description is shown as a tip when a plugin is attached, and nothing is
        // saved.
        if (!ResultContant.isSuccess(result)) {
            if (plugin != null) {
                plugin.getView().showTipNotification(result.getString("description"));
            }
            return null;
        }
        // The fetched period is written to skssq and saved, so the enterprise keeps the last
        // period returned.
        String taxPeriod = result.getJSONObject("data").getString("taxPeriod");
        enterprise.set("skssq", taxPeriod);
        SaveServiceHelper.save(new DynamicObject[]{enterprise});
        return taxPeriod;
    }
}
