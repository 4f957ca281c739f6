/*
 * Holds a mutable point whose y and x also serve as latitude and longitude, and converts it to and
 * from "(x,y)" text.
 */
package app.geometry;

import app.util.TextUtil;

public class Point2 {
  public double x;
  public double y;

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  /** A location is stored as (longitude, latitude), as LocationHelper builds it. */
  public double getLatitude() {
    return y;
  }

  public double getLongitude() {
    return x;
  }

  public String toString() {
    StringBuilder result = new StringBuilder("");
    result.append("(").append(getX()).append(",").append(getY()).append(")");

    return result.toString();
  }

  /**
   * Splits on the comma and drops the first character of the x part and the last of the y part, so
   * "(1.5,2.0)" gives x 1.5 and y 2.0; text the check rejects yields (0,0).
   */
  public Point2(String wkt) {
    if (TextUtil.isCoordinateString(wkt)) {
      String[] xy = wkt.split(",");
      String xPart = xy[0];
      String yPart = xy[1];
      this.x = Double.valueOf(xPart.substring(1));
      this.y = Double.valueOf(yPart.substring(0, yPart.length() - 1));
    } else {
      this.x = 0.0;
      this.y = 0.0;
    }
  }

  public Point2(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public Point2() {
    super();
  }
}
