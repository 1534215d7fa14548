package brasalia.videodownload.model;

/**
 * One download in the list: its DownloadManager id as a decimal string, the file's name, and the
 * folder it is saved in, ending with a separator.
 */
public class FileInfo {

    private String fileId;
    private String fileName;
    private String filePath;

    public FileInfo(String fileId, String fileName, String filePath) {
        this.fileId = fileId;
        this.fileName = fileName;
        this.filePath = filePath;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }
}
