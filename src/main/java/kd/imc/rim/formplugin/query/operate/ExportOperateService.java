/*
 * Exports invoices to Excel, either from the list's selected rows or, when none are selected, from
 * every invoice matching the list's cached filters. operate caps a selection at 50000 rows and
 * resolves the invoice ids. It runs checkMustAllPermission on their org ids, then picks a path by
 * count. At most BATCH (5000) ids are exported at once: InvoiceExportService builds the workbook,
 * which is uploaded as a temporary file and opened as a URL. Larger sets go to dispatch, which
 * saves a bdm_download_center record and fills and processes it on a pool thread. The user is then
 * offered the download center, which confirmCallBack opens on Yes. getQFilter rebuilds the query
 * conditions from the page cache, the custom parameters and the user's data permission.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.formplugin.downloadcenter.InvoiceExportService;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 导出发票
 * 
 */
public class ExportOperateService extends InvoiceOperateService {

    private static Log LOGGER = LogFactory.getLog(ExportOperateService.class);
    /**
     * BATCH splits direct export (at most 5000 ids) from background export, and it is also passed
     * to getTempFileUrl.
     */
    private static final int BATCH = 5000;

    public ExportOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Any answer other than Yes, including Cancel, leaves the user on the current page.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            final ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("bdm_download_center");
            showParameter.setFormId("bos_list");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.plugin.getView().showForm(showParameter);
        }
    }

    @Override
    public void operate() {

        Map<String, Object> customParams = this.plugin.getView().getFormShowParameter().getCustomParams();
        // String.valueOf turns a missing parameter into the text "null", which is passed on as it
        // is to the workbook builder.
        String invoiceType = String.valueOf(customParams.get("invoicetype"));
        String queryType = String.valueOf(customParams.get("querytype"));

        // 获得选中的发票信息
        final AbstractListPlugin listPlugin = (AbstractListPlugin) this.plugin;
        final ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        int size = selectCollection.size();
        // The 50000 limit applies only to a selection. The filter path in getInvoiceId can return
        // up to 100000 ids, which then take the background path.
        if (size > 50000) { // 单次导出上限50000条
            this.plugin.getView().showTipNotification(ResManager.loadKDString("单次最多导出发票：50000条。","ExportOperateService_0","imc-rim-formplugin"),3000);
            return;
        }

        Object[] pkList = null;
        List<QFilter> qfilters = getQFilter(customParams);
        if (size == 0) {
            // 没有选择、获取当前的所有的发票信息
            pkList = getInvoiceId(qfilters);
        } else {
            pkList = selectCollection.getPrimaryKeyValues();
        }
        // A null result comes from getInvoiceId when there are no filters at all.
        if (pkList == null || pkList.length < 1) {
            this.plugin.getView().showTipNotification(ResManager.loadKDString("暂无可导出的数据。","ExportOperateService_1","imc-rim-formplugin"),3000);
            return;
        }
        // size is reset to the real id count, so the BATCH decision uses the resolved ids rather
        // than the selection size.
        size = pkList.length;

        final QFilter qFilter = new QFilter("id", "in", pkList);
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice",
                "invoice_code,billno,invoice_no,invoice_type,org_id", new QFilter[] { qFilter });

        // org_id is the only field read here; it feeds the permission check.
        long[] orgIds = collection.stream().mapToLong(m -> m.getLong("org_id")).toArray();
        List<Long> orgIdList = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
        final Pair<String, Boolean> permissionPair = this.checkMustAllPermission(this.type, orgIdList);
        if (permissionPair.getRight()) {
            if (size <= BATCH) {
                String userId = RequestContext.get().getUserId();
                InvoiceExportService service = new InvoiceExportService();
                final byte[] bytes = service.buildXSSFWorkbook(queryType, invoiceType, type, pkList, qfilters,
                        Long.valueOf(userId));
                // try-with-resources closes the stream, and an IOException from closing is
                // rethrown as KDBizException with code 0030.
                try (final InputStream in = new ByteArrayInputStream(bytes)) {
                    String urls = "";
                    if (this.plugin != null) {
                        // The file name is the form caption plus the current day, for example
                        // "Caption_yyyy-MM-dd.xlsx", and an export_head export adds "_不含明细" before
                        // the extension.
                        String fileName = this.plugin.getView().getFormShowParameter().getCaption() + "_"
                                + DateUtils.format(new Date(), "yyyy-MM-dd");
                        String permItem = "4730fc9f000004ae";
                        // An export_head export uses whichever permission item getExportPermItem
                        // picks; other types keep the default item.
                        if ("export_head".equals(type)) {
                            fileName = fileName + '_' + "不含明细";
                            permItem = this.getExportPermItem();
                        }
                        urls = FileUploadUtils.getTempFileUrl(fileName + ".xlsx", in, BATCH, "rim_invoice", permItem);
                        this.plugin.getView().openUrl(urls);
                    }
                } catch (final IOException e) {
                    throw new KDBizException(e, new ErrorCode("0030",ResManager.loadKDString("生成Excel失败。","ExportOperateService_2","imc-rim-formplugin")));
                }
            } else {
                // The download-center record is saved inside dispatch before the confirm appears,
                // and the pool thread goes on even if the user picks Cancel.
                dispatch(pkList, qfilters);
                final Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(2);
                // Custom captions replace the default labels of the two buttons in the YesNo box.
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消","ExportOperateService_3","imc-rim-formplugin"));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("立刻前往","ExportOperateService_4","imc-rim-formplugin"));
                this.plugin.getView().showConfirm(ResManager.loadKDString("发票数据导出处理中，由于数据量较大，您可以前往下载中心查看进度","ExportOperateService_5","imc-rim-formplugin"), "",
                        MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener(type), btnNameMaps);
            }
        } else {
            if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
                this.plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
            }
        }
    }

    /**
     * The two items are checked in order for the current user and org, and the first one with a
     * positive result is returned. If the user lacks the first item but has the second, the second
     * is used. If neither is granted, the first item is returned anyway.
     */
    private String getExportPermItem() {
        final RequestContext request = RequestContext.get();
        String[] permItems = { "4730fc9f000004ae", "29ROM/MNM/2K" };
        for (String permItem : permItems) {
            int checkPerm = PermissionServiceHelper.checkPermission(Long.parseLong(request.getUserId()),
                    request.getOrgId(), "rim", "rim_invoice", permItem);
            if (checkPerm > 0) {
                return permItem;
            }
        }
        return "4730fc9f000004ae";
    }

    /**
     * dispatch builds the download-center record on the request thread, saves it, and then leaves
     * the detail rows and the export run to the task below.
     */
    private void dispatch(Object[] pkids, List<QFilter> qfilters) {

        Map<String, Object> customParams = this.plugin.getView().getFormShowParameter().getCustomParams();
        Object invoiceType = customParams.get("invoicetype");
        Object queryType = customParams.get("querytype");
        // invoicetype must be a numeric id here; a missing value becomes "null", and
        // Long.parseLong then throws NumberFormatException.
        String name = InputInvoiceTypeEnum.getInvoiceType(Long.parseLong(String.valueOf(invoiceType))).getName();
        final Date currentDate = new Date();
        // 新增一个单据，将发票id和异步导出文件名 分配到对应的单据信息上
        final DynamicObject centerData = BusinessDataServiceHelper.newDynamicObject("bdm_download_center");
        // The timestamp uses the pattern yyyyMMddHHmmss, so the file name looks like "<type
        // name>_yyyyMMddHHmmss.xlsx", with "_不含明细" inserted after the name for export_head.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        centerData.set("applytime", currentDate);
        centerData.set("appid", "rim");
        centerData.set("source", ResManager.loadKDString("进项发票导出","ExportOperateService_6","imc-rim-formplugin"));
        String billno = name + "_" + format.format(currentDate);
        if ("export_head".equals(type)) {
            billno = name + '_' + "不含明细" + '_'
                    + format.format(currentDate);
        }
        centerData.set("filename", billno + ".xlsx");
        centerData.set("handlestate", "1");
        centerData.set("applicant", RequestContext.get().getUserId());
        // exp_param joins the three values with "|"; for querytype q, invoicetype t and type x it
        // is "q|t|x".
        centerData.set("exp_param", queryType + "|" + invoiceType + "|" + this.type);
        centerData.set("delstate", "1");
        centerData.set("file_type", "1");
        try {
            if (qfilters != null) {
                JSONArray array = new JSONArray();
                for (QFilter filter : qfilters) {
                    array.add(filter.toSerializedString());
                }
                // The filters are stored as a JSON array of QFilter serialized strings, the same
                // form getQFilter reads from the page cache.
                centerData.set("qfilter_tag", array.toJSONString());
            }
        } catch (Exception e) {
            // 丢弃过滤保存快照失败的异常.
        }

        // The header is saved first and then saved again in the task once the detail rows are
        // added. The task captures and changes this same centerData object.
        SaveServiceHelper.save(new DynamicObject[] { centerData });
        ThreadPools.executeOnce("ExportOperate_dispatch", () -> {
            // 更新分录信息
            final DynamicObjectCollection detailCollection = centerData.getDynamicObjectCollection("invoice_detail");
            for (Object pk : pkids) {
                final DynamicObject detail = detailCollection.addNew();
                // Each invoice id is written as text into serial_no, with deal_result "0" for
                // every row.
                detail.set("serial_no", String.valueOf(pk));
                detail.set("deal_result", "0");
            }
            // 保存操作
            SaveServiceHelper.save(new DynamicObject[] { centerData });

            // 立即调用导出任务
            InvoiceExportService service = new InvoiceExportService();
            service.dealSync();

        });
    }

    /**
     * Filters come from three sources in order: the cached list filters, then the cached org
     * choice, then the user's data permission. The tax_period replacement happens only when cached
     * filters exist.
     */
    private List<QFilter> getQFilter(Map<String, Object> customParams) {
        List<QFilter> qfilters = new ArrayList<>(8);
        IPageCache pageCache = this.plugin.getPageCache();
        // 获取查询过滤条件
        String qfilterCache = pageCache.get("filters");
        LOGGER.info("getInvoiceId-fiters:{}", qfilterCache);
        if (StringUtils.isNotEmpty(qfilterCache)) {
            // The cache entry is a JSON list of QFilter serialized strings; each is turned back
            // into a QFilter.
            List<String> qfilterCacheStrList = SerializationUtils.fromJsonStringToList(qfilterCache, String.class);
            for (String filterStr : qfilterCacheStrList) {
                QFilter qFilter = QFilter.fromSerializedString(filterStr);
                qfilters.add(qFilter);
            }
            // 列表传递过来的过滤条件
            JSONObject filters = (JSONObject) customParams.get("filters");
            if (!ObjectUtils.isEmpty(filters)) {
                // 用传入的税期替换缓存中的税期条件
                qfilters = qfilters.stream().filter(f -> !"tax_period".equals(f.getProperty()))
                        .collect(Collectors.toList());
                QFilter taxPeriodFilter = new QFilter("tax_period", "=", filters.getDate("tax_period"));
                qfilters.add(taxPeriodFilter);
            }
        }
        // 组织选择
        String orgCache = pageCache.get("current_org_id");
        LOGGER.info("getInvoiceId-current_org_id:{}", orgCache);
        if (StringUtils.isNotEmpty(orgCache)) {
            // current_org_id holds a JSON array of org ids, for example [1,2], which becomes the
            // condition org.id in (1, 2).
            JSONArray array = JSONArray.parseArray(orgCache);
            List<Long> list = new ArrayList<>(array.size());
            for (int i = 0; i < array.size(); i++) {
                list.add(array.getLong(i));
            }
            QFilter orgQFilter = new QFilter("org.id", "in", list);
            qfilters.add(orgQFilter);
        }

        final Long userId = Long.valueOf(RequestContext.get().getUserId());
        // 获取数据权限 可查看组织
        QFilter filter = PermissionServiceHelper.getDataPermission(userId, "rim", "rim_invoice");
        // No permission filter is added when the service returns null.
        if (filter != null) {
            qfilters.add(filter);
        }
        return qfilters;
    }

    private Object[] getInvoiceId(List<QFilter> qfilters) {

        // Because this returns null instead of an empty array, operate shows the no-data tip
        // rather than querying every invoice without conditions.
        if (qfilters.isEmpty()) {// 当没有条件时，不进行查询，直接返回
            return null;
        }
        // 获取数据ID集合 最多查询10万条
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("rim_invoice",
                qfilters.toArray(new QFilter[0]), null, 100000);
        return pks.toArray(new Object[0]);
    }
}
