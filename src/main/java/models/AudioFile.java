/*
 * Holds a file's name, path, creation time and size; each field stays null or 0 until its own
 * setter is called, and nothing here checks the values it is given.
 */
package models;

/**
 * A recorded audio file.
 */
public class AudioFile {

    private String fileName;
    private String filePath;
    private long fileCreated;
    private long fileSize;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileCreated(long fileCreated) {
        this.fileCreated = fileCreated;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
