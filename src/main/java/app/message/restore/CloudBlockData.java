/*
 * Adds cloudText, cloudPath and cloudStatus to the shared BlockBase fields.
 */
package app.message.restore;

public class CloudBlockData extends BlockBase {

    public String cloudText;

    public String cloudPath;

    public int cloudStatus;

}
