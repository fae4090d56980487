/*
 * Opens the invoice detail page in a new main tab, either blank or preloaded with the selected
 * invoices' serial numbers. With no rows selected, the permission check uses the orgs parsed from
 * the page cache entry current_org_id. With a selection, it reloads those invoices from
 * rim_invoice and checks permission against their own org ids. Serial numbers are grouped by
 * invoice type code, keeping only types listed by InputInvoiceTypeEnum.getDetialType(). The
 * grouping goes to the detail form as a JSON custom parameter named serialNoMapStr.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

public class InvoiceDetailOperateService extends InvoiceOperateService {

    /**
     * Stores the action type used in permission checks and the plugin, which operate requires to
     * be an AbstractListPlugin.
     */
    public InvoiceDetailOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        super.operate();
        // Throws ClassCastException if the owning plugin is not a list plugin, since selected rows
        // come from its list view.
        AbstractListPlugin listPlugin = (AbstractListPlugin) this.plugin;
        String currentOrgStr = this.plugin.getPageCache().get("current_org_id");
        List<Long> orgs = new ArrayList<>(1);
        if (StringUtils.isEmpty(currentOrgStr)) {
            orgs.add(RequestContext.get().getOrgId());
        } else {
            try {
                // Parses a bracketed, quoted id list such as "[\"101\",\"102\"]" into [101, 102];
                // any parse error leaves the original empty list, to which the request's org is
                // added.
                orgs = Arrays.stream(currentOrgStr.substring(1, currentOrgStr.length() - 1).replaceAll("\"", "")
                        .split(","))
                        .map(String::trim)
                        .filter(s -> !kd.imc.rim.common.utils.StringUtils.isEmpty(s))
                        .map(Long::parseLong).collect(Collectors.toList());
            } catch (Exception e) {
                orgs.add(RequestContext.get().getOrgId());
            }
        }
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        String invoiceDetailFormId = "rim_invoice_query_detail";
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(invoiceDetailFormId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // With nothing selected, the detail tab opens without serialNoMapStr, provided the page
        // orgs pass the permission check.
        if (CollectionUtils.isEmpty(selectCollection)) {
            Pair<String, Boolean> permissionPair = this.checkMustAllPermission(type, orgs);
            if (permissionPair.getRight()) {
                this.plugin.getView().showForm(formShowParameter);
            } else {
                if (kd.imc.rim.common.utils.StringUtils.isNotEmpty(permissionPair.getLeft())) {
                    this.plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
                }
            }
            return;
        }
        Object[] pkValues = selectCollection.getPrimaryKeyValues();
        // Keyed by invoice type code, valued by serial numbers; the initial capacity is the number
        // of detail-capable types.
        Map<Long, List<String>> typeSerialNoMap = new HashMap<>(InputInvoiceTypeEnum.getDetialType().length);
        if (pkValues != null && pkValues.length > 0) {
            QFilter mainIdFilter = new QFilter("id", "in", pkValues);
            // Only serial number, type and org are fetched, as those are all that grouping and the
            // permission check read.
            DynamicObjectCollection mainInvoice = QueryServiceHelper.query("rim_invoice",
                    "serial_no, invoice_type, org_id",
                    mainIdFilter.toArray());
            // If none of the selected ids match an invoice, the error lists all selected ids.
            if (CollectionUtils.isEmpty(mainInvoice)) {
                this.plugin.getView()
                        .showErrorNotification(String.format(
                                ResManager.loadKDString("找不到id为%1$s的发票信息", "InvoiceDetailOperateService_5",
                                        "imc-rim-formplugin",
                                        new Object[0]),
                                Arrays.toString(pkValues)));
                return;
            }

            // Collects one org id per returned row, duplicates included, e.g. two invoices of org
            // 101 give [101, 101].
            long[] orgIds = Arrays.stream(Arrays.stream(mainInvoice.toArray()).mapToLong(m -> ((DynamicObject) m).getLong("org_id")).toArray()).boxed()
                    .collect(Collectors.toList()).stream()
                    .mapToLong(Long::longValue).toArray();
            List<Long> collect = Arrays.stream(orgIds)
                    .boxed()
                    .collect(Collectors.toList());
            // Permission here is judged by the invoices' own orgs, not by the page orgs parsed
            // above.
            Pair<String, Boolean> permissionPair = this.checkMustAllPermission(type, collect);
            if (!permissionPair.getRight()) {
                if (kd.imc.rim.common.utils.StringUtils.isNotEmpty(permissionPair.getLeft())) {
                    this.plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
                }
                return;
            }
            // Builds the grouping, e.g. two selected invoices of the same detail-capable type with
            // serials A and B give {code: [A, B]}; rows of other types are skipped.
            for (DynamicObject mainObj : mainInvoice) {
                if (ObjectUtils.isEmpty(mainObj)) {
                    continue;
                }
                Long invoiceTypeCode = mainObj.getLong("invoice_type");
                InputInvoiceTypeEnum inputInvoiceTypeEnum = InputInvoiceTypeEnum.getInvoiceType(invoiceTypeCode);
                // The map key is the enum's code, resolved from the stored invoice_type value.
                Long invoiceType = inputInvoiceTypeEnum.getCode();
                if (!Arrays.asList(InputInvoiceTypeEnum.getDetialType()).contains(inputInvoiceTypeEnum)) {
                    continue;
                }
                String serialNo = mainObj.getString("serial_no");
                List<String> serialNos = typeSerialNoMap.get(invoiceType);
                // First serial for a type starts a new list; later ones append to it, and the put
                // rewrites the same entry.
                if (CollectionUtils.isEmpty(serialNos)) {
                    serialNos = new ArrayList<>(8);
                }
                serialNos.add(serialNo);
                typeSerialNoMap.put(invoiceType, serialNos);
            }
            // When every selected invoice has a type without details, an error is shown and no tab
            // opens.
            if (CollectionUtils.isEmpty(typeSerialNoMap)) {
                this.plugin.getView()
                        .showErrorNotification(ResManager.loadKDString("当前发票类型无明细数据展示",
                                "InvoiceDetailOperateService_6",
                                "imc-rim-formplugin", new Object[0]));
                return;
            }
        }
        // If the selection gave no primary keys, the map is still empty here and an empty JSON
        // object is passed.
        String serialNoMapStr = SerializationUtils.toJsonString(typeSerialNoMap);
        formShowParameter.setCustomParam("serialNoMapStr", serialNoMapStr);
        this.plugin.getView().showForm(formShowParameter);
    }
}
