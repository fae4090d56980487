// Stand-in for the platform API (kd.bos): file returned by an open-API method.
package kd.bos.openapi.common.result;

public class OpenApiFile {

    private final String fileName;
    private final String contentType;
    private final boolean binary;
    private final byte[] content;

    /**
     * @param binary true when content is raw file bytes (the caller passes the downloaded bytes
     *               as they are, noting "binary file")
     */
    public OpenApiFile(String fileName, String contentType, boolean binary, byte[] content) {
        this.fileName = fileName;
        this.contentType = contentType;
        this.binary = binary;
        this.content = content;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public boolean isBinary() {
        return binary;
    }

    public byte[] getContent() {
        return content;
    }
}
