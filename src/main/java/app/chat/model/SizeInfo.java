/*
 * Plain holder for a width and height, both starting at zero.
 */
package app.chat.model;

public class SizeInfo {

    public int width;
    public int height;
}
