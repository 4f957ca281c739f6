package app.chat.db;

/**
 * One upload block of chatgroupmessage rows: the smallest _id in it, how many rows it holds and
 * its block number (0 for rows not yet given to a block).
 */
public class BlockInfo {
    public long startId;
    public int count;
    public int status;

    public BlockInfo(long startId, int count, int status) {
        this.startId = startId;
        this.count = count;
        this.status = status;
    }
}
