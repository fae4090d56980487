/*
 * Downloads invoice files registered in rim_invoice_file from the invoice cloud in the background.
 * startDownAwsFile runs one pooled task that takes a distributed lock and, if it gets the lock,
 * calls downAwsFile. That method loads every file with the requested down_status, gets one access
 * token and fetches each file through the download_file service. It uploads the decoded content to
 * the attachment file service and records path and status on the row. All rows are saved together
 * at the end.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 发票文件处理：后台从发票云下载（download_file）登记在 rim_invoice_file 的文件，存入文件服务，
 * 文件地址记为快照地址 snapshot_url；下载状态 0 待下载、1 已下载、2 下载失败
 */
public class FileHandleService {

    private static final Log LOGGER = LogFactory.getLog(FileHandleService.class);

    private FileHandleService() {
    }

    /**
     * 后台下载指定下载状态（0 待下载，2 失败重下）的文件
     */
    public static void startDownAwsFile(String flag) {
        // The task runs on a pool thread, so the caller returns before any download starts.
        ThreadPools.executeOnce("FileHandleService", () -> {
            try (DLock lock = DLock.create("FileHandleService", "发票文件下载")) {
                // tryLock does not wait: while the lock is held elsewhere, this run does nothing.
                if (lock.tryLock()) {
                    downAwsFile(flag);
                }
            }
        });
    }

    private static void downAwsFile(String flag) {
        DynamicObject[] files = BusinessDataServiceHelper.load("rim_invoice_file", "",
                new QFilter[]{new QFilter("down_status", "=", flag)});
        // Nothing to do when no row has this status, so no token is requested.
        if (files.length == 0) {
            return;
        }
        AwsFpyService service = AwsFpyService.newInstance();
        String token = service.getAccessToken(RequestContext.get().getOrgId());
        // Without a token no row changes, so every file keeps its status for a later run.
        if (StringUtils.isEmpty(token)) {
            LOGGER.info("下载发票文件获取token失败");
            return;
        }
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        for (DynamicObject file : files) {
            JSONObject request = new JSONObject();
            request.put("fileId", file.getString("file_id"));
            JSONObject result = service.postAppJson(service.getUrl("download_file", token), request.toJSONString());
            if (!ResultContant.isSuccess(result)) {
                LOGGER.info("下载发票文件失败" + file.getString("serial_no") + result);
                // A failed file is marked 2 and the loop moves on; a later run with flag 2 tries
                // it again.
                file.set("down_status", "2");
                continue;
            }
            JSONObject data = result.getJSONObject("data");
            // The path is built from the serial number and the returned file name, for example
            // "rim/invoice/S1/a.pdf".
            String path = "rim/invoice/" + file.getString("serial_no") + "/" + data.getString("fileName");
            // The content arrives Base64-encoded and is decoded to bytes before upload.
            fileService.upload(path, new ByteArrayInputStream(Base64.getDecoder().decode(data.getString("content"))));
            file.set("snapshot_url", path);
            file.set("down_status", "1");
        }
        // All status changes are saved in one batch; an exception before this point leaves every
        // row unchanged.
        SaveServiceHelper.save(files);
    }
}
