package app.data;

/**
 * One row of the "privatedoctransferlog" table: a Dropbox download (operation 0) or upload
 * (operation 1) of a private document, photo or video, with its state (0 failed or paused,
 * 1 done, 2 waiting, 3 running) and progress.
 */
public class FileTransferInfo {
    public int id;
    public String name;
    public int authorityId;
    public String dateTime;
    public int operation;
    public long totalSize;
    public long handleSize;
    public int state;
    public String inputPath;
    public String outputPath;
    public String revision;
    public String data1;
}
