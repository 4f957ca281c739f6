/*
 * Checked exception raised when a code or field value has no mapping.
 */
package app.chat.db;

public class BlockConvertException extends Exception {
    private static final long serialVersionUID = 1L;

    public BlockConvertException(String msg) {
        super(msg);
    }
}
