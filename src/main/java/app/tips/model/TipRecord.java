/*
 * Serializable tip data: timing fields, a priority that TipGroup compares, a code and a name.
 */
package app.tips.model;

import java.io.Serializable;

public class TipRecord implements Serializable {
    private static final long serialVersionUID = 1L;
    public long timestamp;
    public long expiresAt;
    public int priority;
    public int code;
    public String name;
}
