package ws.cysano.im.model.albums;

/**
 * One lock screen picture as LockScreenStore keeps it: type 1 a built-in picture (path
 * "R.drawable.lockout_N", resId its drawable), 2 and 4 a picture saved to its own file at path,
 * 3 an album (path its title); index is the order of a picture among several saved at once.
 */
public class LockScreenData {
    public int id;
    public int type;
    public int resId;
    public String imageName;
    public String path;
    public String index;
    /** The media store bucket of the picture or album (the album's code for type 3). */
    public String bucketId;
    public String title;
}
