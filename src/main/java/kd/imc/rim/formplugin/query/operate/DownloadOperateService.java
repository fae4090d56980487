/*
 * Downloads the stored files of the invoices selected in a list, in a flow of three steps. operate
 * checks that 1 to 2000 rows are selected and that the user has permission for every invoice's
 * organisation, then opens the modal file-type picker. closedCallBack receives the chosen types:
 * more than 10 rows are handed to InvoiceFileDownloadService, while 10 or fewer are packed here by
 * getAllTypeInvoice, counted by getZipFileCountFromUrl and opened in the browser. The inherited
 * plugin and type fields are shared by every step, and type also serves as the close-callback
 * action id and the confirm listener id.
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
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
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
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.formplugin.downloadcenter.InvoiceFileDownloadService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * <h1>下载本地发票服务，具体任务交给InvoiceFileDownloadService执行</h1>
 *
 */
public class DownloadOperateService extends InvoiceOperateService {

    private static Log LOGGER = LogFactory.getLog(DownloadOperateService.class);

    public DownloadOperateService() {
    }

    /**
     * The type passed here becomes the action id of the picker's close callback, so closedCallBack
     * does work only when type is "download_invoice".
     */
    public DownloadOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        // 获取当前选择的发票和发票的组织
        AbstractListPlugin listPlugin = (AbstractListPlugin)plugin;
        // The cast assumes the plugin is a list plugin whose view is a list view, so the selection
        // comes from the list's checked rows.
        ListSelectedRowCollection selectCollection = ((IListView)listPlugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DownloadOperateService_0",
                            "imc-rim-formplugin"), 2000);
            return;
        }
        int size = selectCollection.size();
        // Exactly 2000 rows is still accepted; only 2001 or more are rejected.
        if (size > 2000) {
            plugin.getView().showTipNotification(
                            ResManager.loadKDString("选择超过2000", "DownloadOperateService_1", "imc-rim-formplugin"));
            return;
        }
        // Organisations are read from the database instead of the list rows. Rows whose id is no
        // longer found simply contribute no organisation, and duplicate organisation ids are kept.
        QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection invoiceCollection =
            QueryServiceHelper.query("rim_invoice", "id,org_id", new QFilter[] {filte});
        long[] orgIds = invoiceCollection.stream().mapToLong(m -> m.getLong("org_id")).toArray();
        List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
        // Right is true only when every organisation passes the check for this type. Otherwise
        // Left holds the message to show, and an empty Left ends the operation silently.
        Pair<String, Boolean> permissionPair = checkMustAllPermission(type, collect);
        if (permissionPair.getRight()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setShowTitle(true);
            // 设置弹出页面的编码
            showParameter.setFormId("rim_get_filetype");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id given here comes back as getActionId in closedCallBack.
            CloseCallBack closeCallBack = new CloseCallBack(this.plugin, this.type);
            showParameter.setCloseCallBack(closeCallBack);
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("350");
            styleCss.setHeight("150");
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
            this.plugin.getView().showForm(showParameter);
        } else if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
            plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
        }
    }



    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Any result other than Yes, including a plain close, leaves the user on the current page.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("bdm_download_center_v1");
            showParameter.setFormId("bos_list");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            plugin.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The selection is read again when the picker closes rather than carried over from
        // operate, so size reflects the list as it is at that moment.
        String actionId = closedCallBackEvent.getActionId();
        AbstractListPlugin listPlugin = (AbstractListPlugin)plugin;
        ListSelectedRowCollection selectCollection = ((IListView)listPlugin.getView()).getSelectedRows();
        int size = selectCollection.size();
        if ("download_invoice".equals(actionId)) {
             String returnData = (String)closedCallBackEvent.getReturnData();
             if (StringUtils.isNotEmpty(returnData)) {
                 // The picker returns types such as "pdf_url,,ofd_url,"; splitting and dropping
                 // empty tokens gives ["pdf_url","ofd_url"]. The large-selection branch still
                 // receives the raw returnData string.
                 String[] types =  returnData.split(",");
                 types = Arrays.stream(types).filter(s -> !s.isEmpty())
                                    .toArray(String[]::new);
                 try {
                     // With 11 or more rows the work goes to the download-center service; with 10
                     // or fewer the zip is built within this request.
                     if (size > 10) {
                         InvoiceFileDownloadService.downloadFile(plugin,type,
                                 selectCollection.getPrimaryKeyValues(),"",returnData);
                         return;
                     } else {
                         String url = "";
                         url = getAllTypeInvoice(selectCollection.getPrimaryKeyValues(),null,types);
                         if (!StringUtils.isEmpty(url)) {
                             // Each exported invoice adds exactly one entry to the zip, either a
                             // file or a nested zip, so the entry count is the number of exported
                             // invoices. For example, 8 selected and 6 entries reports 6 exported
                             // and 2 not exported.
                             int count = getZipFileCountFromUrl(url);
                             plugin.getView().openUrl(url);
                             Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(1);
                             btnNameMaps.put(MessageBoxResult.OK.getValue(),
                                     ResManager.loadKDString("我知道了","DownloadCenterHelper_5","imc-rim-formplugin"));
                             plugin.getView().showConfirm(
                                     String.format(ResManager.loadKDString(
                                                     "成功导出发票[%1$s]份，未导出发票[%2$s]份，请检查未导出的发票是否不存在所选类型的文件。",
                                                     "DownloadCenterHelper_4", "imc-rim-formplugin"),
                                             count, size - count), "", MessageBoxOptions.OK, ConfirmTypes.Default,
                                     new ConfirmCallBackListener(this.type), btnNameMaps);
                             return;
                         }
                         // Reached only when getAllTypeInvoice returned an empty url.
                         plugin.getView().showTipNotification(
                                 ResManager.loadKDString("没有可下载的文件", "InvoiceFileDownloadService_0",
                                         "imc-rim-formplugin"),
                                 3000);
                     }
                 } catch (Exception e) {
                     // A MsgException carries text meant for the user and is shown. Any other
                     // error is only written to the log at info level, and no notification
                     // appears.
                     if (e instanceof MsgException) {
                         plugin.getView().showTipNotification(e.getMessage(), 3000);
                     } else {
                         LOGGER.info("DownloadInvoiceAttachOperateService", e);
                     }
                 }
             }


        }
    }


    /**
     * The url is used as a key into the temporary file cache, so this works only for zips uploaded
     * with uploadTempFile, which is the path getAllTypeInvoice takes when name is blank. Closing
     * the ZipInputStream also closes the cached stream. A nested zip counts as one entry because
     * its contents are not opened.
     */
    public int getZipFileCountFromUrl(String zipUrl) throws Exception {
        int count = 0;
        // 从临时文件缓存中获取压缩包文件流
        InputStream inputStream = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(zipUrl);
        //从压缩文件里面读取文件
        try (ZipInputStream zipIn = new ZipInputStream(inputStream)) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                // 如果条目不是目录，则增加计数
                if (!entry.isDirectory()) {
                    count++;
                }
                zipIn.closeEntry();
            }
        }
        return count;
    }

    /**
     * 根据所选文件类型拼接查询字段
     */
    private String getfield(String[] types) {
        // serial_no and original_filename are always selected. Each known type adds its own URL
        // column plus the tax variant, and an unknown type adds nothing.
        StringBuilder sb = new StringBuilder("serial_no,original_filename");
        for (String type : types) {
            switch (type) {
                case "pdf_url":
                    sb.append(",pdf_url,tax_pdf_url");
                    break;
                case "ofd_url":
                    sb.append(",ofd_url,tax_ofd_url");
                    break;
                case "image_url":
                    sb.append(",image_url");
                    break;
                case "xml_url":
                    sb.append(",xml_url,tax_xml_url");
                    break;
            }
        }
        return sb.toString();
    }


    /**
     * 给定了要检查的字段，如果这些字段不为空，则计入文件数量。
     */
    public static int getInvoiceFileCount(String[] types, DynamicObject invoice) {
        // Adds at most one per requested type, so the result ranges from 0 to the number of known
        // types. For example, types {pdf_url, xml_url} with only tax_pdf_url filled gives 1.
        // Unknown types are ignored.
        int count = 0;
        for (String type : types) {
            switch (type) {
                case "pdf_url":
                    String pdfUrl = invoice.getString("pdf_url");
                    String taxPdfUrl = invoice.getString("tax_pdf_url");
                    if (StringUtils.isNotEmpty(pdfUrl) || StringUtils.isNotEmpty(taxPdfUrl)) {
                        count++;
                    }
                    break;
                case "ofd_url":
                    String ofdUrl = invoice.getString("ofd_url");
                    String taxOfdUrl = invoice.getString("tax_ofd_url");
                    if (StringUtils.isNotEmpty(ofdUrl) || StringUtils.isNotEmpty(taxOfdUrl)) {
                        count++;
                    }
                    break;
                case "image_url":
                    String imageUrl = invoice.getString("image_url");
                    if (StringUtils.isNotEmpty(imageUrl)) {
                        count++;
                    }
                    break;
                case "xml_url":
                    String xmlUrl = invoice.getString("xml_url");
                    String taxXmlUrl = invoice.getString("tax_xml_url");
                    if (StringUtils.isNotEmpty(xmlUrl) || StringUtils.isNotEmpty(taxXmlUrl)) {
                        count++;
                    }
                    break;
                default:
                    break;
            }
        }
        return count;
    }


    /**
     * 下载所有的文件
     * 1.输出流转输入同
     * 2.获取pdf  ofd   样板图片  xml 文件名字
     * 3.等待压缩
     *
     * @param pkList 发票
     * @param name   压缩包名称，为空时按发票类型和当前时间生成
     */
    public String getAllTypeInvoice(Object[] pkList, String name, String[] types) {
        // This flag starts true and is cleared as soon as any file record holds more than one of
        // the requested types.
        boolean oneFileFlag = true;//每张发票只有一个文件
        boolean oneTypeFlag = false;//只有一类文件
        // True only for exactly one requested type. Null or empty types leave it false.
        if (types != null && types.length > 0) {
            oneTypeFlag = types.length <= 1;
        }
        InvoiceFileDownloadService downloadService = new InvoiceFileDownloadService();
        // The naming rule and separator are read for the current request's organisation. A missing
        // separator falls back to "_".
        String nowinvoicenamerule =
                (String)SysParamUtil.getParamValue(RequestContext.get().getOrgId(), "nowinvoicenamerule");
        String invoicenameseparator =
                (String)SysParamUtil.getParamValue(RequestContext.get().getOrgId(), "invoicenameseparator");
        if (StringUtils.isEmpty(invoicenameseparator)) {
            invoicenameseparator = "_";
        }
        if (nowinvoicenamerule == null) {
            // 默认规则
            nowinvoicenamerule = "invoice_no,invoice_code";
        }
        // The rule's field names are selected so that they can be read from each invoice. An
        // empty-string rule selects only id and serial_no and later falls back to the original
        // file name.
        String selectfields = "id,serial_no," + nowinvoicenamerule;
        if (StringUtils.isEmpty(nowinvoicenamerule)) {
            selectfields = "id,serial_no";
        }
        QFilter filter = new QFilter("id", "in", pkList);
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_invoice", selectfields, new QFilter[] {filter});
        // Keyed by serial_no. If several file records share one serial_no, the last one queried
        // wins.
        Map<String, DynamicObject> fileNameMap = new HashMap<>(collect.size());
        List<String> serialNoList = new ArrayList<>(collect.size());
        for (DynamicObject invoice : collect) {
            serialNoList.add(invoice.getString("serial_no"));
        }
        // 根据发票查文件信息 构建文件名
        QFilter serialFilter = new QFilter("serial_no", "in", serialNoList);
        // Without requested types every URL column is selected.
        String selectField =
                "serial_no,original_filename,pdf_url,ofd_url,image_url,xml_url,tax_pdf_url,tax_ofd_url,tax_xml_url";
        if (types != null && types.length > 0) {
            selectField = getfield(types);
        }
        DynamicObjectCollection obtainFileName =
                QueryServiceHelper.query("rim_invoice_file", selectField, new QFilter[] {serialFilter});
        for (DynamicObject fileNameAndUrl : obtainFileName) {
            String serialNo = fileNameAndUrl.getString("serial_no");
            // One record with, say, both a PDF and an XML present is enough to force per-invoice
            // nested zips, unless only one type was requested.
            int invoiceFileCount = getInvoiceFileCount(types, fileNameAndUrl);
            if (invoiceFileCount > 1) {
                oneFileFlag = false;
            }
            if (fileNameAndUrl != null) {
                fileNameMap.put(serialNo, fileNameAndUrl);
            }
        }

        // When true, each invoice's stream is written as a bare file with a detected suffix. When
        // false, each invoice's files arrive as a nested zip named finalName.zip.
        boolean noZipFlag = oneFileFlag || oneTypeFlag;
        // 文件名 -> 已使用次数，用于重名时追加序号
        Map<String, Integer> fileNameIndexMap = new HashMap<>(collect.size());
        // An empty rule splits into the single item "", which the check below treats as an empty
        // rule.
        String[] items = nowinvoicenamerule.split(",");
        List<String> itemList = new ArrayList<>(Arrays.asList(items));
        boolean isAllEmpty = true;
        String url = null;
        try (ZipService zipService = new ZipService()) {
            for (DynamicObject invoice : collect) {
                String serialNo = invoice.getString("serial_no");
                isAllEmpty = true;
                // isAllEmpty ends false as soon as any rule field has a value on this invoice. It
                // stays true when the rule is one empty item or every named field is empty.
                for (String field : itemList) {
                    // 对名称规则进行判空
                    if (itemList.size() == 1 && StringUtils.isEmpty(field)) {
                        isAllEmpty = true;
                        break;
                    }
                    if (StringUtils.isEmpty(invoice.getString(field))) {
                        continue;
                    }
                    isAllEmpty = false;
                    break;
                }
                StringBuilder fileNameSb = new StringBuilder();
                if (!isAllEmpty) {
                    // 若规则不为空则根据已有规则拼接发票名称
                    for (int i = 0; i < itemList.size(); i++) {
                        // Values are joined with the separator, and empty values are skipped so no
                        // doubled separators appear. Dates go through DateUtils.format. BigDecimal
                        // uses "#.00", so 1234.5 becomes "1234.50" and 0.5 becomes ".50". Example:
                        // rule "invoice_no,invoice_code" with code empty gives just the number.
                        Object val = invoice.get(itemList.get(i));
                        String fieldvalue = "";
                        if (val instanceof Date) {
                            fieldvalue = DateUtils.format((Date)val);
                        } else if (val instanceof BigDecimal) {
                            DecimalFormat decimalFormat = new DecimalFormat("#.00");
                            fieldvalue = decimalFormat.format(val);
                        } else if (val != null) {
                            fieldvalue = val.toString();
                        }
                        if (StringUtils.isNotEmpty(fieldvalue)) {
                            if (fileNameSb.length() > 0) {
                                fileNameSb.append(invoicenameseparator);
                            }
                            fileNameSb.append(fieldvalue);
                        }
                    }
                } else {
                    // 若规则为空，将原文件名作为文件名导出
                    DynamicObject fileNameAndUrl = fileNameMap.get(serialNo);
                    if (fileNameAndUrl != null) {
                        String orginalname = fileNameAndUrl.getString("original_filename");
                        if (StringUtils.isNotEmpty(orginalname)) {
                            fileNameSb.append(FilenameUtils.removeExtension(orginalname));
                        }
                    }
                }
                // 文件名仍为空时用serial_no
                if (fileNameSb.length() < 1) {
                    // serial_no is the last resort, so every entry gets a non-empty name.
                    fileNameSb.append(serialNo);
                }
                String fileName = fileNameSb.toString();
                // Counts uses per base name: the first "A" keeps its name, and later ones become
                // "A_2", "A_3" and so on when the separator is "_".
                Integer index = fileNameIndexMap.get(fileName);
                if (index == null) {
                    index = 1;
                } else {
                    // 如果重名则追加分隔符和序号
                    fileNameSb.append(invoicenameseparator).append(++index);
                }
                fileNameIndexMap.put(fileName, index);
                String finalName = fileNameSb.toString();

                // The file record may be null when the invoice has no file row. A null stream
                // writes nothing, and that invoice is then reported as not exported. The stream is
                // closed after each write.
                try (InputStream downloadStream = downloadService.downloadAllTypeInvoiceInputStream(serialNo, finalName,
                        fileNameMap.get(serialNo), noZipFlag)) {
                    if (downloadStream != null) {
                        if (noZipFlag) {
                            Map<String, Object> fileMap = DynamicObjectUtil.dynamicObject2Map(fileNameMap.get(serialNo));
                            // The suffix comes from whichever URL getFileType finds first, in the
                            // order pdf, ofd, image, xml.
                            String suffix = getFileType(fileMap);
                            LOGGER.info("{}文件后缀为：{}", serialNo, suffix);
                            zipService.writeFile(finalName + "." + suffix, downloadStream);
                        } else {
                            zipService.writeFile(finalName + ".zip", downloadStream);
                        }
                    }
                }
            }

            // A blank name builds the archive name from the view's invoicetype custom parameter
            // plus the current time and uploads a temporary file. Any other name is uploaded as an
            // attachment.
            if (StringUtils.isBlank(name)) {
                Object invoiceType = plugin.getView().getFormShowParameter().getCustomParam("invoicetype");
                // If invoicetype is absent, String.valueOf yields "null" and parseLong throws. The
                // catch below turns that into a failed-operation MsgException.
                name = InputInvoiceTypeEnum.getInvoiceType(Long.parseLong(String.valueOf(invoiceType)))
                        .getName();
                String format = DateUtils.format(new Date(),"yyyy-MM-dd HH:mm:ss");
                // 上传zip到文件服务
                url= zipService.uploadTempFile(name+format+".zip", 5000);
            } else {
                // 上传zip到文件服务
                url= zipService.uploadAttachment(name+ ".zip");
            }
        } catch (Exception e) {
            LOGGER.error("downloadAllFile IOException:", e);
            // A MsgException is rethrown so the caller can show its text. Other errors are
            // rethrown as a failed operation.
            if (e instanceof MsgException) {
                throw new MsgException(e.getMessage());
            }
            throw new MsgException(e, ResManager.loadKDString("处理失败", "H5InvoiceUploadPlugin_3", "imc-rim-formplugin"));
        }
        // A null url from the upload is returned as an empty string, which callers treat as
        // "nothing to download".
        if (StringUtils.isNotEmpty(url)) {
            return url;
        } else {
            return "";
        }
    }

    /**
     * The candidates are checked in the order pdf, ofd, image, xml, and getJsonValue is given both
     * the plain and the tax key for each type that has one. Returns null when no URL is filled.
     */
    private String getFileType(Map<String,Object> fileMap) {
        String pdfurl =CommonUtils.getJsonValue(fileMap,String.class,"pdf_url","tax_pdf_url");
        String orfurl = CommonUtils.getJsonValue(fileMap,String.class,"ofd_url","tax_ofd_url");
        String imageurl = CommonUtils.getJsonValue(fileMap,String.class,"image_url");
        String xmleurl = CommonUtils.getJsonValue(fileMap,String.class,"xml_url","tax_xml_url");

        // 使用 Optional 检查第一个非空字符串
        Optional<String> firstNonEmpty = Arrays.asList(pdfurl, orfurl, imageurl, xmleurl)
                .stream()
                .filter(s -> s != null && !s.isEmpty())
                .findFirst();

        if (firstNonEmpty.isPresent()) {
            String trueUrl = firstNonEmpty.get();
            // The chosen file is fetched and only the left part of the pair is used, as the suffix
            // appended to the entry name.
            Pair <String, byte[]> fileContent = FileUtils.getFileContent(trueUrl);
            return fileContent.getLeft();
        }
        return null;
    }
}
