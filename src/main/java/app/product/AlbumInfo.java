package app.product;

/**
 * One row of the "album" table: a photo or video folder of the vault (albumType 1 and 4), or the
 * album of items received from or sent to a friend (albumType 2 and 5, albumSubType holding the
 * friend's or circle's id).
 */
public class AlbumInfo {
    public int id;
    public int orderId;
    public String albumName;
    public int albumType;
    public long albumSubType;
    public int authorityId;
    public int defaultFlag;
    public int field1;
    public int field2;
    public String field3;
    public String field4;
    public int status;
}
