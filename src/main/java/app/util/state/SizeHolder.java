/*
 * Process-wide width and height in static fields, both zero until setSize is called and again
 * after reset.
 */
package app.util.state;

public class SizeHolder {

    static public int width = 0;
    static public int height = 0;

    public static void reset() {
        width = 0;
        height = 0;
    }

    public static void setSize(int w, int h) {
        width = w;
        height = h;
    }
}
