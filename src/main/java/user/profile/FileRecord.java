/*
 * Plain field holder for one file record: ids, paths, URL, size, state and bytes.
 */
package user.profile;

public class FileRecord {
    public int recordId, ownerId;
    public String localPath;
    public int size;
    public String url, md5, fileName;
    public int state;
    public byte[] data;
    public String tag;
}
