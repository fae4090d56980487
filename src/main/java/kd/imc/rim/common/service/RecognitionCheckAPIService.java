/*
 * Shared helpers for file recognition requests: naming an uploaded file, building the business
 * parameters used to store invoices and attachments, and putting the request's file into the
 * attachment file service. upFile stores the file under rim/recognition/ in a folder for the
 * current day and returns the path with the bytes; the bytes are null when the file is streamed
 * straight from a URL.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 识别接口（开放接口传入文件）的公共处理
 */
public class RecognitionCheckAPIService {

    /**
     * One shared instance; it has no fields, so callers share no state.
     */
    private static final RecognitionCheckAPIService INSTANCE = new RecognitionCheckAPIService();

    public static RecognitionCheckAPIService getInstance() {
        return INSTANCE;
    }

    /**
     * 生成文件名：文件类型 1 为 pdf，2 为图片（jpg），其余即扩展名
     */
    public static String fileName(String fileType) {
        // "1" gives pdf, "2" gives jpg, and any other value is used as the extension, so "ofd"
        // gives a random UUID followed by ".ofd".
        String ext = "1".equals(fileType) ? "pdf" : "2".equals(fileType) ? "jpg" : fileType;
        return UUID.randomUUID() + "." + ext;
    }

    /**
     * 发票入库和存入附件用的业务参数：采集方式（开放接口）、上传用户
     */
    public static JSONObject getBusinessParam(JSONObject param) {
        JSONObject businessParam = new JSONObject();
        // Marks the invoice as collected through the open API and records the current user as
        // uploader.
        businessParam.put("collect_type", CollectTypeEnum.API.getCode());
        businessParam.put("userId", RequestContext.get().getCurrUserId());
        return businessParam;
    }

    /**
     * 把请求中的文件（base64 内容或下载地址 fileDownUrl）存入文件服务；
     * 返回存储路径和文件内容（从下载地址直接转存时不读内容，为null）
     */
    public Pair<String, byte[]> upFile(JSONObject param, String fileName) throws IOException {
        // The folder is the current date in yyyyMMdd form, so uploads from one day share a folder.
        String path = "rim/recognition/" + DateUtils.format(new Date(), "yyyyMMdd") + "/" + fileName;
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        String base64 = param.getString("base64");
        // Base64 content wins when present; fileDownUrl is read only when base64 is empty.
        if (StringUtils.isEmpty(base64)) {
            try (InputStream in = new URL(param.getString("fileDownUrl")).openStream()) {
                fileService.upload(path, in);
            }
            return Pair.of(path, null);
        }
        byte[] bytes;
        try {
            // Drops everything up to the first comma, such as a data URL prefix, and all
            // whitespace before decoding; with no comma indexOf returns -1, so the whole string is
            // used.
            bytes = Base64.getDecoder().decode(base64.substring(base64.indexOf(',') + 1).replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            // Invalid Base64 fails with 0001 before anything is uploaded.
            throw new MsgException("0001", ResManager.loadKDString("文件内容不是有效的base64编码", "RecognitionCheckAPIService_14",
                    "imc-rim-common"));
        }
        fileService.upload(path, new ByteArrayInputStream(bytes));
        return Pair.of(path, bytes);
    }
}
