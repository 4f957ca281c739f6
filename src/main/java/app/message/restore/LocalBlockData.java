/*
 * Adds a single localFlag field to the shared BlockBase fields.
 */
package app.message.restore;

public class LocalBlockData extends BlockBase {

    public int localFlag;

}
