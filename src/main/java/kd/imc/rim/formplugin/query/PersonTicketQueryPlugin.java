/*
 * Drives an invoice query page built from a tree and a list embedded in the data_flex container.
 * When the page data is created, the tree is filled with one of two node sets. For query type
 * person_ticket it gets the current user's invoice categories, and for other types it gets the
 * invoice types for the query type. The first node is then clicked. Each click builds a bos_list
 * show parameter that combines the node, tenant, delete flag, check status and any parent filters,
 * and opens it in the container. A close callback from that list either closes this page or
 * rebuilds the tree and reopens the list.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceListConstant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.compress.utils.Lists;

public class PersonTicketQueryPlugin extends LicenseFormPlugin implements TreeNodeClickListener {

    private static final String KEY_TYPE_TREE = "typetree";
    /**
     * Key of the container that treeNodeClick opens the invoice list into.
     */
    private static final String KEY_DATA_FLEX = "data_flex";

    @Override
    public void initialize() {
        // Registering here lets both user clicks and the programmatic clicks below reach
        // treeNodeClick.
        TreeView tree = getView().getControl(KEY_TYPE_TREE);
        tree.addTreeNodeClickListener(this);
    }

    /**
     * 初始化树控件
     *
     * @param e 事件源
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object queryType = customParams.get("querytype");

        TreeView tree = getView().getControl(KEY_TYPE_TREE);
        List<TreeNode> list = new ArrayList<>(8);
        // The custom parameter querytype picks the node source, and the same value drives
        // filtering later in treeNodeClick.
        if ("person_ticket".equals(queryType)) {
            list = getInvoiceClassNodeList();
        } else {
            list = getInvoiceTypeNodeList(queryType);
        }
        tree.addNodes(list);
        // list.get(0) needs at least one node. The category list always starts with the 全部 node
        // with id "0", but an empty invoice type list would fail here.
        tree.focusNode(list.get(0));
        // Clicking the first node at once fills data_flex with a list as soon as the page opens.
        tree.treeNodeClick(null, list.get(0).getId());
    }

    /**
     * 获取个人发票的发票类目
     */
    public static List<TreeNode> getInvoiceClassNodeList() {
        List<TreeNode> list = new ArrayList<>(8);
        long userId = RequestContext.get().getCurrUserId();
        // Selects each distinct enabled, non-blank category that is linked to an invoice collected
        // by the current user. The user id is formatted into the %s placeholder.
        String sql = "select distinct c.fname, c.fid from t_rim_invoice a \n"
                +"right join t_rim_inv_collect_user d on d.fid = a.fid and d.fcollect_user = %s\n"
                +"left join t_rim_invoice_mul_class b on a.fid = b.fid \n"
                +"left join t_rim_invoice_class c on b.fbasedataid = c.fid \n"
                +"where a.fdelete = '1' and c.fname != ' ' and c.fenable != '0'";
        List<Map<String, Object>> result = DBUtils.query("taxc", String.format(sql, userId));

        // The synthetic node with id "0" stands for all categories and always comes first.
        TreeNode node = new TreeNode();
        node.setId("0");
        node.setText(ResManager.loadKDString("全部", "InputInvoiceTypeEnum_0", "imc-rim-common"));
        list.add(node);

        List<Long> idList = new ArrayList<>(result.size());
        for (Map<String, Object> map : result) {
            // The database id arrives as a numeric object, so it is turned into a BigDecimal and
            // then a long to match the base data keys.
            idList.add(BigDecimalUtil.transDecimal(map.get("FID")).longValue());
        }

        QFilter filter = new QFilter("id", "in", idList);
        // The names are loaded from rim_invoice_class so a node can show the base data name
        // instead of the raw column value.
        Map<Object, DynamicObject> baseDataMap = BusinessDataServiceHelper.loadFromCache("rim_invoice_class", "id,name", new QFilter[]{filter});

        for (Map<String, Object> map : result) {
            TreeNode nodesub = new TreeNode();
            // Concatenating with "" turns a null column into the text "null", unless the base data
            // lookup below replaces it.
            String name = map.get("FNAME") + "";
            Long id = BigDecimalUtil.transDecimal(map.get("FID")).longValue();
            nodesub.setId(id.toString());

            if (baseDataMap.get(id) != null) {
                name = baseDataMap.get(id).getString("name");
            }
            nodesub.setText(name);
            list.add(nodesub);
        }

        return list;
    }

    private List<TreeNode> getInvoiceTypeNodeList(Object queryType) {
        List<TreeNode> list = new ArrayList<>(8);
        // The enum set depends on queryType. Each node id is the type code as a decimal string, so
        // treeNodeClick can parse it back with Long.parseLong.
        InputInvoiceTypeEnum[] invoiceTypes = InvoiceListConstant.getInvoiceType(queryType);
        Map<Long, String> map = InputInvoiceTypeEnum.getInvoiceTypeFormBaseData();
        for (InputInvoiceTypeEnum type : invoiceTypes) {
            TreeNode node = new TreeNode();
            node.setId(type.getCode() + "");
            // 优先使用基础资料中的发票类型名称
            if (map.get(type.getCode()) != null) {
                node.setText(map.get(type.getCode()));
            } else {
                node.setText(type.getName());
            }
            list.add(node);
        }
        return list;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Node ids must be decimal strings. The builders above produce "0", category ids or type
        // codes.
        Long nodeId = Long.parseLong((String) evt.getNodeId());
        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setFormId("bos_list");
        Map<String, Object> customParams = new HashMap<>();
        Map<String, Object> parameter = getView().getFormShowParameter().getCustomParams();
        // The list inherits every custom parameter of this page, and the puts below override or
        // add keys.
        customParams.putAll(parameter);
        String formId = "rim_invoice";
        Object mainFormId = parameter.get("mainformid");
        // A blank or missing mainformid falls back to rim_invoice as the bill form.
        if (StringUtils.isNotBlank(mainFormId)) {
            formId = mainFormId.toString();
        }
        showParameter.setBillFormId(formId);

        Object queryType = parameter.get("querytype");
        JSONObject parentFilters = (JSONObject) (parameter.get("filters"));
        customParams.put("querytype", queryType);
        customParams.put("invoicetype", nodeId);
        if ("person_ticket".equals(queryType)) {
            // For person_ticket the list always gets invoicetype "0", because the clicked node is
            // a category, not an invoice type.
            customParams.put("invoicetype", "0");
            // Clicking 全部 rebuilds the category tree, so categories collected since the page
            // opened show up.
            if (nodeId.equals(0L)){
                TreeView tree = getView().getControl("typetree");
                tree.deleteAllNodes();
                List<TreeNode> list = getInvoiceClassNodeList();
                tree.addNodes(list);
                tree.focusNode(list.get(0));
            }
        }
        customParams.put("filters", parentFilters);
        // Passes this page's id to the embedded list.
        customParams.put("treePageId", this.getView().getPageId());

        //设定查询参数
        List<QFilter> filters = new ArrayList<>(4);
        // The all node widens to a type set that depends on queryType. For example, deduction or
        // undeduction filter invoice_type in getDeductionTypes(). A specific node with code 5
        // gives invoice_type = 5, and under person_ticket a category node with id 123 gives
        // mul_class.fbasedataid_id = 123.
        if (InputInvoiceTypeEnum.ALL_INVOICE.getCode().equals(nodeId) && ("deduction".equals(queryType) || "undeduction".equals(queryType))) {
            filters.add(new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getDeductionTypes()));
        } else if (InputInvoiceTypeEnum.ALL_INVOICE.getCode().equals(nodeId) && ("taxdeduction".equals(queryType) || "readyselect_taxdeduction".equals(queryType))) {
            filters.add(new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getTransportTypes()));
        } else if (!InputInvoiceTypeEnum.ALL_INVOICE.getCode().equals(nodeId)) {
            if ("person_ticket".equals(queryType)) {
                filters.add(new QFilter("mul_class.fbasedataid_id", "=", nodeId));
            } else {
                filters.add(new QFilter("invoice_type", "=", nodeId));
            }
        }

        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter delFilter = new QFilter("delete", "=", "1");
        //根据参数决定是否显示未验真发票

        String showUncheckConfig = RimConfigUtils.getConfig("show_uncheck");
        // person_ticket always shows unverified invoices. Other query types hide them when
        // show_uncheck is blank or "0", and then keep only check_status 1 or 4.
        Boolean needShow = Boolean.TRUE;
        if (!"person_ticket".equals(queryType)) {
            if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
                needShow = Boolean.FALSE;
            }
        }
        if (!needShow) {
            QFilter checkFilter = new QFilter("check_status", "in", new String[]{"1", "4"});
            filters.add(checkFilter);
        }

        filters.add(tenantFilter);
        filters.add(delFilter);

        //控制跨组织已选发票、待选发票显示
        Long orgId = RequestContext.get().getOrgId();
        // Parent filters come from a calling page. When present, they switch the list to deduction
        // selection: same tax period, positive total tax amount, deduction_flag 1, and optionally
        // org and tax_org.
        if (!CollectionUtils.isEmpty(parentFilters)) {
            QFilter taxPeriodFilter = new QFilter("tax_period", "=", parentFilters.getDate("tax_period"));
            filters.add(taxPeriodFilter);
            // orgId is replaced by the parent's org even when that value is null, and this orgId
            // is the one later passed to the deduct service.
            orgId = parentFilters.getLong("org");
            if (orgId != null){
                QFilter orgfilter = new QFilter("org", "=", orgId);
                filters.add(orgfilter);
            }
            QFilter taxAmountFilter = new QFilter("total_tax_amount", ">", BigDecimal.ZERO);
            filters.add(taxAmountFilter);
            //已选待选的抵扣标识筛选
            QFilter dtflagFilter = new QFilter("deduction_flag","=","1");
            filters.add(dtflagFilter);
            //勾选标识筛选
            String transport_flag = parentFilters.getString("transport_flag");
            // With transport_flag set, an explicit transport_deduction value is matched exactly.
            // Otherwise both 1 and 2 are accepted.
            if (!StringUtils.isEmpty(transport_flag)){
                String transport_deduction = parentFilters.getString("transport_deduction");
                if (StringUtils.isNotEmpty(transport_deduction)){
                    QFilter tranflagFilter = new QFilter("transport_deduction","=",transport_deduction);
                    filters.add(tranflagFilter);
                }else{
                    List<String> tranDeductList = Lists.newArrayList();
                    tranDeductList.add("1");
                    tranDeductList.add("2");
                    QFilter tranflagFilter = new QFilter("transport_deduction","in",tranDeductList);
                    filters.add(tranflagFilter);
                }
            }
            if (parentFilters.getLong("tax_org")!=null) {
                QFilter taxOrgIdfilter = new QFilter("tax_org", "=", parentFilters.getLong("tax_org"));
                filters.add(taxOrgIdfilter);
            }
        }

        listFilterParameter.setQFilters(filters);
        showParameter.setShowTitle(false);

        //传递隐藏列参数
        customParams.put("hideColumn", parameter.get("hideColumn"));
        showParameter.setCustomParams(customParams);
        if ("ticket_pool".equals(queryType)) {
            // In ticket_pool the caption is the name of the invoice type whose code is the clicked
            // node id.
            showParameter.setCaption(InputInvoiceTypeEnum.getInvoiceType(nodeId).getName());
        } else if ("deduction".equals(queryType) || "undeduction".equals(queryType)) {
            String caption = this.getView().getFormShowParameter().getCaption();
            // 抵扣类型名称
            String dkType = DeductionConstant.getDkType();
            // The deduct service is built from the configured deduction type and the org worked
            // out above. A null service is tolerated.
            DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, orgId, this);
            if (deductService != null) {
                deductService.getTaxPeriod();
            }
            showParameter.setCaption(caption);
        } else {
            showParameter.setCaption(this.getView().getFormShowParameter().getCaption());
        }

        showParameter.setListFilterParameter(listFilterParameter);
        // Opening in the data_flex container keeps the list inside this page, next to the tree.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(KEY_DATA_FLEX);
        // The callback key bos_list routes the list's close result to closedCallBack below.
        CloseCallBack closeCallBack = new CloseCallBack(this, "bos_list");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The list returns a plain string. "close" closes this page, "refresh" rebuilds the tree,
        // and any other value is ignored.
        String returnData = (String) closedCallBackEvent.getReturnData();
        if ("close".equals(returnData)) {
            this.getView().close();
        } else if ("refresh".equals(returnData)) {
            TreeView tree = getView().getControl("typetree");
            // Refresh always rebuilds from the category list, whatever the query type, and then
            // clicks node "0" to reopen the list.
            tree.deleteAllNodes();
            List<TreeNode> list = getInvoiceClassNodeList();
            tree.addNodes(list);
            tree.focusNode(list.get(0));
            tree.treeNodeClick(null, "0");
        }
    }
}
