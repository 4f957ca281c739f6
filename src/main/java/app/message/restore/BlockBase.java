/*
 * Plain public fields shared by LocalBlockData and CloudBlockData, without behavior.
 */
package app.message.restore;

public class BlockBase {

    public int blockId;
    public String text;
    public int level;
    public String dataA;
    public String dataB;
    public int code;
    public int kind;

}
