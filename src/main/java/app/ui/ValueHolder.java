/*
 * Mutable holder for one string, written directly or through setValue.
 */
package app.ui;

public class ValueHolder {
    public String value;

    public void setValue(String value) {
        this.value = value;
    }
}
