/*
 * Runs the full-pool invoice import actions of a list page: downloading the Excel template,
 * opening the import result form, and handling an uploaded Excel file. Both operate and
 * afterUpload first build an organization id list from the page cache entry current_org_id,
 * falling back to the request's current org. They pass that list and the action type to the
 * inherited checkMustAllPermission. Only a true right-hand value lets the action go on; otherwise
 * any left-hand message is shown as a two-second tip. An accepted upload is read from the
 * attachment file service, decoded, and handed to ExcelInvoiceUploadHelper together with file
 * details and a source marker.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.helper.ExcelInvoiceUploadHelper;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.lang3.tuple.Pair;

public class ImportOperateService extends InvoiceOperateService {

    /**
     * Receives the exceptions raised while resolving an uploaded Excel file or closing its stream.
     */
    private static Log logger = LogFactory.getLog(ImportOperateService.class);

    /**
     * Directory and file name that operate passes to ExcelHelper.downloadTemplate for the
     * download_template action.
     */
    private static final String TEMPLATE_DIR = "templates";

    private static final String TEMPLATE_NAME = "全票池引入模板.xlsx";

    /**
     * The type picks the branch taken in operate and the permission being checked; the plugin
     * supplies the page cache and the view used for every notification and form.
     */
    public ImportOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        super.operate();
        // The cached value is expected to look like a bracketed, quoted list of ids; empty or
        // missing means the request's own org is used.
        String currentOrgStr = this.plugin.getPageCache().get("current_org_id");
        List<Long> orgs = new ArrayList<>(1);
        if (StringUtils.isEmpty(currentOrgStr)) {
            orgs.add(RequestContext.get().getOrgId());
        } else {
            try {
                // Strips the first and last characters, removes quotes, splits on commas, trims,
                // drops blanks and parses each id, so "[\"101\", \"102\"]" gives [101, 102] and
                // "[]" gives an empty list.
                orgs = Arrays.stream(currentOrgStr.substring(1, currentOrgStr.length() - 1).replaceAll("\"", "")
                        .split(","))
                        .map(String::trim)
                        .filter(s -> !StringUtils.isEmpty(s))
                        .map(Long::parseLong).collect(Collectors.toList());
            } catch (Exception e) {
                // The stream result is assigned only after it completes, so on any parse failure
                // orgs is still the original empty list and gets just the request org.
                orgs.add(RequestContext.get().getOrgId());
            }
        }
        // Right is whether the action may proceed for these orgs; left is a message to show when
        // it may not.
        Pair<String, Boolean> permissionPair = this.checkMustAllPermission(type, orgs);
        if (permissionPair.getRight()) {
            // Types not matched below pass the permission check and then do nothing here.
            if ("download_template".equals(type)) {
                ExcelHelper.downloadTemplate(this.plugin, TEMPLATE_DIR, TEMPLATE_NAME);
            } else if ("import_invoice".equals(type)) {

            } else if ("import_result".equals(type)) {
                // Opens rim_collect_import_result as a modal, passing the invoice entity id and a
                // permission item for that form to use.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setShowTitle(true);
                showParameter.setFormId("rim_collect_import_result");
                showParameter.setCustomParam("entityId", "rim_invoice");
                showParameter.setCustomParam("permItem", "251PPI92VIL5");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // When the modal closes, the plugin receives a closed callback tagged
                // importResultCallback.
                CloseCallBack closeCallBack = new CloseCallBack(plugin, "importResultCallback");
                showParameter.setCloseCallBack(closeCallBack);
                this.plugin.getView().showForm(showParameter);
            }
        } else {
            // A denial with an empty message is silent.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(permissionPair.getLeft())) {
                this.plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
            }
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Same org parsing and fallback as in operate.
        String currentOrgStr = this.plugin.getPageCache().get("current_org_id");
        List<Long> orgs = new ArrayList<>(1);
        if (StringUtils.isEmpty(currentOrgStr)) {
            orgs.add(RequestContext.get().getOrgId());
        } else {
            try {
                orgs = Arrays.stream(currentOrgStr.substring(1, currentOrgStr.length() - 1).replaceAll("\"", "")
                        .split(","))
                        .map(String::trim)
                        .filter(s -> !StringUtils.isEmpty(s))
                        .map(Long::parseLong).collect(Collectors.toList());
            } catch (Exception e) {
                orgs.add(RequestContext.get().getOrgId());
            }
        }
        // The permission check runs before super.afterUpload, so a denied user returns before the
        // parent handles the upload event.
        Pair<String, Boolean> permissionPair = this.checkMustAllPermission(type, orgs);
        if (!permissionPair.getRight()) {
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(permissionPair.getLeft())) {
                this.plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
            }
            return;
        }
        super.afterUpload(evt);
        Object[] urls = evt.getUrls();
        // Only one file per upload is accepted; with zero URLs the method does nothing further and
        // shows no message.
        if (urls.length >= 2) {
            this.plugin.getView()
                    .showErrorNotification(ResManager.loadKDString("请选择一个Excel文件上传。", "ImportOperateService_11",
                            "imc-rim-formplugin", new Object[0]));
            return;
        }

        if (urls.length > 0) {
            String excelUrl = urls[0].toString();
            if (StringUtils.isEmpty(excelUrl)) {
                this.plugin.getView()
                        .showErrorNotification(ResManager.loadKDString("找不到文件路径", "ImportOperateService_12",
                                "imc-rim-formplugin", new Object[0]));
                return;
            }
            // The file name is the text after the last slash, e.g. ".../files/invoices.xlsx" gives
            // "invoices.xlsx"; with no slash lastIndexOf is -1 and the whole URL is used.
            int lastSeparator = excelUrl.lastIndexOf('/');
            String fileName = excelUrl.substring(lastSeparator + 1);
            if (!FileUtils.isExcel(fileName)) {
                this.plugin.getView()
                        .showErrorNotification(ResManager.loadKDString("只能导入Excel文件。", "ImportOperateService_13",
                                "imc-rim-formplugin", new Object[0]));
                return;
            }
            String url = urls[0].toString();
            if (StringUtils.isEmpty(url)) {
                this.plugin.getView()
                        .showErrorNotification(ResManager.loadKDString("找不到文件路径", "ImportOperateService_12",
                                "imc-rim-formplugin", new Object[0]));
                return;
            }

            InputStream fileInputStream = null;
            // The raw attachment stream is wrapped by UrlServiceUtils, and it is this decoded
            // stream that the finally block closes.
            FileService service = FileServiceFactory.getAttachmentFileService();
            fileInputStream = service.getInputStream(url);
            fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(fileInputStream);
            JSONObject paramResult = new JSONObject();
            JSONObject fileParam = new JSONObject();
            fileParam.put("fileName", fileName);
            fileParam.put("fileUrl", url);
            // fileName, fileUrl and isAdmin travel to the helper as the file parameter object.
            fileParam.put("isAdmin", true);
            try {
                // Marks the records resolved from this file as coming from the full invoice pool.
                paramResult.put("source", "full_pool");  //全票池引入来源
                ExcelInvoiceUploadHelper.getResolveResult(fileInputStream, fileParam, null, paramResult);
                // The success message says the import is in progress and points the user to the
                // import dropdown for progress and results.
                this.plugin.getView()
                        .showSuccessNotification(ResManager.loadKDString(
                                "正在引入发票，请您耐心等候。请前往“引入发票”的下拉列表中查看进度并下载结果。",
                                "ImportOperateService_14", "imc-rim-formplugin", new Object[0]));
            } catch (Exception e) {
                // Any failure while resolving is logged and its message shown to the user.
                logger.error(e);
                this.plugin.getView().showErrorNotification(e.getMessage());
            } finally {
                // Closing happens even after a failed resolve; a close failure is logged and shown
                // with its message inserted into the localized text.
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        logger.error(e);
                        this.plugin.getView()
                                .showErrorNotification(
                                        String.format(
                                                ResManager.loadKDString("关闭Excel流文件异常：%1$s。",
                                                        "ImportOperateService_10", "imc-rim-formplugin", new Object[0]),
                                                e.getMessage()));
                    }
                }
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Adds nothing to the parent's closed-callback handling.
        super.closedCallBack(closedCallBackEvent);
    }
}
