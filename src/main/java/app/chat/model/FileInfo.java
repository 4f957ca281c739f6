/*
 * Plain holder for a file's bytes, length, path, MIME type and name.
 */
package app.chat.model;

public class FileInfo {

    public int length;
    public byte[] data;
    public String path;
    public String mimeType;
    public String name;

}
