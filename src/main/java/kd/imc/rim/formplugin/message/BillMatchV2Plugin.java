/*
 * Serves stored files through two open API endpoints, GET with a fileId parameter and POST with a
 * JSON body holding fileId. Both hand the id string to extracted. extracted looks the file record
 * up through TempFileService, downloads the bytes from the attachment file service into memory,
 * and returns them as an OpenApiFile. A missing record or an empty path gives a 0404 failure
 * result instead. On success, setContentType first writes the file's content type into the current
 * response headers through ServiceApiContext, and a failure there is only logged. The class also
 * inherits the message-service methods of MessageReceiveV2Plugin.
 */
package kd.imc.rim.formplugin.message;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.result.OpenApiFile;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.imc.rim.common.service.TempFileService;
import kd.imc.rim.common.utils.BigDecimalUtil;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 三单匹配v2.0接口
 *
 */
@ApiController(value = "imc", desc = "收票管理")
@ApiMapping("billmatch")
public class BillMatchV2Plugin extends MessageReceiveV2Plugin {

    private static final Log logger = LogFactory.getLog(BillMatchV2Plugin.class);

    private static final long serialVersionUID = 1L;

    @ApiGetMapping(value = "/getfileinfo", desc = "三单匹配获取文件信息")
    public CustomApiResult<Object> getfileinfo(@ApiParam("入参") String fileId) {
        return extracted(fileId);
    }

    @ApiPostMapping(value = "/postfileinfo", desc = "三单匹配获取文件信息")
    public CustomApiResult<Object> postfileinfo(@ApiRequestBody("入参") Map<String, Object> request) {
        // The body map is serialized and parsed again so fastjson's getString can read fileId as
        // text, turning a numeric value such as 123 into "123".
        String json = SerializationUtils.toJsonString(request);
        JSONObject jsonObj = JSONObject.parseObject(json);
        String path = jsonObj.getString("fileId");
        return extracted(path);
    }

    private CustomApiResult<Object> extracted(String fileId) {
        TempFileService service = new TempFileService();
        // The id text goes through BigDecimalUtil and is narrowed with longValue, so "123" becomes
        // the record id 123L.
        long id = BigDecimalUtil.transDecimal(fileId).longValue();
        DynamicObject fileInfo = service.getFilePathById(id);

        // A null record and a record with an empty path both take the failure branch.
        if (fileInfo != null && !StringUtils.isEmpty(fileInfo.getString("path"))) {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            // The whole file is buffered in memory before it is wrapped in the result.
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            fileService.download(fileInfo.getString("path"), outStream, null);
            // 获取文件名
            String fileName = StringUtils.isNotEmpty(fileInfo.getString("filename")) ? fileInfo.getString("filename") : FilenameUtils.getName(fileInfo.getString("path"));
            // When the stored filename is empty, the name falls back to the last path segment, so
            // a path like a/b/c.pdf yields c.pdf.
            OpenApiFile data = new OpenApiFile(fileName, "application/octet-stream", true, outStream.toByteArray()); // 设置二进制文件名
            // Passes application/octet-stream, the type the OpenApiFile was just built with.
            setContentType(data.getContentType());
            return CustomApiResult.success(data);

        } else {
            String msg = ResManager.loadKDString("文件不存在", "BillMatchV2Plugin_0", "imc-rim-formplugin");
            return CustomApiResult.fail("0404", msg);
        }
    }

    /**
     * Every exception is caught, so missing request context or headers cannot turn a completed
     * download into a failure.
     */
    private void setContentType(String contentType) {
        try {
            OpenApiResponse<Object> response = ServiceApiContext.getResponse();
            Map<String, String> responseHeaders = response.getResponseHeaders();
            // A fresh map is needed when no headers exist yet, and the map is attached with
            // setResponseHeaders below.
            if (responseHeaders == null) {
                responseHeaders = new HashMap<>(2);
            }
            responseHeaders.put("Accept", contentType);
            response.setResponseHeaders(responseHeaders);
        } catch (Exception e) {
            logger.info("ServiceApiContext报错" + e);
        }
    }
}
