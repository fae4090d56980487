/*
 * Downloads the files and attachments of the invoices selected in a list view. operate checks the
 * selection, caps its size with a configured limit and checks permission on the orgs of the
 * selected rows. It then either hands more than ten rows to InvoiceFileDownloadService or, for ten
 * or fewer, builds a zip here through getInvoiceAndAttachList and opens its URL.
 * getInvoiceAndAttachList joins invoices to their file records and related attachments by serial
 * number, names each invoice from a system-parameter rule, and writes one inner zip per invoice
 * into a ZipService before uploading the outer archive.
 */
package kd.imc.rim.formplugin.query.operate;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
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
import kd.bos.entity.datamodel.ListSelectedRowCollection;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ZipService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.formplugin.downloadcenter.InvoiceFileDownloadService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Uses the plugin and type fields inherited from InvoiceOperateService; operate casts plugin to
 * AbstractListPlugin, so the service must be built from a list page.
 */
public class DownloadInvoiceAttachOperateService extends InvoiceOperateService {

    private static Log LOGGER = LogFactory.getLog(DownloadOperateService.class);

    public DownloadInvoiceAttachOperateService() {

    }

    /**
     * Sets the two inherited fields that operate and getInvoiceAndAttachList read; the no-argument
     * constructor leaves them unset.
     */
    public DownloadInvoiceAttachOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        AbstractListPlugin listPlugin = (AbstractListPlugin) this.plugin;
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView())
            .getSelectedRows();
        // An empty selection ends here with a tip, before any query runs.
        if (CollectionUtils.isEmpty(selectCollection)) {
            this.plugin.getView().showTipNotification(ResManager
                    .loadKDString("请先选择发票", "DownloadOperateService_0",
                        "imc-rim-formplugin", new Object[0]),
                2000);
            return;
        }
        // Values outside 1 to 5000 fall back to 100, so a config of 0 or 8000 gives a cap of 100
        // while 300 is kept.
        int MAX = BigDecimalUtil.transDecimal(RimConfigUtils.getConfig("downFileSize")).intValue();
        if (MAX < 1 || MAX > 5000) {
            MAX = 100;
        }
        int size = selectCollection.size();
        // With the default cap of 100, selecting 101 rows is refused with a tip naming the cap.
        if (size > MAX) {
            this.plugin.getView().showTipNotification(String.format(ResManager.loadKDString(
                "选择记录超过%1$s。", "DownloadInvoiceAttachOperateService_2",
                "imc-rim-formplugin", new Object[0]), MAX), 3000);
            return;
        }
        QFilter qFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice",
            "invoice_code,billno,invoice_no,invoice_type,org_id",
            new QFilter[] {qFilter});
        // Each returned invoice row adds its org id, duplicates included, and the whole list goes
        // to checkMustAllPermission.
        long [] orgIds = collection.stream().mapToLong(m -> m.getLong("org_id")).toArray();
        List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
        Pair<String, Boolean> permissionPair = checkMustAllPermission(type, collect);
        // The right side tells whether the user may proceed; otherwise the left side holds the
        // message, shown only when it is not empty.
        if(permissionPair.getRight()) {
            try {
                // More than ten rows go to the download service with empty strings for its last
                // two arguments. Ten or fewer are zipped in this request, and a null name makes
                // the zip take the invoice-type-plus-time name.
                if (size > 10) {
                    InvoiceFileDownloadService.downloadFile(plugin, type, selectCollection.getPrimaryKeyValues(), "", "");
                } else {
                    String url = "";
                    url = getInvoiceAndAttachList(selectCollection.getPrimaryKeyValues(), null);
                    if (!StringUtils.isEmpty(url)) {
                        this.plugin.getView().openUrl(url);
                    } else {
                        this.plugin.getView().showTipNotification(ResManager
                                .loadKDString("没有可下载的文件", "InvoiceFileDownloadService_0",
                                        "imc-rim-formplugin", new Object[0]), 3000);
                    }
                }
            }catch (Exception e) {
                // MsgException text is shown as a tip. Other failures are logged and reported as a
                // failed operation.
                if(e instanceof MsgException) {
                    this.plugin.getView().showTipNotification(e.getMessage(), 3000);
                }else {
                    LOGGER.info("DownloadInvoiceAttachOperateService", e);
                    this.plugin.getView().showErrorNotification(ResManager.loadKDString("处理失败", "H5InvoiceUploadPlugin_3", "imc-rim-formplugin"));
                }
            }
       } else if(StringUtils.isNotEmpty(permissionPair.getLeft())){
            this.plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes answer opens the download center list in a new main tab; any other result
        // does nothing.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("bdm_download_center_v1");
            showParameter.setFormId("bos_list");
            // 设置弹出页面显示形式,show 打开一个新页面
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 弹出下载中心的动态表单页面
            this.plugin.getView().showForm(showParameter);
        }
    }

    /**
     * 获取发票列表,批量打包
     *
     * @param pkList 发票主键
     * @param name 压缩包名称,为空时按发票类型和当前时间命名
     * @return 压缩包下载地址,没有时为空串
     */
    public String getInvoiceAndAttachList(Object[] pkList, String name) {
        InvoiceFileDownloadService downloadService = new InvoiceFileDownloadService();
        // Both naming parameters are read for the org of the current request.
        String nowinvoicenamerule = (String) SysParamUtil.getParamValue(RequestContext.get().getOrgId(), "nowinvoicenamerule");
        String invoicenameseparator =  (String) SysParamUtil.getParamValue(RequestContext.get().getOrgId(), "invoicenameseparator");
        if(StringUtils.isEmpty(invoicenameseparator)){
            invoicenameseparator = "_";
        }
        // Only a null rule gets the default; an empty rule stays empty and, below, limits the
        // query to id and serial_no.
        if (nowinvoicenamerule == null) {
            nowinvoicenamerule = "invoice_no,invoice_code";
        }
        // Each comma-separated rule entry is added to the select list, so every entry has to be a
        // field of rim_invoice.
        String selectfields = "id,serial_no," + nowinvoicenamerule;
        if (StringUtils.isEmpty(nowinvoicenamerule)) {
            selectfields = "id,serial_no";
        }
        QFilter filter = new QFilter("id", "in", pkList);
        DynamicObjectCollection c = QueryServiceHelper.query("rim_invoice",
                selectfields, new QFilter[]{filter});
        //获取关联附件
        Map<String, DynamicObjectCollection> attachCollect = new HashMap<>(c.size());
        Map<String, DynamicObject> fileNameMap = new HashMap<>(c.size());
        List<String> serialNoList = new ArrayList<>(c.size());
        // The serial number is the key that links an invoice to its file record and to its
        // attachment relations.
        for (DynamicObject d : c) {
            serialNoList.add(d.getString("serial_no"));
        }
        QFilter serialFilter = new QFilter("serial_no", "in", serialNoList);
        QFilter attachRelationFilter = new QFilter("relation_id", "in", serialNoList);
        DynamicObjectCollection attachRelationCollect = QueryServiceHelper.query("rim_attach_relation",
                "attach_id,relation_id", new QFilter[]{attachRelationFilter});
        DynamicObjectCollection obtainFileName = QueryServiceHelper.query("rim_invoice_file",
                "serial_no,original_filename,pdf_url,ofd_url,image_url,xml_url,tax_pdf_url,tax_ofd_url,tax_xml_url",
                new QFilter[]{serialFilter});

        // One file record is kept per serial number; if several share one, the last one read wins.
        for (DynamicObject fileNameAndUrl : obtainFileName) {
            String serialNo = fileNameAndUrl.getString("serial_no");
            if (fileNameAndUrl != null) {
                fileNameMap.put(serialNo, fileNameAndUrl);
            }
        }
        //按流水号归集 rim_attach 主键
        Map<String, List<Long>> attachidMap = new HashMap<>(8);
        for (DynamicObject attach : attachRelationCollect) {
            // attach_id is parsed as a long and grouped under the serial number stored in
            // relation_id.
            attachidMap.computeIfAbsent(attach.getString("relation_id"), k -> new ArrayList<>()).add(Long.parseLong(attach.getString("attach_id")));
        }
        for (Map.Entry<String, List<Long>> entry : attachidMap.entrySet()) {
            String relationid = entry.getKey();
            List<Long> attachids = entry.getValue();
            if (attachids.size() > 0) {
                QFilter attachidFilter = new QFilter("id", "in", attachids);
                // Runs one rim_attach query for each serial number that has relations.
                DynamicObjectCollection attachObj = QueryServiceHelper.query("rim_attach",
                        "attach_url,original_name,file_extension,attach_type", new QFilter[]{attachidFilter});
                if (attachObj != null) {
                    attachCollect.put(relationid, attachObj);
                }
            }
        }
        Map<String, Integer> fileNameIndexMap = new HashMap<>(c.size());
        // An empty rule splits into a single empty entry, which the check below treats as "no
        // rule".
        String[] items = nowinvoicenamerule.split(",");
        List<String> itemList = new ArrayList<>(Arrays.asList(items));
        boolean isAllEmpty = true;
        String url = null;
        try (ZipService zipService = new ZipService();) {
            for (DynamicObject d : c) {
                String serialNo = d.getString("serial_no");
                // isAllEmpty stays true when the rule is a single empty entry or every rule field
                // is empty for this invoice. For rule "invoice_no,invoice_code" with an empty
                // invoice_no and code "123", it becomes false at the second field.
                isAllEmpty = true;
                for (String field : itemList) {
                    if (itemList.size() == 1 && StringUtils.isEmpty(field)) {
                        isAllEmpty = true;
                        break;
                    } else if (!StringUtils.isEmpty(d.getString(field))) {
                        isAllEmpty = false;
                        break;
                    }
                }
                //文件名拼接
                StringBuilder fileNameSb = new StringBuilder();
                if (!isAllEmpty) {
                    for (int i = 0; i < itemList.size(); i++) {
                        //发票识别date,bigdecimal,String之间的差异化处理
                        Object val = d.get(itemList.get(i));
                        String fieldvalue = "";
                        if (val instanceof Date) {
                            fieldvalue = DateUtils.format((Date) val);
                        } else if (val instanceof BigDecimal) {
                            DecimalFormat decimalFormat = new DecimalFormat("#.00");
                            fieldvalue = decimalFormat.format(val);
                        } else {
                            if (val != null) {
                                fieldvalue = val.toString();
                            }
                        }
                        if (StringUtils.isNotEmpty(fieldvalue)) {
                            if (fileNameSb.length() > 0) {
                                fileNameSb.append(invoicenameseparator);
                            }
                            fileNameSb.append(fieldvalue);
                        }
                    }
                } else {
                    //原文件名称,没有后缀
                    DynamicObject fileNameAndUrl = fileNameMap.get(serialNo);
                    if (fileNameAndUrl != null) {
                        String orginalname = fileNameAndUrl.getString("original_filename");
                        if (StringUtils.isNotEmpty(orginalname)) {
                            fileNameSb.append(FilenameUtils.removeExtension(orginalname));
                        }

                    }
                }
                // When neither the rule nor the original filename gives text, the serial number is
                // the name.
                if (fileNameSb.length() < 1) {
                    fileNameSb.append(serialNo);
                }
                String fileName = fileNameSb.toString();
                // Repeats are counted per base name: the first "001" stays "001", the second
                // becomes "001_2" and the third "001_3" with the default separator.
                Integer index = fileNameIndexMap.get(fileName);
                if (index == null) {
                    index = 1;
                } else {
                    index++;
                    fileNameSb.append(invoicenameseparator).append(index);
                }
                fileNameIndexMap.put(fileName, index);

                String finalName = fileNameSb.toString();
                DynamicObjectCollection attachs = attachCollect.get(serialNo);
                // Each invoice's files and attachments become an inner "<name>.zip" written into
                // the shared ZipService; the stream is closed after each write.
                try (InputStream downloadStream = downloadService.downloadInvoiceFileInputStream(serialNo, finalName, attachs,
                        fileNameMap.get(serialNo));) {
                    zipService.writeFile(finalName + ".zip", downloadStream);
                }
            }
            // With no name given, the invoicetype custom parameter of the form must hold a numeric
            // type id. Its enum name plus the current time names an archive uploaded as a temp
            // file; a given name is uploaded as an attachment instead.
            if (StringUtils.isBlank(name)) {
                Object invoiceType = this.plugin.getView().getFormShowParameter().getCustomParam("invoicetype");
                name = InputInvoiceTypeEnum.getInvoiceType(Long.parseLong(String.valueOf(invoiceType))).getName();
                String format = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
                String zipName = name + format + ".zip";
                zipService.zipDirectory(zipName);
                url = zipService.uploadTempFile(zipName, 5000);

            } else {
                String zipName = name + ".zip";
                zipService.zipDirectory(zipName);
                url = zipService.uploadAttachment(zipName);
            }

        } catch (Exception e) {
            // A MsgException is re-thrown with only its message, and any other failure is wrapped
            // with the generic failure text, so callers only need to handle MsgException.
            LOGGER.error("downloadAllFile IOException:", e);
            if(e instanceof MsgException){
                throw new MsgException(e.getMessage());
            }
            throw new MsgException(e, ResManager.loadKDString("处理失败", "H5InvoiceUploadPlugin_3", "imc-rim-formplugin"));
        }
        // A null URL becomes an empty string, which operate turns into the "no file" tip.
        if (StringUtils.isNotEmpty(url)) {
            return url;
        }
        return "";
    }



}
