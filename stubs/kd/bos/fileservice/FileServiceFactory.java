// Stand-in for the platform API (kd.bos): hands out the file service.
package kd.bos.fileservice;

import kd.bos.host.LocalCaches;

public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return LocalCaches.ATTACHMENTS;
    }

}
