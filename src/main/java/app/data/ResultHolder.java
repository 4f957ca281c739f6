/*
 * Mutable pair of an integer result code and an untyped payload.
 */
package app.data;

public class ResultHolder {
    public int code;
    public Object payload;
}
