package kd.imc.rim.common.utils;

/**
 * 待识别的表单文件：存放路径、文件名和内容
 */
public class FormFileEntity {

    private String filePath;
    private String fileName;
    private byte[] fileByte;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public byte[] getFileByte() {
        return fileByte;
    }

    public void setFileByte(byte[] fileByte) {
        this.fileByte = fileByte;
    }
}
