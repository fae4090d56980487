/*
 * Records each recognized file and reports whether the same content was uploaded before.
 * syncUploadSubFile reads the bytes, from the entity or else from the file service, computes a
 * lowercase hex MD5, and queries the earliest record with that hash. Only then does it save a new
 * record, so the current file never counts as its own duplicate. The result map has only page 1,
 * holding the path, hash, repeat flag and first upload time.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;

/**
 * 识别文件的登记与查重（rim_recognition_result：文件摘要 file_hash、路径、文件名、上传时间）
 */
public class RecognitionCheckService {

    private static final RecognitionCheckService INSTANCE = new RecognitionCheckService();

    public static RecognitionCheckService getInstance() {
        return INSTANCE;
    }

    /**
     * 登记文件并查重，返回按页号的页信息（整个文件为第1页）：路径、摘要、是否重复上传及首次上传时间
     */
    public Map<Integer, Object> syncUploadSubFile(FormFileEntity file) throws Exception {
        byte[] bytes = file.getFileByte();
        if (bytes == null) {
            // When the entity carries no bytes, the stored file at its path is read back.
            bytes = FileUtils.getByte(FileServiceFactory.getAttachmentFileService().getInputStream(file.getFilePath()));
        }
        // %032x pads with leading zeros, so the hash always has 32 hex digits.
        String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        // Sorted by create_time and limited to one row, so first is the earliest record with this
        // hash.
        DynamicObjectCollection earlier = QueryServiceHelper.query("rim_recognition_result", "id,create_time",
                new QFilter[]{new QFilter("file_hash", "=", hash)}, "create_time", 1);
        DynamicObject first = earlier.isEmpty() ? null : earlier.get(0);
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("rim_recognition_result");
        record.set("file_hash", hash);
        record.set("file_path", file.getFilePath());
        record.set("file_name", file.getFileName());
        record.set("create_time", new Date());
        // The query above runs before this save, so the first upload reports repeatFile false and
        // the second reports true with the first upload's time.
        SaveServiceHelper.save(new DynamicObject[]{record});
        JSONObject page = new JSONObject();
        page.put("snapshotUrl", file.getFilePath());
        page.put("fileHash", hash);
        page.put("repeatFile", first != null);
        page.put("firstUploadTime", first == null ? null : DateUtils.format(first.getDate("create_time"), "yyyy-MM-dd HH:mm:ss"));
        Map<Integer, Object> pages = new HashMap<>(2);
        pages.put(1, page);
        return pages;
    }

    /**
     * 页信息中带入发票的查重结果
     */
    public static Object getUploadResult(Object page) {
        // Converts the page with JSONObject.toJSON; a JSONObject page comes back with the same
        // structure.
        return JSONObject.toJSON(page);
    }
}
