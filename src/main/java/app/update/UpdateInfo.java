/*
 * Holds the fields of one update entry plus a Point2 configuration value.
 */
package app.update;

import app.geometry.Point2;

public class UpdateInfo {
    public String version;//        版本名
    public String name;//          文件名
    public String url;//           下载地址
    public String channel;//        渠道
    public Point2 config;
}
