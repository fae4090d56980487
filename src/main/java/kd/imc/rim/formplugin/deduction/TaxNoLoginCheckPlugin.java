/*
 * Shows one grid row per tax number with its e-tax login state, and lets the user log rows in. The
 * caller passes taxNoInfos, a JSON map from tax number to a config object. Each config is copied
 * into row fields and also kept whole in invoices_tag. A login succeeds either when a successful
 * "login" operation on an auth-type-4 row gets a success result, or when a "loginAfter…" child
 * form closes with data. In both cases setLoginSueccess marks every row that shares auth type,
 * account and city, updating both the fields and the cached JSON. OK sends the
 * tax-number-to-config map back to the parent.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;

public class TaxNoLoginCheckPlugin extends AbstractFormPlugin {
    private static Log LOGGER = LogFactory.getLog(TaxNoLoginCheckPlugin.class);

    /**
     * Key of both the entry entity in the model and its grid control.
     */
    private static final String ENTRY_GRID = "entryentity";

    @Override
    public void initialize() {
        super.initialize();
        // 处理操作按钮特殊显示的问题。
        EntryGrid entryGrid = this.getControl(ENTRY_GRID);
        // Runs while row data is packed for the client, so visibility is decided per row. In
        // operationcolumnap, the login item is shown and unlocked only when login_status is "0",
        // and is hidden and locked for any other value, including null.
        entryGrid.addPackageDataListener(
                pkEvent -> {
                    Object loginStatus = pkEvent.getRowData().get("login_status");
                if (pkEvent.getSource() instanceof OperationColumn
                    && "operationcolumnap".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                // For an operation column the formatted value is the list of its operation items,
                // which can be changed in place.
                List<OperationColItem> operationColItems = (List<OperationColItem>)pkEvent.getFormatValue();
                    for (OperationColItem operationColItem : operationColItems) {
                        String opKey = operationColItem.getOperationKey();
                        if ("login".equalsIgnoreCase(opKey)){
                            if ("0".equals(loginStatus)) {
                                operationColItem.setVisible(true);
                                operationColItem.setLocked(false);
                            }else {
                                operationColItem.setVisible(false);
                                operationColItem.setLocked(true);
                            }
                        }
                    }

                }
        });

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btncancel", "btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // Serializing and reparsing taxNoInfos gives a JSONObject keyed by tax number whose values
        // are the per-number config objects.
        JSONObject cacheJson = JSONObject.parseObject(SerializationUtils.toJsonString(customParams.get("taxNoInfos")));
        for (Map.Entry<String, Object> entry : cacheJson.entrySet()) {
            String taxNo = entry.getKey();
            // 针对每个税号模仿缓存的方式进行设置相关的参数。
            JSONObject configObj = cacheJson.getJSONObject(taxNo);
            int row = getModel().createNewEntryRow(ENTRY_GRID);
            getModel().setValue("name", configObj.getString("name"),row);
            getModel().setValue("tax_no", taxNo, row);
            getModel().setValue("login_status", configObj.getString("login_status"), row);
            getModel().setValue("authtype", configObj.getString("authtype"), row);
            getModel().setValue("account", configObj.getString("account"), row);
            // The config key "city" feeds the cityname field, which setLoginSueccess later uses to
            // match rows.
            getModel().setValue("cityname", configObj.getString("city"), row);
            getModel().setValue("cityname", configObj.getString("city"), row);
            getModel().setValue("check_result", configObj.getString("check_result"), row);
            String checkMsg = configObj.getString("check_msg");
            // A row with no auth type gets type 2 and check result 1 in its fields only; the
            // config stored in invoices_tag keeps its original values.
            if (StringUtils.isBlank(configObj.getString("authtype"))) {
                getModel().setValue("authtype", "2", row);
                getModel().setValue("check_result", "1", row);
            }
            getModel().setValue("check_msg", checkMsg, row);
            // 整个配置直接缓存到行上，返回时原样带回。
            getModel().setValue("invoices_tag", configObj.toJSONString(), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // OK rebuilds the caller's map from each row's tax number and cached invoices_tag. Field
        // changes reach the parent only when they were also written into that JSON, as
        // setLoginSueccess does.
        if ("btnok".equals(control.getKey())) {
            // 返回所有的
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_GRID);
            JSONObject cacheJson = new JSONObject();
            for (DynamicObject dynamicObject : entryEntity) {
                String taxNo = dynamicObject.getString("tax_no");
                String invoices_tag = dynamicObject.getString("invoices_tag");
                cacheJson.put(taxNo, JSONObject.parseObject(invoices_tag));
            }

            getView().returnDataToParent(cacheJson);
            getView().close();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Failed operations, or ones with no result, change nothing.
        if (afterDoOperationEventArgs.getOperationResult() == null || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        if ("login".equals(afterDoOperationEventArgs.getOperateKey())) {
            // 登录地方的实现。
            EntryGrid entryGrid = this.getControl(ENTRY_GRID);
            // Only the first selected row is used.
            int[] selectRows = entryGrid.getSelectRows();
            if (ObjectUtils.isEmpty(selectRows)) {
                // 没有选中的话，默认不处理。
                return;
            }
            Object authtype = getModel().getValue("authtype", selectRows[0]);
            String taxNo = (String)getModel().getValue("tax_no", selectRows[0]);
            // The auth type is compared as the string "4"; other types and a null value return
            // without calling the service.
            if (!"4".equals(authtype)) {
                // 只有认证类型为4的才发起登录。
                return;
            }
            DeductService deductService = new NewEtaxDeductService(RequestContext.get().getOrgId());
            // The service receives the tax number, the operation key and this plugin.
            JSONObject loginResult = deductService.login(taxNo, afterDoOperationEventArgs.getOperateKey(), this);

            if (ResultContant.isSuccess(loginResult)) {
                setLoginSueccess(selectRows);
            } else {
                // A result whose code and description both match NEED_LOGIN returns silently, with
                // no notification and no check_msg update.
                if (ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode"))
                    && ErrorType.NEED_LOGIN.getName().equals(loginResult.getString("description"))) {
                    return;
                }
                getView().showErrorNotification(loginResult.getString("description"));
                // 设置下相关的内容
                getModel().setValue("check_msg", loginResult.getString("description"), selectRows[0]);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("login_status".equals(name)) {
            // Only the first change in the set is looked at.
            ChangeData changeDatum = e.getChangeSet()[0];
            // 隐藏掉相关的操作的按钮。
            Object newValue = changeDatum.getNewValue();
            // Setting status "1" hides that row's login item at once, without waiting for the grid
            // to repack its data.
            if ("1".equals(newValue)) {
                EntryGrid entryGrid = this.getControl(ENTRY_GRID);
                List<String> opeIds = new ArrayList<>();
                opeIds.add("login");
                int rowIndex = changeDatum.getRowIndex();
                entryGrid.hideOperateItems("operationcolumnap", rowIndex,opeIds);
            }
        }

    }

    /**
     * 对应的发起了登录后的事件处理。
     * @param selectRows
     */
    private void setLoginSueccess(int[] selectRows) {
        // 把相关相同参数的地方都设置为成功。
        String authtype = (String)getModel().getValue("authtype", selectRows[0]);
        // Rows match on the concatenation of auth type, account and city name taken from the first
        // selected row. For type 4, account A and city X the key is "4AX", and every row with that
        // key is marked, including the selected one.
        String account = (String)getModel().getValue("account", selectRows[0]);
        String cityname =(String) getModel().getValue("cityname", selectRows[0]);
        String queryKey = authtype + account + cityname;
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_GRID);
        for (DynamicObject dynamicObject : entryEntity) {
            String queryKey2 = dynamicObject.getString("authtype") + dynamicObject.getString("account") + dynamicObject.getString("cityname");
            if (!StringUtils.equals(queryKey, queryKey2)) {
                continue;
            }
            // 默认序号减1就是了。
            int seq = dynamicObject.getInt("seq");
            // Converts the 1-based seq to a row index. This is correct only while seq numbers rows
            // in grid order.
            int row = seq - 1;
            getModel().setValue("login_status","1", row);
            getModel().setValue("check_result","1", row);
            getModel().setValue("check_msg","", row);
            // The cached config gets login_status and check_result set to "1" and is written back,
            // so OK returns the logged-in state; check_msg is cleared only in the row field.
            String invoices_tag = (String)getModel().getValue("invoices_tag", row);
            JSONObject configObj = JSONObject.parseObject(invoices_tag);
            configObj.put("login_status","1");
            configObj.put("check_result","1");
            // 同步更新行上缓存的配置。
            getModel().setValue("invoices_tag", configObj.toJSONString(), row);
        }

        // Shown once, however many rows matched.
        getView().showSuccessNotification(ResManager
                .loadKDString("登录成功。", "TaxNoLoginCheckPlugin_1",
                        "imc-rim-formplugin", new Object[0]));

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // indexOf == 0 tests that the action id starts with loginAfter.
        if (actionId != null && actionId.indexOf("loginAfter") == 0) {
            if (ObjectUtils.isEmpty(closedCallBackEvent.getReturnData())){
                // 没有返回值的时候，也是处理不了的。
                return;
            }

            EntryGrid entryGrid = this.getControl(ENTRY_GRID);
            int[] selectRows = entryGrid.getSelectRows();
            if (ObjectUtils.isEmpty(selectRows)) {
                // 没有选中的话，默认不处理。
                return;
            }
            // Marks the matching rows just as a direct successful login does.
            setLoginSueccess(selectRows);
        }
    }
}
