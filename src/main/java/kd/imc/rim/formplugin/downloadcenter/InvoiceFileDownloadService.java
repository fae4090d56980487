package kd.imc.rim.formplugin.downloadcenter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.helper.ZipService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.formplugin.query.operate.DownloadInvoiceAttachOperateService;
import kd.imc.rim.formplugin.query.operate.DownloadOperateService;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 发票文件下载：读取发票文件（rim_invoice_file 中的地址，文件在附件服务）和附件并打包；批量时交给下载中心后台处理
 */
public class InvoiceFileDownloadService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceFileDownloadService.class);

    /** 各类文件的地址字段，原文件优先，没有时取税局文件 */
    private static final String[][] FILE_FIELDS = {{"pdf_url", "tax_pdf_url"}, {"ofd_url", "tax_ofd_url"}, {"image_url"},
        {"xml_url", "tax_xml_url"}};

    /**
     * 下载中心后台打包：登记 bdm_download_center（file_type 2），后台生成压缩包后回写 fileurl，并提示前往下载中心
     *
     * @param downOriginalTypes 税局源文件类型（pdf,ofd,xml），用于 download_xml
     * @param fileTypes         发票文件类型（pdf_url,ofd_url,image_url,xml_url），用于 download_invoice
     */
    public static void downloadFile(AbstractFormPlugin plugin, String type, Object[] pks, String downOriginalTypes,
            String fileTypes) {
        Date now = new Date();
        String name = InvoiceOperateService.getItemName(type) + "_" + DateUtils.format(now, "yyyyMMddHHmmss");
        DynamicObject center = BusinessDataServiceHelper.newDynamicObject("bdm_download_center");
        center.set("applytime", now);
        center.set("appid", "rim");
        center.set("source", ResManager.loadKDString("进项发票文件下载", "InvoiceFileDownloadService_1", "imc-rim-formplugin"));
        center.set("filename", name + ".zip");
        center.set("handlestate", "1");
        center.set("applicant", RequestContext.get().getUserId());
        center.set("exp_param", type + "|" + downOriginalTypes + "|" + fileTypes);
        center.set("delstate", "1");
        center.set("file_type", "2");
        SaveServiceHelper.save(new DynamicObject[]{center});
        ThreadPools.executeOnceIncludeRequestContext("InvoiceFileDownload", () -> {
            String path = null;
            try {
                path = zip(type, pks, downOriginalTypes, fileTypes, name);
            } catch (RuntimeException e) {
                LOGGER.error("发票文件打包失败", e);
            }
            center.set("fileurl", path);
            center.set("handlestate", StringUtils.isEmpty(path) ? "3" : "2");
            SaveServiceHelper.save(new DynamicObject[]{center});
        });
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "InvoiceFileDownloadService_2", "imc-rim-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("立刻前往", "InvoiceFileDownloadService_3", "imc-rim-formplugin"));
        plugin.getView().showConfirm(ResManager.loadKDString("发票文件下载处理中，您可以前往下载中心查看进度并下载。",
                "InvoiceFileDownloadService_4", "imc-rim-formplugin"), "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener(type), btnNameMaps);
    }

    private static String zip(String type, Object[] pks, String downOriginalTypes, String fileTypes, String name) {
        if ("download_inv_attach".equals(type)) {
            return new DownloadInvoiceAttachOperateService().getInvoiceAndAttachList(pks, name);
        }
        if ("download_xml".equals(type)) {
            return zipTaxFiles(pks, downOriginalTypes.split(","), name);
        }
        String[] types = Arrays.stream(fileTypes.split(",")).filter(s -> !s.isEmpty()).toArray(String[]::new);
        return new DownloadOperateService().getAllTypeInvoice(pks, name, types);
    }

    /**
     * 税局源文件（tax_pdf_url/tax_ofd_url/tax_xml_url）按“发票号码.类型”打包，没有文件返回""
     */
    private static String zipTaxFiles(Object[] pks, String[] types, String name) {
        Map<String, String> invoiceNos = new HashMap<>(pks.length);
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "serial_no,invoice_no",
                new QFilter[]{new QFilter("id", "in", pks)})) {
            invoiceNos.put(invoice.getString("serial_no"), invoice.getString("invoice_no"));
        }
        DynamicObjectCollection files = QueryServiceHelper.query("rim_invoice_file", "serial_no,tax_pdf_url,tax_ofd_url,tax_xml_url",
                new QFilter[]{new QFilter("serial_no", "in", invoiceNos.keySet())});
        int count = 0;
        try (ZipService zipService = new ZipService()) {
            for (DynamicObject file : files) {
                for (String type : types) {
                    String url = file.getString("tax_" + type.trim() + "_url");
                    if (StringUtils.isNotEmpty(url)) {
                        zipService.writeFile(invoiceNos.get(file.getString("serial_no")) + "." + type.trim(), open(url));
                        count++;
                    }
                }
            }
            return count == 0 ? "" : zipService.uploadAttachment(name + ".zip");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 一张发票的文件（按文件名+后缀）和附件（按原文件名）打成一个压缩包
     */
    public InputStream downloadInvoiceFileInputStream(String serialNo, String fileName, DynamicObjectCollection attachs,
            DynamicObject fileNameAndUrl) {
        Map<String, String> entries = invoiceFiles(fileName, fileNameAndUrl);
        for (int i = 0; attachs != null && i < attachs.size(); i++) {
            DynamicObject attach = attachs.get(i);
            String attachName = StringUtils.defaultIfEmpty(attach.getString("original_name"), serialNo + "_" + (i + 1)
                    + "." + attach.getString("file_extension"));
            entries.put(entries.containsKey(attachName) ? (i + 1) + "_" + attachName : attachName, attach.getString("attach_url"));
        }
        return zipStream(entries);
    }

    /**
     * 一张发票的文件：noZip 时为第一个存在的文件（pdf、ofd、图片、xml 顺序），否则为各类文件的压缩包；没有文件信息返回null
     */
    public InputStream downloadAllTypeInvoiceInputStream(String serialNo, String fileName, DynamicObject fileNameAndUrl,
            boolean noZip) {
        if (fileNameAndUrl == null) {
            return null;
        }
        Map<String, String> entries = invoiceFiles(fileName, fileNameAndUrl);
        if (noZip) {
            return entries.isEmpty() ? null : open(entries.values().iterator().next());
        }
        return zipStream(entries);
    }

    /** 文件名 -> 地址，每类文件取一个 */
    private static Map<String, String> invoiceFiles(String fileName, DynamicObject fileNameAndUrl) {
        Map<String, String> entries = new LinkedHashMap<>(8);
        for (int i = 0; fileNameAndUrl != null && i < FILE_FIELDS.length; i++) {
            for (String field : FILE_FIELDS[i]) {
                String url = fileNameAndUrl.containsProperty(field) ? fileNameAndUrl.getString(field) : null;
                if (StringUtils.isNotEmpty(url)) {
                    entries.put(fileName + "." + FilenameUtils.getExtension(url), url);
                    break;
                }
            }
        }
        return entries;
    }

    private static InputStream zipStream(Map<String, String> entries) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                try (InputStream in = open(entry.getValue())) {
                    IOUtils.copy(in, zip);
                }
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    private static InputStream open(String url) {
        return FileServiceFactory.getAttachmentFileService().getInputStream(url);
    }
}
