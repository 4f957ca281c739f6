/*
 * Mutable key and value strings, with the value defaulting to "0" until assigned.
 */
package app.data2;

public class TextHolder {
    public String key;

    public String value = "0";
}
