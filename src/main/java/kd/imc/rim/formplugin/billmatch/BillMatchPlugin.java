/*
 * Runs the invoice list page for three-way bill matching. A supplier tree, with each node labelled
 * by its invoice count, sits beside a bill list of invoices, and the toolbar offers actions to
 * withdraw matches and to change match status. Shared state lives in the page cache under the key
 * constants: the current org, the selected node id, serialized filter lists and the supplier id
 * and name maps. beforeBindData calls filterInit, which builds the first filters and the tree; the
 * filter container's init and search events rebuild both, and every tree click ends in
 * refreshBillList. Withdrawal runs withdrawMatch, a confirm box, then confirmCallBack; a status
 * change runs modifyMatchStatus, a dialog, closedCallBack, then the transactional
 * modifyMatchStatus overload.
 */
package kd.imc.rim.formplugin.billmatch;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IFilterModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.imc.rim.common.billmatch.utils.BillMatchRuleUtil;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.SearchUtil;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TreeUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.billmatch.opreate.BillMatchService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * <pre>
 * 发票下拉三单匹配
 * </pre>
 */
public class BillMatchPlugin extends AbstractListPlugin implements TreeNodeClickListener,
        BeforeBindDataListener,SearchEnterListener{
    private static Log LOGGER=LogFactory.getLog(BillMatchPlugin.class);
    /**
     * 树形菜单的控件标识
     */
    private static final String KEY_TYPE_TREE = "typetree";
    /**
     * 三单匹配发票列表控件标识
     */
    public static final String BILL_LIST_AP = "billlistap";

    /**
     * 当前选中的树节点id页面缓存key
     */
    public static final String CURRENT_NODE = "current_node";
    /**
     * 待撤销的发票id
     */
    public static final String WITHDRAW_INVOICE = "withdraw_invoice";
    /**
     * 核算组织页面缓存key
     */
    public static String CACHE_CURRENT_ORG = "current_org_id";
    /**
     * 过滤查询条件页面缓存key
     */
    private static String CACHE_CURRENT_FILTER = "current_filter";
    /**
     * 供应商树节点缓存
     */
    private static String CACHE_TREE_NODE = "cache_treenode";
    /**
     * Property name of the invoice's seller name; a condition on it narrows the list to one
     * supplier, and such conditions are stripped before supplier counts are computed.
     */
    private static String SALER_NAME = "saler_name";
    /**
     * 供应商ID和名称缓存
     */
    public static String CACHE_SUPPLIERID_NAME_MAP = "cache_supplierid_name";
    /**
     * 供应商名称和ID缓存
     */
    public static String CACHE_SUPPLIERNAME_ID_MAP = "cache_suppliername_id";
    /**
     * 是否使用预即设定的默认过滤方案
     */
    public static String DEFAULT_FILTER_SCHEME = "defaultFilterScheme";
    /**
     * 根节点id
     */
    public static String ROOT_NODE_ID = "-1";
    /**
     * 发票列表表单标识
     */
    public static String BILL_MATCH_INVOICE_LIST = "rim_invoice_billmatch";

    /**
     * 不需要撤销的发票匹配状态:1-未匹配 , 2-匹配中 , 4-已撤销 ,5-匹配失败,6-修改为未匹配(已修改匹配状态)
     */
    public static final List<String> NOT_NEED_WITHDRAW = new ArrayList<>(Arrays.asList("1", "2", "4", "5", "6"));

    /**
     * 开始日期
     */
    private Date startDate = new Date();

    /**
     * 结束日期
     */
    private Date endDate = new Date();

    /**
     * 初始化过滤条件匹配状态:1-未匹配,4-已撤销,5-匹配失败
     */
    private static final List<String> MATCH_STATUS = new ArrayList<>(Arrays.asList("1", "4", "5"));
    /**
     * 支持修改的匹配状态:
     * 1-未匹配,4-已撤销,5-匹配失败,6-修改为未匹配(已修改匹配状态)
     */
    private static final List<String> COULD_MODIFY_MATCH_STATUS = new ArrayList<>(Arrays.asList("1", "6", "4", "5"));
    /**
     * 三单匹配支持的票种
     */
    private static final List<Long> INVOICE_TYPE = Arrays.asList(InputInvoiceTypeEnum.getBillMatchTypes());

    /**
     * 供应商列表
     */
    private DynamicObjectCollection suppliers = null;

    /**
     * Wires the tree click listener and points the filter container at the rim_invoice_billmatch
     * form with shared schemes turned off; the container's init and search-click events are routed
     * to filterContainerinit and filterSearchClickEvent.
     */
    @Override
    public void initialize() {
        super.initialize();
        TreeView tree = getView().getControl(KEY_TYPE_TREE);
        tree.addTreeNodeClickListener(this);
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        // The filter container may be absent from the page, in which case its wiring is skipped.
        if(filterContainer!=null) {
            filterContainer.setBillFormId("rim_invoice_billmatch");
            filterContainer.setNeedShareScheme(false);
            filterContainer.addFilterContainerInitListener(event -> filterContainerinit(event));
            filterContainer.addSearchClickListener(event -> filterSearchClickEvent(event));
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    /**
     * Rebuilds the supplier tree for the given filters. The org is resolved through getCurrentOrg
     * and getFinalOrg, which can throw a MsgException when the user has no permitted org.
     */
    private void initTree(List<QFilter> fastQFilterList,String from) {
        Long org = getCurrentOrg();
        org = getFinalOrg(org);
        //缓存中存在核算组织时优先使用缓存的核算组织
        String orgCache = getPageCache().get(CACHE_CURRENT_ORG);
        // A cached org replaces the permission-adjusted value, but getFinalOrg has already run, so
        // a user without any permitted org is stopped before this point.
        if (!StringUtils.isEmpty(orgCache)){
            org = Long.parseLong(orgCache);
        }
        // Drops the seller-name condition so the counts are not narrowed to the one selected
        // supplier; the removal happens on the caller's list, which therefore loses that condition
        // too.
        if(CollectionUtils.isNotEmpty(fastQFilterList)){
            ListIterator<QFilter> iterator = fastQFilterList.listIterator();
            while(iterator.hasNext()){
                QFilter qFilter=iterator.next();
                if(SALER_NAME.equals(qFilter.getProperty())){
                    //供应商名称
                    iterator.remove();
                    // Only the first seller-name condition is removed.
                    break;
                }
            }
        }
        // Besides the nodes, this resets CURRENT_NODE to the supplier with the highest count, or
        // leaves it cleared when no supplier is found.
        List<TreeNode> nodeList = getSupplierNameNodeList(org, fastQFilterList,from);
        TreeView tree = getView().getControl(KEY_TYPE_TREE);
        TreeNode rootNode = new TreeNode();
        rootNode.setId(ROOT_NODE_ID);
        rootNode.setText(ResManager.loadKDString("全部","BillMatchPlugin_1",
                "imc-rim-formplugin", new Object[]{}));
        // The root is appended after the children, which already name it as parent through id -1;
        // selecting it means no supplier narrowing in refreshBillList.
        nodeList.add(rootNode);
        // TreeUtils.build is given the page cache; treeNodeClick and filterSearchClickEvent later
        // read the tree back from it through TreeUtils.getCache to focus a node.
        TreeUtils.build(tree, nodeList, getPageCache(), true);
    }


    /**
     * Adds the toolbar item click listener, and the Enter listener on the search box when that
     * control exists.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        Search search = getView().getControl(("searchap"));
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    /**
     * Searches the supplier tree for the typed text, lower-cased and trimmed; blank input only
     * shows a two-second tip asking for a code or name.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        String text = evt.getText();
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(text)){
            SearchUtil.searchMember(text.toLowerCase().trim(), this.getView(), this.getPageCache(),
                (TreeView) getView().getControl(KEY_TYPE_TREE), KEY_TYPE_TREE);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。","BillMatchPlugin_0", "imc-rim-formplugin"), 2000);
        }
    }

    /**
     * Required by BeforeBindDataListener, under which this plugin registers itself on the bill
     * list; the body is empty.
     */
    @Override
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {

    }

    /**
     * Sets the bill list's first query filter from filterInit before data binds. A MsgException,
     * such as the missing-permission error from getFinalOrg, is shown and the list data cleared;
     * any other exception is only logged and the list filter is not set by this step.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList list = this.getControl(BILL_LIST_AP);
        if (null != list) {
            list.addBeforeBindDataListener(this);
            //过滤条件初始化
            try {
                // filterInit also builds the supplier tree and caches the filters, so this one
                // call prepares both panes.
                list.setClientQueryFilterParameter(new FilterParameter(filterInit(), null));
            } catch (Exception ex) {
                LOGGER.info("过滤条件初始化失败",ex);
                if (ex instanceof MsgException) {
                    this.getView().showTipNotification(ex.getMessage(), 3000);
                    //清空初始化的数据
                    list.clearData();
                }

            }

        }
    }

    /**
     * 过滤条件初始化
     */
    private List<QFilter> filterInit() {
        // Builds the opening filter list. With a saved default scheme, each scheme condition
        // except the org one becomes its own QFilter and the org is cached. Without a scheme, the
        // filters are match status 1, 4 or 5, the permitted org, and invoices dated from the first
        // day of the current month. Both paths add the bill-match invoice types, build the tree,
        // narrow the list to the top supplier and cache the result under CACHE_CURRENT_FILTER.
        List<QFilter> qFilters = new ArrayList<>(8);
        FilterScheme defaultScheme = null;
        try {
            // A failure to read the default scheme is ignored and leaves the scheme null, so the
            // fallback branch runs instead.
            defaultScheme = FilterServiceHelper.getDefaultScheme(BILL_MATCH_INVOICE_LIST);
        } catch (Exception e) {
        }
        Long orgIdfromDeaultScheme;
        if (null != defaultScheme){//如果存在，则初始化过滤条件的时候，只取组织的过滤条件，其余的为默认方案中的过滤条件
            // Marks that a scheme was used; filterContainerinit reads this flag once, reuses the
            // cached filters instead of the column defaults, and removes it.
            getPageCache().put(DEFAULT_FILTER_SCHEME, "1");
            // The scheme is a Base64-serialized list of condition maps whose value lists are keyed
            // FieldName, Compare, Value and, for org conditions, id.
            List<Map<String, List<Object>>> lstFilter = (List<Map<String, List<Object>>>) SerializationUtils
                    .deSerializeFromBase64(defaultScheme.getScheme());
            orgIdfromDeaultScheme = null;
            List<Map<String, List<Object>>> newFilter = new ArrayList<>(lstFilter.size());
            for (Iterator<Map<String, List<Object>>> iterator = lstFilter.iterator(); iterator.hasNext(); ) {
                Map<String, List<Object>> map = iterator.next();
                List<Object> values = map.get("FieldName");
                if (values != null && values.size() > 0) {
                    // The org condition's first id value is turned into a long through BigDecimal
                    // and removed from the scheme, so it is not built a second time.
                    if ("org.id".equals(values.get(0))) {//如果过滤条件中存在核算组织，保存起来
                        List<Object> org = map.get("id");
                        orgIdfromDeaultScheme = BigDecimalUtil.transDecimal(org.get(0)).longValue();
                        iterator.remove();
                        continue;
                    }
                }
                // newFilter holds one map at a time and is cleared after use, so each condition is
                // built alone; a scheme with org, match status and date conditions yields two
                // built QFilters plus the org filter added after the loop.
                newFilter.add(map);
                QFilter otherDefaultFilterCondition = combineDefaultFilter(newFilter, "rim_invoice");
                qFilters.add(otherDefaultFilterCondition);
                newFilter.clear();
            }
            // Added whether or not an org condition was found; only an org that was found is
            // written to the page cache.
            qFilters.add(new QFilter("org.id", "=", orgIdfromDeaultScheme));
            if (orgIdfromDeaultScheme != null) {
                getPageCache().put(CACHE_CURRENT_ORG, orgIdfromDeaultScheme.toString());
            }
        } else {//不存在，则按照预即逻辑走
            Long org = getCurrentOrg();
            org = getFinalOrg(org);
            //匹配状态为：未匹配、匹配失败、已撤销
            QFilter matchStatusQfilter = new QFilter("match_status", "in", MATCH_STATUS);
            qFilters.add(matchStatusQfilter);
            //当前组织
            QFilter orgQfilter = new QFilter("org.id", "=", org);
            qFilters.add(orgQfilter);
            // Lower bound only: the list starts at the first day of the current month and has no
            // end date.
            QFilter invoiceDateStartFilter = new QFilter("invoice_date", ">=", DateUtils.getFirstDateOfMonth(new Date()));
            qFilters.add(invoiceDateStartFilter);
        }
        //票种
        QFilter invoiceTypeQfilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getBillMatchTypes());
        qFilters.add(invoiceTypeQfilter);
        // No seller-name condition exists yet, so initTree removes nothing here; it does set
        // CURRENT_NODE to the supplier with the most invoices, which the next line reads.
        initTree(qFilters,"");
        String currentNode = getCurrentNodeName();
        // Null when the tree has no suppliers, in which case the list is not narrowed.
        if(currentNode!=null){
            QFilter supplierNamesFilter = new QFilter(SALER_NAME, "=", currentNode);
            LOGGER.info("销方名称:[{}]",currentNode);
            qFilters.add(supplierNamesFilter);
        }
        // refreshBillList and filterContainerinit rebuild their filters from this cached copy.
        cacheFilter(CACHE_CURRENT_FILTER,qFilters);
        return qFilters;
    }

    /**
     * 获取供应商名称和对应节点
     * @param org
     * @return
     */
    private List<TreeNode> getSupplierNameNodeList(Long org, List<QFilter> fastQFilterList,String from) {
        // Creates one child node per enabled supplier visible to the org, labelled with its
        // invoice count and sorted by count, highest first. The first node becomes CURRENT_NODE,
        // and the nodes plus two lookup maps are cached. Counts are joined to suppliers by name,
        // so a supplier with no invoices shows (0). Example: A with 3 invoices and B with 7 gives
        // B(7) then A(3), and B's id is cached as the current node. Clearing CURRENT_NODE first
        // means an empty result leaves no current node.
        getPageCache().remove(CURRENT_NODE);
        //查询发票
        Map<String, Map<String, Integer>> supplierInvoiceNum = queryInvoiceCount(org, startDate, endDate,fastQFilterList);

        // Limits suppliers to those whose base data the org may use, and keeps only enabled ones.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", org);
        QFilter enablefilter = new QFilter("enable", "=", "1");
        // The query result is also kept in the suppliers field.
        suppliers = QueryServiceHelper.query("bd_supplier", "createorg.id,enable,id,name,number", new QFilter[]{baseDataFilter, enablefilter});
        List<TreeNode> childTreeNodeList = new ArrayList<TreeNode>(8);
        //key:树节点id
        Map<String, Map<String, String>> supplierNameMap = Maps.newHashMapWithExpectedSize(8);
        Map<String, Map<String, String>> supplierNameIdMap = Maps.newHashMapWithExpectedSize(8);
        for (DynamicObject supplier : suppliers) {
            String supplierName = supplier.getString("name");
            //树节点
            TreeNode supplierNode = new TreeNode();
            supplierNode.setParentid(ROOT_NODE_ID);
            supplierNode.setId(String.valueOf(supplier.get("id")));
            int matchNotNumDes = getMatchNotNumDes(supplierName, supplierInvoiceNum);
            //树节点名称适配，供应商名称后显示发票数量
            supplierNode.setText(supplierName + "" + "(" + matchNotNumDes + ")");
            Map<String, String> data = new HashMap<>(3);
            data.put("supplierName", supplierName);
            data.put("supplierNumber",supplier.getString("number"));
            data.put("supplierId",String.valueOf(supplier.get("id")));
            data.put("total", String.valueOf(matchNotNumDes));
            // Two lookups over the same data: one by node id, used by getCurrentNodeName, and one
            // by supplier name; suppliers sharing a name keep only the last one in the name map.
            supplierNameMap.put(supplierNode.getId(), data);
            supplierNameIdMap.put(supplierName, data);
            supplierNode.setData(data);
            childTreeNodeList.add(supplierNode);
        }
        //排好序
        Collections.sort(childTreeNodeList, (node1, node2) -> {
           int num1 = BigDecimalUtil.transDecimal(((Map<String,String>)node1.getData()).get("total")).intValue();
           int num2 = BigDecimalUtil.transDecimal(((Map<String,String>)node2.getData()).get("total")).intValue();
           return Integer.compare(num2, num1);

        });

        //设置当前节点并显示其下的票据信息
        if (!childTreeNodeList.isEmpty()) {
            getPageCache().put(CURRENT_NODE, childTreeNodeList.get(0).getId());
        }
        // Nodes and both maps are stored as JSON strings because the page cache holds strings.
        getPageCache().put(CACHE_TREE_NODE, SerializationUtils.toJsonString(childTreeNodeList));
        getPageCache().put(CACHE_SUPPLIERID_NAME_MAP, SerializationUtils.toJsonString(supplierNameMap));
        getPageCache().put(CACHE_SUPPLIERNAME_ID_MAP, SerializationUtils.toJsonString(supplierNameIdMap));
        return childTreeNodeList;
    }

    /**
     * 获取供应商下的匹配状态为未匹配的发票数量
     * @param supplierName
     * @param supplierInvoiceNum
     * @return
     */
    private int getMatchNotNumDes(String supplierName, Map<String, Map<String, Integer>> supplierInvoiceNum) {
        // Returns the total entry for the supplier, which sums every match status the count query
        // returned, not only unmatched ones; an empty name, or a name with no rows, gives 0.
        if (StringUtils.isEmpty(supplierName)) {
            return 0;
        }
        Map<String, Integer> countMap = supplierInvoiceNum.get(supplierName);
        if (countMap != null) {
            return countMap.get("total");
        }
        return 0;
    }

    /**
     * Records the clicked node, or the root when the id is empty, and refreshes the list for it.
     * It then redraws the tree and focuses the node found in the cached tree.
     * filterSearchClickEvent takes the same path by calling treeNodeClick on the tree control.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        if (StringUtils.isEmpty(nodeId)) {
            //默认
            nodeId = ROOT_NODE_ID;
        }
        getPageCache().put(CURRENT_NODE, nodeId);
        //刷新页面
        refreshBillList();
        this.getView().updateView(KEY_TYPE_TREE);
        //定位到当前节点
        TreeNode root = TreeUtils.getCache(this.getPageCache(), KEY_TYPE_TREE);
        TreeNode node = root.getTreeNode(nodeId, 20);
        TreeView tree = getView().getControl(KEY_TYPE_TREE);
        tree.focusNode(node);
    }

    /**
     * 刷新票据列表数据
     */
    private void refreshBillList() {
        // Rebuilds the list filter. The cached CACHE_CURRENT_FILTER list is used when present,
        // otherwise org plus match status 1, 4 or 5. Invoice types are always appended and any
        // seller-name condition is dropped. The current supplier's name is then added back, unless
        // the root is selected or a fast filter just ran.
        String nodeId = getPageCache().get(CURRENT_NODE);
        Long org = getCurrentOrg();

        // getFinalOrg runs even when the cached filters are used, so a missing permission throws
        // here in either case.
        org = getFinalOrg(org);
        BillList list = getControl(BILL_LIST_AP);
        List<QFilter> filters = new ArrayList<>(8);
        String filterCache = getPageCache().get(CACHE_CURRENT_FILTER);
        if(filterCache!=null){
            List<String> qfilterCacheStrList = SerializationUtils.fromJsonStringToList(filterCache,
                    String.class);
            for(String filterStr:qfilterCacheStrList){
                QFilter qFilter = QFilter.fromSerializedString(filterStr);
                filters.add(qFilter);
            }
        }else{
            QFilter initOrgQfilter = new QFilter("org.id", "=", org);
            filters.add(initOrgQfilter);
            QFilter matchStatusQfilter = new QFilter("match_status", "in", MATCH_STATUS);
            filters.add(matchStatusQfilter);
        }

        // Appended on every refresh, even when the cached list already carries an invoice-type
        // condition from filterInit.
        QFilter invoiceTypeQfilter = new QFilter("invoice_type", "in", INVOICE_TYPE);
        filters.add(invoiceTypeQfilter);

        getPageCache().remove("filterSearchClickEvent");
        // Clearing seller-name conditions first keeps a previous supplier's condition from
        // combining with the new one.
        filters.removeIf(filter -> SALER_NAME.equals(filter.getProperty()));
        // filterSearchClickEvent sets the fastfilter flag after a fast-filter search; the flag is
        // removed right after this check, so only this one refresh skips the supplier narrowing.
        if (!ROOT_NODE_ID.equals(nodeId)&&!"1".equals(getPageCache().get("fastfilter"))) {
            //树节点不是根节点，查当前供应商
            String nodeName =  getCurrentNodeName();
            if(nodeName!=null){
                QFilter supplierNameFilter = new QFilter(SALER_NAME, "=", nodeName);
                filters.add(supplierNameFilter);
            }
        }
        getPageCache().remove("fastfilter");
        list.setClientQueryFilterParameter(new FilterParameter(filters, null));
        // The selection is cleared, so toolbar actions start from an empty selection under the new
        // filter.
        list.clearSelection();
        this.getView().updateView(BILL_LIST_AP);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Refresh returns at once. Withdraw and modify run a permission check for the button
        // before their own validation, and every other key is passed to BillMatchService.operate.
        String button = evt.getItemKey();
        if ("refresh".equals(button)){
            refreash();
            return;
        }
        if ("withdraw_match".equals(button)){
            PermissionUtils.checkPermission(this,RimPermItemEnum.RIM_BILL_MATCH_WITHDRAW,button);
            withdrawMatch();
        } else if ("modify_match_status".equals(button)) {
            PermissionUtils.checkPermission(this,RimPermItemEnum.RIM_BILL_MATCH_MODIFY_MATCH_STATUS,button);
            modifyMatchStatus();
        } else {
            BillMatchService billMatchService = new BillMatchService(this);
            billMatchService.operate(button);
        }
    }

    /**
     * 刷新列表
     */
    private void refreash() {
        //清空列表多选历史选择
        BillList billList = getControl(BILL_LIST_AP);
        // Clears the multi-select history before reloading, so rows picked earlier do not stay
        // selected after the refresh.
        if (billList != null) {
            billList.clearSelection();
            billList.refresh();
        }
    }

    /**
     * 修改匹配状态
     */
    private void modifyMatchStatus() {
        // Checks the selection before the status dialog opens: every selected invoice must be in
        // status 1, 4, 5 or 6, and at most 10 may be chosen. The first invoice that fails the
        // status check decides the message: 2 reports matching in progress, 3 reports matched, and
        // any other status gets the confirmed message. Because the status check comes first,
        // picking 11 invoices where one is in status 2 reports the status, not the count.
        BillList billlist = getControl(BILL_LIST_AP);
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list != null && !list.isEmpty()) {
            // Current statuses are read from the database, not from the list rows.
            List<Object> pkList = Arrays.asList(list.getPrimaryKeyValues());
            QFilter filter = new QFilter("id", "in",pkList);
            DynamicObjectCollection mainInvoices = QueryServiceHelper.query("rim_invoice",
                    "id,saler_name,invoice_type,match_status,serial_no,invoice_no,invoice_date,invoice_code,expense_status,total_amount,buyer_tax_no", new QFilter[]{filter});
            if (null == mainInvoices) {
                return;
            }

            // 查询是否只有可修改匹配状态的发票
            for (DynamicObject mainInvoice : mainInvoices) {
                String matchStatus = mainInvoice.getString("match_status");
                if (!COULD_MODIFY_MATCH_STATUS.contains(matchStatus)) {
                    if ("2".equals(matchStatus)) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选发票的匹配状态为“匹配中”，不支持修改匹配状态。",
                                "BillMatchService_57", "imc-rim-formplugin"));
                        return;
                    } else if ("3".equals(matchStatus)) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选发票的匹配状态为“已匹配”，不支持修改匹配状态。",
                                "BillMatchService_64", "imc-rim-formplugin"));
                        return;
                    }
                    this.getView().showTipNotification(ResManager.loadKDString("所选发票的匹配状态为“已确认”，不支持修改匹配状态。",
                            "BillMatchService_65", "imc-rim-formplugin"));
                    return;
                }
            }
            if(list.size() > 10){
                this.getView().showTipNotification(ResManager.loadKDString("选择发票的数量超过了10，请减少一些数量。","BillMatchService_62", "imc-rim-formplugin"));
                return;
            }

            // The rim_modify_match_status dialog returns the chosen status under action id
            // modifyMatchStatus, which closedCallBack handles.
            String tipMsg = ResManager.loadKDString("修改匹配状态","BillMatchService_58", "imc-rim-formplugin");
            //弹窗选择匹配状态
            ViewUtil.openDialog(this, tipMsg, null, "rim_modify_match_status", "modifyMatchStatus");
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择发票。", "BillMatchService_0", "imc-rim-formplugin"));
        }
    }

    /**
     * 撤销匹配
     */
    private void withdrawMatch() {
        // Validates the selection for withdrawal and, if it passes, asks for confirmation with
        // callback id withdrawCallback; the Yes answer is handled in confirmCallBack using the ids
        // cached below.
        BillList billlist = getControl(BILL_LIST_AP);
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list != null && !list.isEmpty()) {
            List<Object> pkList = Arrays.asList(list.getPrimaryKeyValues());
            QFilter filter = new QFilter("id", "in",pkList);
            DynamicObjectCollection mainInvoices = QueryServiceHelper.query("rim_invoice",
                    "id,saler_name,invoice_type,match_status,serial_no,invoice_no,invoice_date,invoice_code,expense_status,total_amount,buyer_tax_no", new QFilter[]{filter});
            if (null == mainInvoices) {
                return;
            }
            //缓存要撤销的发票id
            getPageCache().put(WITHDRAW_INVOICE, SerializationUtils.toJsonString(pkList));

            boolean matchedAndused = false;
            boolean unmatched = false;
            boolean confirmmatched = false;
            // The loop stops at the first invoice that sets a flag, so at most one flag is true
            // and later invoices are not checked. Status 3 is rejected only when its expense
            // status is in BillMatchService.EXPENSE_STATUS, and statuses outside these branches
            // pass. Example: if the first invoice has status 1, unmatched is set and the tip says
            // no withdrawal is needed.
            for (DynamicObject mainInvoice : mainInvoices) {
                if (mainInvoice == null) {
                    continue;
                }
                String matchStatus = mainInvoice.getString("match_status");
                String expenseStatus = mainInvoice.getString("expense_status");
                if ("3".equals(matchStatus) && BillMatchService.EXPENSE_STATUS.contains(expenseStatus)) {
                    matchedAndused = true;
                    break;
                } else if (NOT_NEED_WITHDRAW.contains(matchStatus)) {
                    unmatched = true;
                    break;
                } else if ("7".equals(matchStatus)) {
                    confirmmatched = true;
                    break;
                }
            }
            if(confirmmatched){
                this.getView().showTipNotification(ResManager.loadKDString("匹配结果已确认，无法撤销匹配。","BillMatchService_66", "imc-rim-formplugin"));
                return;
            }
            if (matchedAndused) {
                this.getView().showTipNotification(ResManager.loadKDString("只有未用的发票可以撤销匹配。","BillMatchService_6", "imc-rim-formplugin"));
                return;
            }
            if (unmatched) {
                this.getView().showTipNotification(ResManager.loadKDString("该匹配状态的发票无需撤销匹配。","BillMatchService_7", "imc-rim-formplugin"));
                return;
            }
            // The size check runs after the status checks and allows up to 100 invoices inclusive.
            int maxSize = 100;
            if(maxSize < list.size() ){
                this.getView().showTipNotification(ResManager.loadKDString("所选择需要撤销的发票数量超过了100，请减少一些数量。","BillMatchService_56", "imc-rim-formplugin"));
                return;
            }
            //显示提示框是否确认撤销
            BillMatchService.withdrawConfirmNotify(this,"withdrawCallback");

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择发票。","BillMatchService_0", "imc-rim-formplugin"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

    }

    /**
     * 获取当前核算组织，默认为当前登录组织
     *
     * @return
     */
    private Long getCurrentOrg() {
        // Reads the cached org, which may hold a plain number or a JSON array such as [1001]. The
        // brackets are stripped only to test for emptiness, so [] or an empty value falls back to
        // the request context org. An array yields its first element, and anything else goes to
        // Long.parseLong, so 1001 gives 1001.
        String org = getPageCache().get(CACHE_CURRENT_ORG);
        if (org != null && kd.bos.dataentity.utils.StringUtils.isNotEmpty(StringUtil.stripChar(StringUtil.stripChar(org, '['), ']'))){
            Object orgObj = JSONObject.parse(org);
            if(orgObj instanceof List){
                List<Object> orgList = (List<Object>)orgObj;
                return BigDecimalUtil.transDecimal(orgList.get(0)).longValue();
            } else {
                return Long.parseLong(org);
            }
        }
        return RequestContext.get().getOrgId();
    }

    /**
     * 根据当前操作人员的核算组织权限，获取最终使用的核算组织
     *
     * @param org
     * @return
     */
    private Long getFinalOrg(Long org){
        // Maps the requested org to one the user may view in rim_invoice_billmatch. A null org
        // returns the request context org with no check, and full org permission or a listed org
        // keeps the requested one. Otherwise the first permitted org is used, and an empty
        // permission list throws a MsgException. Example: org 5 requested with permitted orgs [7,
        // 9] gives 7.
        if (org != null) {
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView(), BILL_MATCH_INVOICE_LIST,
                    RimPermItemEnum.ITEM_VIEW.getPermId());
            boolean isAdmin = hasPermOrgResult.hasAllOrgPerm();
            List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
            if (isAdmin || hasPermOrgs.contains(org)) {
                return org;
            } else if (hasPermOrgs.size() == 0) {
                throw new MsgException(ResManager.loadKDString("请先授予【三单匹配列表单独权限】权限", "BillMatchPlugin_2",
                        "imc-rim-formplugin"));
            } else {
                return hasPermOrgs.get(0);
            }
        } else {
            return RequestContext.get().getOrgId();
        }
    }
    /**
     * 监听过滤条件初始化事件
     *
     * @param args
     */
    private void filterContainerinit(FilterContainerInitEvent args) {
        // Collects the container's default conditions into QFilters. After a default scheme, the
        // filters cached by filterInit are reused and the one-time flag is removed; otherwise each
        // common column's default values are converted by column type. The result is cached for
        // the first search click, and the tree is built only on the first init of the page.
        List<FilterColumn> listFileterColumn = args.getCommonFilterColumns();
        List<QFilter> filterList = new ArrayList<>(listFileterColumn.size());
        //存在默认方案走方案逻辑，不存在走预即逻辑
        if ("1".equals(getPageCache().get(DEFAULT_FILTER_SCHEME))) {
            getPageCache().remove(DEFAULT_FILTER_SCHEME);
            String filterCache = getPageCache().get(CACHE_CURRENT_FILTER);
            if(filterCache!=null){
                List<String> qfilterCacheStrList = SerializationUtils.fromJsonStringToList(filterCache,
                        String.class);
                for(String filterStr:qfilterCacheStrList){
                    QFilter qFilter = QFilter.fromSerializedString(filterStr);
                    filterList.add(qFilter);
                }
            }
        } else {
            for (FilterColumn column : listFileterColumn) {
                // An org column with a default becomes an equality filter and is cached as the
                // current org only when no org is cached yet, so an org from a scheme or a search
                // keeps priority. An org column with no default falls through to the type checks
                // below.
                if ("org.id".equals(column.getFieldName()) && column.getDefaultValues().size() > 0) {//核算组织
                    Long orgId = BigDecimalUtil.transDecimal(column.getDefaultValues().get(0)).longValue();
                    LOGGER.info("过滤控件初始化默认核算组织："+orgId);
                    filterList.add(new QFilter("org.id", "=", orgId));
                    if (StringUtils.isEmpty(getPageCache().get(BillMatchPlugin.CACHE_CURRENT_ORG))){
                        getPageCache().put(BillMatchPlugin.CACHE_CURRENT_ORG,orgId.toString());
                    }
                } else if (column instanceof CommonDateFilterColumn) {//日期类型
                    CommonDateFilterColumn dateColum = (CommonDateFilterColumn) column;
                    List<Object> list = dateColum.getDefaultValues();
                    if (list != null && list.size() > 0) {
                        // Only these four period codes produce a filter, each a lower bound
                        // counted back from now; any other code adds nothing.
                        if ("13".equals(list.get(0))) {//今天
                            filterList.add(new QFilter(dateColum.getFieldName(), ">=", DateUtils.trunc(new Date())));
                        }
                        if ("63".equals(list.get(0))) {//本月
                            filterList.add(new QFilter(dateColum.getFieldName(), ">=", DateUtils.getFirstDateOfMonth(new Date())));
                        }
                        if ("10".equals(list.get(0))) {//本周
                            filterList.add(new QFilter(dateColum.getFieldName(), ">=", DateUtils.getFirstDayOfWeek()));
                        }
                        if ("24".equals(list.get(0))) {//三个月内
                            filterList.add(new QFilter(dateColum.getFieldName(), ">=", DateUtils.addMonth(new Date(), -3)));
                        }
                    }
                } else if (column instanceof CommonFilterColumn) {
                    CommonFilterColumn commonColum = (CommonFilterColumn) column;
                    if (commonColum.getDefaultValues() != null && commonColum.getDefaultValues().size() > 0) {
                        // Other common columns filter with in over all their default values.
                        filterList.add(new QFilter(commonColum.getFieldName(), "in", commonColum.getDefaultValues()));
                    }
                }
            }
        }
        // Stored for filterSearchClickEvent, which reads it once and removes it; an empty list
        // writes nothing and leaves any earlier value in place.
        cacheFilter("firstfilterContainerinit_filter",filterList);
        // This flag makes building the tree a one-time step per page. A MsgException shows its
        // message and returns before the flag is set, so the next init tries again; other
        // exceptions are logged and the flag is still set.
        if (getPageCache().get("firstfilterContainerinit") == null) {
            try {
                initTree(filterList, "init");
            }catch(Exception e) {
                LOGGER.info("初始化供应商树失败：", e);
                if (e instanceof MsgException) {
                    this.getView().showTipNotification(e.getMessage(), 3000);
                    return;
                }
            }
            getPageCache().put("firstfilterContainerinit", "1");
        }
    }

    /**
     * 合并过滤条件
     * @param lstFilter
     * @param entityTypeId
     * @return
     */
    private QFilter combineDefaultFilter(List<Map<String, List<Object>>> lstFilter, String entityTypeId) {
        // 单据
        MainEntityType dataType = EntityMetadataCache.getDataEntityType(entityTypeId);
        // Builds one QFilter from scheme condition maps using the given entity's metadata. Each
        // map adds its first FieldName and Compare values plus its Value list. The generated
        // QFilters are folded with FilterUtil.combineFilter starting from null, so an empty list
        // returns null.
        FilterCondition fc = new FilterCondition();
        FilterBuilder fb = new FilterBuilder(dataType, fc, true);
        fb.setTimeService(new TimeService());
        fb.setUserService(new UserService());

        for (Map<String, List<Object>> mapFilter : lstFilter) {
            fb.addFilterField(mapFilter.get("FieldName").get(0).toString(),
                    mapFilter.get("Compare").get(0).toString(), null, null, mapFilter.get("Value"), "");
        }
        fb.buildFilter();

        List<QFilter> qFilters = fb.getQFilters();
        QFilter qFilterResult = null;
        for (QFilter qFilter : qFilters) {
            qFilterResult = FilterUtil.combineFilter(qFilterResult, qFilter);
        }
        return qFilterResult;
    }

    /**
     * 过滤条件查询监听事件
     *
     * @param searchClickEvent
     */
    private void filterSearchClickEvent(SearchClickEvent searchClickEvent) {
        // Turns a search in the filter container into the cached filter, the tree and the list.
        // The org picked in the common filter is cached, and fast, custom and scheme conditions
        // are merged. Init defaults fill fields not otherwise set, and the match status condition
        // is replaced by the custom one. The tree is then rebuilt and the list refreshed.
        getPageCache().remove("INIT_QFILTER");
        Map<String, List<Object>> currentCommonFilter = searchClickEvent.getCurrentCommonFilter();
        if (currentCommonFilter != null) {
            List<Object> fieldNamelist = currentCommonFilter.get("FieldName");
            List<Object> valuelist = currentCommonFilter.get("Value");
            // FieldName and Value are parallel lists, so index i pairs a field with its value; if
            // org.id appears more than once, the last one is cached.
            for (int i = 0; i < fieldNamelist.size(); i++) {
                if ("org.id".equals(fieldNamelist.get(i))) {
                    Long orgId = BigDecimalUtil.transDecimal(valuelist.get(i)).longValue();
                    //核算组织id
                    getPageCache().put(CACHE_CURRENT_ORG, orgId.toString());
                }
            }
        }

        Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
        List<Map<String, List<Object>>> fastlist = map.get("fastfilter");
        IFilterModel filterModel = searchClickEvent.getFilterModel();
        FilterParameter fastFilterParameter = filterModel.getFastFilterParameter(fastlist);
        List<QFilter> fastQFilterList = fastFilterParameter.getQFilters();
        FilterParameter commonFilterParameter = filterModel.getCommonFilterParameter(customlist);
        List<QFilter> commonQFilterList = commonFilterParameter.getQFilters();
        // When custom conditions exist but none is on org.id, the cached org is added so the count
        // query and the list stay limited to one org.
        if(customlist!=null){
            boolean addorg = true;
            for(QFilter qf:commonQFilterList){
                if("org.id".equals(qf.getProperty())){
                    addorg = false;
                    break;
                }
            }
            //如果没有选核算组织，取缓存里面的核算组织
            if(addorg){
                Long orgId = BigDecimalUtil.transDecimal(getPageCache().get(BillMatchPlugin.CACHE_CURRENT_ORG)).longValue();
                commonQFilterList.add(new QFilter("org.id", "=", orgId));
            }
        }


        FilterParameter schemaFilterParameter = filterModel.getSchemeFilterParameter(schemelist);
        List<QFilter> schemaQFilterList = schemaFilterParameter.getQFilters();

        // The fast filter list becomes the accumulator, so the merged list holds fast, then
        // common, then scheme conditions in that order.
        fastQFilterList.addAll(commonQFilterList);
        fastQFilterList.addAll(schemaQFilterList);

        // Property names already covered, used below to keep init defaults from duplicating a
        // field.
        Set<String> filterFieldSet = new HashSet<>(fastQFilterList.size());
        fastQFilterList.forEach(obj ->
            filterFieldSet.add(obj.getProperty())
        );

        //筛选器条件使用当前的条件优先，供应商树筛选的情况第一次filterSearch 返回的当前筛选条件为空，直接取树的条件
        if(currentCommonFilter!=null){
            List<Object> currentFieldList = currentCommonFilter.get("FieldName");
            if(currentFieldList!=null){
                currentFieldList.forEach(obj ->
                    filterFieldSet.add(obj.toString())
                );
            }
        }

        // Init defaults are consumed once: getQFilterListFromCache removes them, so only the first
        // search after init gets them. A default is added only when its field is new to the set.
        // Example: if init gave org.id and invoice_date and the user set invoice_date, only org.id
        // is added.
        List<QFilter> initQFilterList = getQFilterListFromCache("firstfilterContainerinit_filter");
        if(initQFilterList!=null){
            for(QFilter ff:initQFilterList){
                if(filterFieldSet.add(ff.getProperty())){
                    fastQFilterList.add(ff);
                }
            }
        }

        // Takes the match status from the custom filter; with several entries, the last one with a
        // non-empty first value wins, and all its values become an in-condition.
        QFilter matchStatusFilter = null;
        if(CollectionUtils.isNotEmpty(customlist)){
            for(Map<String, List<Object>> commonFilter:customlist){
                if("match_status".equals(commonFilter.get("FieldName").get(0)) &&
                    StringUtils.isNotEmpty(commonFilter.get("Value").get(0).toString())){
                    List<Object> value = commonFilter.get("Value");
                    matchStatusFilter = new QFilter("match_status","in",value);
                }
            }
        }
        // At each step any match_status condition is dropped and, if the custom filter gave one,
        // its condition is inserted through the iterator; ListIterator.add puts it before the
        // cursor, so the loop never visits an inserted copy. Without a custom match status, every
        // match status condition from the fast, scheme or init filters is removed.
        ListIterator<QFilter> iterator = fastQFilterList.listIterator();
        while(iterator.hasNext()){
            QFilter qFilter = iterator.next();
            if("match_status".equals(qFilter.getProperty())){
                iterator.remove();
            }
            if(matchStatusFilter!=null){
                iterator.add(matchStatusFilter);
            }
        }
        // Cached before initTree runs, so the cache still holds any seller-name condition that
        // initTree strips from the list; refreshBillList drops seller-name conditions itself.
        cacheFilter(CACHE_CURRENT_FILTER,fastQFilterList);

        // Tells refreshBillList to skip supplier narrowing for one refresh, so the fast-filtered
        // list is not limited to one supplier.
        if(!fastlist.isEmpty()){
            getPageCache().put("fastfilter", "1");
        }
        try {
        // Rebuilds the counts under the merged filters and resets CURRENT_NODE to the supplier
        // with the most invoices. A MsgException is shown and ends the search, while other
        // failures are logged and the refresh still runs.
        initTree(fastQFilterList,"click");
        } catch (Exception e) {
            LOGGER.info("初始化供应商树失败：",e);
            if (e instanceof MsgException) {
                this.getView().showTipNotification(e.getMessage(), 3000);
                return;
            }
        }
        TreeView tree = this.getView().getControl(KEY_TYPE_TREE);
        // After the rebuild this is the top supplier, or the root when no supplier came back.
        String currentNode = getPageCache().get(CURRENT_NODE);
        if (StringUtils.isEmpty(currentNode)) {
            currentNode = ROOT_NODE_ID;
        }
        getPageCache().put("filterSearchClickEvent", "1");
        //模拟树节点点击事件刷新单据列表数据
        if (fastlist.isEmpty()) {//正常搜索刷新节点
            // A normal search calls treeNodeClick on the tree control with the current node, which
            // takes the same path as a user click.
            tree.treeNodeClick(null, currentNode);
        } else {//快速过滤只刷新列表
            //定位到根节点
            TreeNode root = TreeUtils.getCache(this.getPageCache(), KEY_TYPE_TREE);
            // A fast filter focuses the root and refreshes the list directly; CURRENT_NODE still
            // names the top supplier, but the fastfilter flag keeps refreshBillList from narrowing
            // to it.
            tree.focusNode(root);
            refreshBillList();
        }
    }

    /**
     * 查询供应商发票数量
     * @param org
     * @param startDate
     * @param endDate
     * @return
     */
    private Map<String, Map<String, Integer>> queryInvoiceCount(Long org, Date startDate, Date endDate,List<QFilter> fastQFilterList) {
        // Picks the count SQL: the filter-driven form when a list is given, otherwise the org and
        // date-range form; both group by seller name and match status.
        Pair<String, Object[]> sqlObject = null;
        if(fastQFilterList!=null){
              sqlObject = getSelectSqlAndParam(fastQFilterList);
        }else{
             sqlObject = getSelectSqlAndParam(org,startDate,endDate);
        }
        return queryInvoiceCount(sqlObject.getLeft(), sqlObject.getRight());
    }

    /**
     * 查询供应商的发票数量
     * @param sql
     * @param param
     * @return
     */
    private Map<String, Map<String, Integer>> queryInvoiceCount(String sql, Object[] param) {
        // Folds rows of seller name, match status and count into one map per seller. The unmatch,
        // withdrawmatch and matchfail entries collect statuses 1, 4 and 5, while total adds every
        // row. Example: rows (A, 1, 2), (A, 4, 1) and (A, 3, 5) give unmatch 2, withdrawmatch 1,
        // matchfail 0 and total 8.
        List<Map<String, Object>> list = DBUtils.query(sql, param);
        //供应商名称 匹配几种状态下的数量
        Map<String, Map<String, Integer>> totalMap = new HashMap<>(8);
        for (Map<String, Object> map : list) {
            // Result columns are read under upper-case names such as FSALER_NAME.
            String salerName = (String) map.get("FSALER_NAME");
            Map<String, Integer> countMap = totalMap.get(salerName);
            if (countMap == null) {
                countMap = new HashMap<>(3);
                countMap.put("total", 0);
                countMap.put("unmatch", 0);
                countMap.put("withdrawmatch", 0);
                countMap.put("matchfail", 0);
            }
            String matchStatus = (String) map.get("FMATCH_STATUS");
            int invoiceCount = BigDecimalUtil.transDecimal(map.get("INVOICE_COUNT")).intValue();
            //1-未匹配
            if ("1".equals(matchStatus)) {
                countMap.put("unmatch", countMap.get("unmatch") + invoiceCount);

            }
            //4-已撤销
            if ("4".equals(matchStatus)) {
                countMap.put("withdrawmatch", countMap.get("withdrawmatch") + invoiceCount);
            }
            // 5-匹配失败
            if ("5".equals(matchStatus)) {
                countMap.put("matchfail", countMap.get("matchfail") + invoiceCount);
            }
            countMap.put("total", countMap.get("total") + invoiceCount);
            totalMap.put(salerName, countMap);
        }
        return totalMap;
    }

    /**
     * 返回按供应商和匹配状态统计发票数量的SQL
     *
     * @param org
     * @param startDate
     * @param endDate
     * @return
     */
    private Pair<String, Object[]> getSelectSqlAndParam(Long org, Date startDate, Date endDate) {
        // Builds the count SQL for one org and a half-open date range, with the start inclusive
        // and the end exclusive. The bill-match type ids are written straight into the
        // comma-separated in-list, while org, start date and end date are bound as parameters in
        // that order.
        StringBuilder sb = new StringBuilder();
        sb.append("select fsaler_name,fmatch_status,count(1) as invoice_count from t_rim_invoice ");
        sb.append("where forg_id =? ");
        sb.append("and finvoice_date >=? ");
        sb.append("and finvoice_date <? ");
        sb.append("and finvoice_type in( ");
        Long[] types = InputInvoiceTypeEnum.getBillMatchTypes();
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(types[i]);
        }
        sb.append(')');
        sb.append(" group by fsaler_name,fmatch_status");
        Object[] array = new Object[]{org, startDate, endDate};
        return Pair.of(sb.toString(), array);
    }

    private Pair<String, Object[]> getSelectSqlAndParam(List<QFilter> fastQFilterList) {
        // Builds the count SQL from a filter list, with the invoice types written into the SQL. An
        // org.id condition maps to forg_id, and other conditions map to their column alias from
        // the rim_invoice metadata. Conditions whose property is not found there are skipped.
        // Operators are copied from each QFilter, and values become parameters in the order they
        // appear.
        ListIterator<QFilter> iterator = fastQFilterList.listIterator();
        //发票日期条件存在嵌套条件时，把第一个嵌套条件加入过滤条件
        while(iterator.hasNext()){
            // Only the first invoice_date condition is examined; when it has nested conditions,
            // the first nested one is inserted right after it in the caller's list and is emitted
            // as a condition of its own.
            QFilter qFilter = iterator.next();
            if(!"invoice_date".equals(qFilter.getProperty())){
                continue;
            }
            List<QFilter.QFilterNest> datenestfilter = qFilter.getNests(false);
            if(CollectionUtils.isNotEmpty(datenestfilter)){
                QFilter invoiceDateFilter = datenestfilter.get(0).getFilter();
                iterator.add(invoiceDateFilter);
            }
            //只需要循环到日期结束
            break;
        }
        StringBuilder  sb = new StringBuilder();
        sb.append("select fsaler_name,fmatch_status,count(1) as invoice_count from t_rim_invoice ");
        sb.append("where finvoice_type in( ");
        Long[] types = InputInvoiceTypeEnum.getBillMatchTypes();
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(types[i]);
        }
        sb.append(')');
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
        List<Object> valueList = new ArrayList<>(fastQFilterList.size());
        for(QFilter filter: fastQFilterList){
            if("org.id".equals(filter.getProperty())){
                sb.append(" and forg_id ").append(filter.getCP()).append(" ? ");
                valueList.add(filter.getValue());
            }else{
                DynamicProperty property = mainEntityType.getProperty(filter.getProperty());
                if(property!=null){
                    // An in-condition gets one placeholder per element from getArrayString; for
                    // example, match_status in [1, 4] becomes the column alias followed by
                    // in(?,?), with parameters "1" and "4".
                    if("in".equalsIgnoreCase(filter.getCP())){
                        Object value = filter.getValue();
                        sb.append(" and ").append(property.getAlias()).append(" ").append(filter.getCP()).append("(");
                        sb.append(getArrayString(value, valueList)).append(") ");
                    }else{
                        // Every other operator takes a single placeholder bound to the filter's
                        // value.
                        sb.append(" and ").append(property.getAlias()).append(" ").append(filter.getCP()).append(" ? ");
                        valueList.add(filter.getValue());
                    }
                }
            }
        }
        sb.append(" group by fsaler_name,fmatch_status");
        return Pair.of(sb.toString(),valueList.toArray());
    }

    /**
     * 为数组或列表中的每个值生成一个参数占位符，并把值加入参数列表
     */
    private String getArrayString(Object value, List<Object> params) {
        // Expands an Object array or a List into comma-separated placeholders and adds each
        // element to params as a string; a three-element list gives ?,?,?. Any other value type
        // yields an empty string and adds no parameters.
        StringBuilder sb = new StringBuilder();
        if(value.getClass().isArray()){
            Object[] array = (Object[])value;
            for(Object obj:array){
                if(sb.length()>0){
                    sb.append(",");
                }
                sb.append("?");
                params.add(String.valueOf(obj));
            }
        }else if(value instanceof List ){
            List<Object> array = (List<Object>)value;
            for(Object obj:array){
                if(sb.length()>0){
                    sb.append(",");
                }
                sb.append("?");
                params.add(String.valueOf(obj));
            }
        }
        return sb.toString();
    }

    private String getCurrentNodeName() {
        // Resolves CURRENT_NODE to a supplier name through the id map cached by
        // getSupplierNameNodeList, so that map must be the one built with the cached node id.
        // Returns null when no node is cached. refreshBillList checks for the root id before
        // calling, since the root is not in the map.
        String nodeId = getPageCache().get(CURRENT_NODE);
        if(nodeId!=null){
            String cache = getPageCache().get(CACHE_SUPPLIERID_NAME_MAP);
            //供应商名称、编码、id Map
            Map<String, Map<String, String>> supplierIdNameMapObj = SerializationUtils.fromJsonString(cache, Map.class);
            LOGGER.info("销方名称:[{}]",supplierIdNameMapObj.get(nodeId).get("supplierName"));
            return supplierIdNameMapObj.get(nodeId).get("supplierName");
        }
        return null;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Runs the withdrawal after the user answers Yes. Invoices and their items are loaded for
        // the cached ids, and the push data is assembled and saved through BillMatchService. A
        // save failure shows its message and skips the refresh. The callback id is not checked, so
        // any Yes result reaching this confirmCallBack takes this path.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            JSONObject pushData = new JSONObject();
            String  withdrawMatchInvoiceCache = getPageCache().get(WITHDRAW_INVOICE);
            // The ids come from the cache written in withdrawMatch, not from the current
            // selection.
            List<Object> pkList = SerializationUtils.fromJsonString(withdrawMatchInvoiceCache, List.class);
            //查询发票信息
            Map<String, Object> invoiceAndItems = BillMatchService.queryInvoiceAndItems(pkList);
            DynamicObjectCollection mainInvoices = (DynamicObjectCollection) invoiceAndItems.get("invoice");
            //组织数据
            BillMatchService.queryMatchedInvoiceInfo(mainInvoices, (Map) invoiceAndItems.get("invoiceItems"), pushData);
            //保存操作
            try {
                BillMatchService.saveMatch(pushData.getJSONArray("invoicesData"), pushData.getJSONArray("instockBill"), "2", null);
            } catch (Exception e) {
                LOGGER.info("撤销异常：{}",e);
                this.getView().showTipNotification(e.getMessage(), 3000);
                return;
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("撤销成功！","BillMatchService_41", "imc-rim-formplugin"),3000);
            //刷新列表
            refreash();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The status dialog returns the chosen status as a string, and an empty return does
        // nothing; a startMatchCallback close only refreshes the list.
        String actionId = event.getActionId();
        String returnData = (String) event.getReturnData();
        if ("modifyMatchStatus".equals(actionId) && !StringUtils.isEmpty(returnData)) {
            BillList billlist = getControl(BILL_LIST_AP);
            // Ids are taken from the selection at close time, not from the set validated before
            // the dialog opened.
            ListSelectedRowCollection list = billlist.getSelectedRows();
            List<Object> pkList = Arrays.asList(list.getPrimaryKeyValues());
            modifyMatchStatus(pkList, returnData);
        } else if ("startMatchCallback".equals(actionId)) {
            //刷新列表
            this.refreash();
        }
    }

    /**
     * 修改匹配状态
     *
     * @param pkList
     * @param returnData
     */
    public void modifyMatchStatus(List<Object> pkList, String returnData) {
        // Applies the chosen status inside one transaction, skipping invoices already in that
        // status. A remaining invoice now in status 4 is refused, with its invoice number, if any
        // detail line has line status 3. Otherwise the header and every non-discount line get the
        // new status, and sub-tables are saved before headers. Any exception marks a rollback and
        // shows the MsgException text or a generic failure tip. Success is reported and the list
        // refreshed even when every invoice was skipped.
        if (pkList == null || pkList.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in",pkList);
        // The handle is closed by try-with-resources, and markRollback in the catch makes the
        // whole update roll back.
        try (TXHandle h = TX.required()) {
            try {
                List<DynamicObject> modifiedInvoices = new ArrayList<>(pkList.size());
                DynamicObject[] mainInvoices = BusinessDataServiceHelper.load("rim_invoice",
                        "id,saler_name,invoice_type,match_status,serial_no,invoice_no,invoice_date,invoice_code,expense_status,total_amount,buyer_tax_no", new QFilter[]{filter});

                List<DynamicObject> mainInvoicesList = Arrays.asList(mainInvoices);
                // Sub-tables are looked up by each invoice's serial_no, so each modified invoice
                // needs an entry in this map.
                Map<String, DynamicObject> detailMap = BillMatchService.getAllInvoiceSubTable(mainInvoicesList);
                for (DynamicObject mainInvoice : mainInvoices) {
                    String matchStatus = mainInvoice.getString("match_status");
                    if (returnData.equals(matchStatus)) {
                        continue;
                    }
                    modifiedInvoices.add(mainInvoice);
                }
                if (!CollectionUtils.isEmpty(modifiedInvoices)) {
                    // Only invoices currently in status 4 are checked for matched lines; an
                    // exception thrown inside this loop rolls back everything.
                    List<DynamicObject> withdrawInvoices = filterMatchStatus(modifiedInvoices);

                    if(CollectionUtils.isNotEmpty(withdrawInvoices)){
                        for (DynamicObject withdrawInvoice : withdrawInvoices) {
                            DynamicObject invoiceSubTable = detailMap.get(withdrawInvoice.getString("serial_no"));
                            DynamicObjectCollection items = (DynamicObjectCollection)invoiceSubTable.get("items");
                            // 如果发票存在已匹配状态的明细行，抛出异常，不支持修改匹配状态
                            for(DynamicObject item : items){
                                if("3".equals(item.getString("line_match_status"))){
                                    throw new MsgException(String.format(ResManager.loadKDString("发票%1$s存在已匹配状态的明细行，请先对明细行撤销匹配再操作。","BillMatchService_63", "imc-rim-formplugin"),withdrawInvoice.getString("invoice_no")));
                                }
                            }

                        }
                    }

                    //重新构造list,防止修改后匹配状态下的发票信息一同传递到修改状态引发bug
                    List<DynamicObject> invoiceSubTables = new ArrayList<>(modifiedInvoices.size());
                    for (DynamicObject invoice : modifiedInvoices) {
                        //修改匹配状态
                        invoice.set("match_status", returnData);
                        DynamicObject invoiceSubTable = detailMap.get(invoice.getString("serial_no"));
                        DynamicObjectCollection items = (DynamicObjectCollection)invoiceSubTable.get("items");
                        //设置显示行号与折扣的map
                        Map<Integer, Pair<Integer, String>> showSeq = BillMatchRuleUtil.getShowSeqAndDiscount(items);
                        for (DynamicObject item : items) {
                            String seq = item.getString("seq");
                            // seq is parsed as an int to look up its pair, so it must be numeric.
                            Pair<Integer, String> showSeqAndDiscount = showSeq.get(Integer.parseInt(seq));
                            String discountType = showSeqAndDiscount.getRight();
                            //折扣行跳过，只更新货物行的匹配状态
                            if("1".equals(discountType)){
                                continue;
                            }
                            item.set("line_match_status", returnData);
                        }
                        invoiceSubTables.add(invoiceSubTable);
                    }
                    //保存操作
                    SaveServiceHelper.update(invoiceSubTables.toArray(new DynamicObject[invoiceSubTables.size()]));
                    SaveServiceHelper.update(modifiedInvoices.toArray(new DynamicObject[modifiedInvoices.size()]));
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("修改匹配状态成功！","BillMatchService_60", "imc-rim-formplugin"),3000);
                //刷新列表
                refreash();
            } catch (Exception e) {
                h.markRollback();
                LOGGER.info("修改发票匹配状态失败",e);
                if(e instanceof MsgException){
                    this.getView().showTipNotification(e.getMessage(),3000);
                }else{
                    this.getView().showTipNotification(ResManager.loadKDString("修改匹配状态失败。", "BillMatchService_61", "imc-rim-formplugin"),3000);
                }
            }
        }
    }

    /**
     * 过滤匹配状态
     *
     * @param modifiedInvoices
     * @return
     */
    public List<DynamicObject> filterMatchStatus(List<DynamicObject> modifiedInvoices) {
        // Returns the invoices whose current status is 4, or null for a null or empty input; the
        // caller tests the result with isNotEmpty, which accepts null.
        if (CollectionUtils.isEmpty(modifiedInvoices)) {
            return null;
        }
        List<DynamicObject> withdrawInvoices = new ArrayList<>();
        for (DynamicObject invoice : modifiedInvoices) {
            if ("4".equals(invoice.getString("match_status"))) {
                withdrawInvoices.add(invoice);
            }
        }
        return withdrawInvoices;
    }

    /**
     * 缓存页面的过滤条件
     * @param cacheKey
     * @param fastQFilterList
     */
    private void cacheFilter(String cacheKey,List<QFilter> fastQFilterList){
        // Serializes each QFilter to its string form and stores the list as JSON; a null or empty
        // list writes nothing, so the earlier cached value stays.
        if(fastQFilterList==null || fastQFilterList.isEmpty()){
            return;
        }
        List<String> cacheFilters = new ArrayList<>(fastQFilterList.size());
        for(QFilter filter:fastQFilterList){
            cacheFilters.add(filter.toSerializedString());
        }
        getPageCache().put(cacheKey, SerializationUtils.toJsonString(cacheFilters));
    }

    /**
     * 从缓存中获取过滤条件
     *
     * @param cacheKey
     * @return
     */
    private List<QFilter> getQFilterListFromCache(String cacheKey){
        // Reverses cacheFilter and removes the key after reading, so a second call for the same
        // key returns null until the key is cached again.
        String filterCache = getPageCache().get(cacheKey);
        if(filterCache!=null){
            List<String> qfilterCacheStrList = SerializationUtils.fromJsonStringToList(filterCache,
                    String.class);
            List<QFilter> fastQFilterList = new ArrayList<>(qfilterCacheStrList.size());
            for(String filterStr:qfilterCacheStrList){
                QFilter qFilter = QFilter.fromSerializedString(filterStr);
                fastQFilterList.add(qFilter);
            }
            //仅对当前使用的缓存过滤条件做一次性元素，使用后就移除
            getPageCache().remove(cacheKey);
            return fastQFilterList;
        }
        return null;
    }
}
