/*
 * Files tax-bureau file download requests for the invoices selected in a list view. operate checks
 * that the selection is non-empty and within a configured limit, reloads the needed invoice fields
 * from rim_invoice, and requires permission on every row's organization through
 * checkMustAllPermission. It then checks each invoice in turn and records a message line for each
 * one it rejects. Accepted invoices are grouped by buyer tax number into JSON entries and sent in
 * a single applyTaxFile call, together with the earliest and latest accepted invoice dates. The
 * outcome is shown as a success notice, a summary with rejection details, or a message listing
 * every rejection.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InvoiceDownHelper;
import kd.imc.rim.common.invoice.download.RpaFileDownApplyService;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 业务描述：下载税局文件
 *
 */
public class DownTaxFileOperateService extends InvoiceOperateService{
    /**
     * type is later passed to checkMustAllPermission. plugin must be a list plugin whose view is
     * an IListView, because operate casts it to both.
     */
    public DownTaxFileOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        //得到选中行
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        // With nothing selected there is nothing to query, so the action stops after showing the
        // tip.
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DownTaxFileOperateService_0", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }

        // The limit is read from the max_size_down_ele_file setting, with 5000 passed as the
        // fallback. With that fallback, selecting 5001 rows stops here before any query runs.
        int maxSizeDownEleFile = InvoiceDownloadConstant.getPageSizeFromConfig(5000, "max_size_down_ele_file");
        if (selectCollection.size() > maxSizeDownEleFile) {
            String msg = String.format(ResManager.loadKDString("当前最大允许下载发票文件的数量为%1$s", "DownTaxFileOperateService_13", "imc-rim-formplugin", new Object[0]), maxSizeDownEleFile);
            plugin.getView().showTipNotification(msg, 2000);
            return;
        }

        QFilter idFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        // Only the selected ids are reloaded, so a selected row with no matching rim_invoice
        // record is missing from collection. collection.size() is the total used in the final
        // counts.
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id,org_id,invoice_code,invoice_no,invoice_date,buyer_tax_no,invoice_type,serial_no,buyer_name,saler_tax_no,saler_name,total_amount", new QFilter[]{idFilter});
        // One org id is taken per loaded invoice, duplicates included, so the permission check
        // covers every row.
        long[] orgIds = collection.stream().mapToLong(m -> m.getLong("org_id")).toArray();
        List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());

        // Right is true when permission holds for all orgs. Left carries the text shown when it
        // does not.
        Pair<String, Boolean> permissionPair = checkMustAllPermission(type, collect);
        if (permissionPair.getRight()) {
            Object[] serialNos = collection.stream().map(s -> s.getString("serial_no")).toArray();
            // These are serial numbers that already have a downloaded tax file. An invoice whose
            // serial number is in this set is rejected as a repeat application.
            Set<String> downloadedTaxFileNos = InvoiceDownHelper.getDownloadedTaxFileNos(serialNos);
            // Keyed by buyer tax number, so one request carries the invoices of every buyer, each
            // buyer with its own array.
            Map<String, JSONArray> applyFiles = new HashMap<>(8);
            StringBuilder message = new StringBuilder();
            int successNum = 0;
            // Buyer tax numbers listed here are treated as the leqi channel. The match uses
            // String.contains, so any buyer tax number that appears anywhere inside this string
            // qualifies.
            String lqTaxNoStr = ImcConfigUtil.getValue("rim_deduction", "leqi_taxno_down_ele_file");
            // These bounds cover accepted invoices only and stay null when none are accepted.
            Date minInvoiceDate = null;
            Date maxInvoiceDate = null;
            for (DynamicObject invoice : collection) {
                Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
                String invoiceCode = invoice.getString("invoice_code");
                String invoiceNo = invoice.getString("invoice_no");
                String buyerTaxNo = invoice.getString("buyer_tax_no");
                String serialNo = invoice.getString("serial_no");
                Date invoiceDate = invoice.getDate("invoice_date");
                String buyerName = invoice.getString("buyer_name");
                String salerTaxNo = invoice.getString("saler_tax_no");
                String salerName = invoice.getString("saler_name");
                String totalAmount = DynamicObjectUtil.fieldToString(invoice.get("total_amount"));
                String codeGroup =CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);

                // The checks run in order, and only the first one that fails adds a message. Each
                // invoice therefore gets at most one message line.
                if (downloadedTaxFileNos.contains(serialNo)) {
                    String msg = String.format(ResManager.loadKDString("发票“%1$s”已下载税局文件，请勿重复申请。", "DownTaxFileOperateService_7", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                } else if (!InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
                    String msg = String.format(ResManager.loadKDString("发票“%1$s”非数电专票或数电普票，不支持下载税局文件。", "DownTaxFileOperateService_2", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                } else if (invoiceDate == null || DateUtils.isTimeZero(invoiceDate)) {
                    String msg = String.format(ResManager.loadKDString("发票“%1$s”开票日期不完整，请先同步税局数据。", "DownTaxFileOperateService_3", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                } else if (StringUtils.isEmpty(buyerTaxNo)) {
                    String msg = String.format(ResManager.loadKDString("发票%1$s“购方税号”为不能为空，请先采集发票。", "DownTaxFileOperateService_4", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                } else {
                    // The invoice is accepted only when dkType is "4" or the buyer is leqi. A
                    // buyer is leqi when dkType is "5" or its tax number appears in lqTaxNoStr.
                    String dkType = DeductionConstant.getDownDkType(buyerTaxNo);
                    boolean isLqTaxno = "5".equals(dkType) || (StringUtils.isNotBlank(lqTaxNoStr) && lqTaxNoStr.contains(buyerTaxNo));
                    if (!"4".equals(dkType) && !isLqTaxno) {
                        String msg = String.format(ResManager.loadKDString("发票“%1$s”购方税号“%2$s”的收票通道不是“新电子发票服务平台”，请前往“发票云>基础资料>企业管理>企业信息”配置。","DownTaxFileOperateService_5", "imc-rim-formplugin", new Object[0]), codeGroup, buyerTaxNo);
                        message.append(msg);
                        message.append(ViewUtil.LINE_SEPARATOR);
                    } else {
                        String taxCity = AllEleAuthUtil.getTaxCity(buyerTaxNo);
                        // A leqi buyer must have a tax city code, which is sent as cityCode. The
                        // account check below runs only when dkType is "4". A buyer that is listed
                        // in lqTaxNoStr and also has dkType "4" must therefore pass both checks.
                        if (isLqTaxno && StringUtils.isEmpty(taxCity)) {
                            String msg = String.format(ResManager.loadKDString("收票通道为【乐企平台】,发票：%1$s购方税号%2$s，必须在发票云企业基础资料配置企业所属税局地区编码才能下载数电版式⽂件。","DownTaxFileOperateService_14", "imc-rim-formplugin", new Object[0]), codeGroup, buyerTaxNo);
                            message.append(msg);
                            message.append(ViewUtil.LINE_SEPARATOR);
                            // continue moves straight to the next invoice, so a rejected invoice
                            // never updates the date range or applyFiles.
                            continue;
                        } else if ("4".equals(dkType)) {
                            String allEaccount = AllEleAuthUtil.getAllEaccount(buyerTaxNo);
                            if (StringUtils.isEmpty(allEaccount)) {
                                String msg = String.format(ResManager.loadKDString("发票“%1$s”购方税号“%2$s”未配置数电账号，请前往“发票云>基础资料>企业管理>数电配置”配置。", "DownTaxFileOperateService_6", "imc-rim-formplugin", new Object[0]), codeGroup, buyerTaxNo);
                                message.append(msg);
                                message.append(ViewUtil.LINE_SEPARATOR);
                                continue;
                            }
                        }

                        // Accepted dates 3rd, 1st, 5th give 3rd, then 1st, then 1st as the
                        // minimum.
                        if (minInvoiceDate == null) {
                            minInvoiceDate = invoiceDate;
                        } else if (minInvoiceDate.compareTo(invoiceDate) > 0) {
                            minInvoiceDate = invoiceDate;
                        }

                        // For the same dates 3rd, 1st, 5th, the maximum goes 3rd, 3rd, 5th.
                        if (maxInvoiceDate == null) {
                            maxInvoiceDate = invoiceDate;
                        } else if (maxInvoiceDate.compareTo(invoiceDate) < 0) {
                            maxInvoiceDate = invoiceDate;
                        }

                        // getOrDefault returns a new array the first time a buyer is seen. The put
                        // below stores that array, and later invoices of the same buyer are
                        // appended to it.
                        JSONArray invoices = applyFiles.getOrDefault(buyerTaxNo, new JSONArray());
                        JSONObject json = new JSONObject();
                        json.put("invoiceNo", invoiceNo);
                        json.put("invoiceType",InputInvoiceTypeEnum.getAwsType(invoiceType));
                        Set<Integer> fileTypeSet = new HashSet<>(1);
                        // fileTypes is sent as a one-element set holding -1.
                        fileTypeSet.add(-1);
                        json.put("fileTypes",fileTypeSet);
                        json.put("invoiceDate", DateUtils.format(invoiceDate, "yyyy-MM-dd HH:mm:ss"));
                        json.put("buyerTaxNo", buyerTaxNo);
                        json.put("buyerName", buyerName);
                        json.put("salerTaxNo", salerTaxNo);
                        json.put("salerName", salerName);
                        json.put("totalAmount", totalAmount);
                        // 税局地区编码
                        json.put("cityCode",taxCity);
                        // taxCity may be empty here for a dkType "4" buyer, since only leqi buyers
                        // are required to have it.
                        invoices.add(json);
                        applyFiles.put(buyerTaxNo, invoices);
                        successNum ++;
                    }
                }
            }

            String msg = message.toString();
            // An empty map means every invoice was rejected, so no request is sent and only the
            // rejection list is shown.
            if(!ObjectUtils.isEmpty(applyFiles) ){
                RpaFileDownApplyService rpaFileDownApplyService = new RpaFileDownApplyService();
                JSONObject rtn = rpaFileDownApplyService.applyTaxFile(applyFiles, minInvoiceDate, maxInvoiceDate, 0);
                // On failure only the service's description is shown, and the per-invoice
                // rejection messages collected above are dropped.
                if(!ResultContant.isSuccess(rtn)){
                    plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("操作失败:%1$s", "DownTaxFileOperateService_10", "imc-rim-formplugin", new Object[0]), rtn.getString("description")));
                    return;
                }
                // The failed count is the loaded total minus this number, so it includes both
                // local rejections and service rejections. For example, 10 loaded with 7 reported
                // successful shows 10, 7 and 3.
                int successNumResult = rtn.getIntValue("successNum");

                // The detailed summary appears only when at least one invoice was rejected
                // locally. Otherwise a plain success notice is shown.
                if (StringUtils.isNotEmpty(msg)) {
                   plugin.getView().showMessage(String.format(ResManager.loadKDString("共%1$s条，下载税局源文件申请成功%2$s条，下载记录请到“发票归集管理-数据同步日志查询”列表中查看。申请失败%3$s条", "DownTaxFileOperateService_12", "imc-rim-formplugin", new Object[0]), collection.size(), successNumResult, collection.size()-successNumResult),message.toString(), MessageTypes.Default);
                } else {
                    plugin.getView().showSuccessNotification(ResManager.loadKDString("操作成功，下载记录请到“发票归集管理-数据同步日志查询”列表中查看", "DownTaxFileOperateService_11", "imc-rim-formplugin", new Object[0]));
                }
            } else {
                // Every loaded invoice was rejected, so 0 and the loaded count are passed along
                // with the collected messages.
                ViewUtil.showMessage(plugin, ResManager.loadKDString("下载税局源文件", "DownTaxFileOperateService_8", "imc-rim-formplugin", new Object[0]), msg, 0, collection.size());
            }

        } else if (kd.bos.util.StringUtils.isNotEmpty(permissionPair.getLeft())) {
            // When the check fails with an empty message, the action ends without showing
            // anything.
            plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
        }
    }
}
