/*
 * One RSS source entry with string-coded flags; systemProvide and used default to "0" and
 * countryCode to "1".
 */
package rss.model;

public class RssSource {

  /**
   * RssParser sets systemProvide to "1" for entries read from the bundled XML.
   */
  public String name = null;
  public String url = null;
  public String systemProvide = "0";
  public String used = "0";
  public String countryCode = "1";
  public RssSource() {

  }

  @Override
  public String toString() {
    // Ends with Object's toString, which adds the class name and hash code.
    return "RssSource [name=" + name + ", url=" + url + ", systemProvide=" + systemProvide
        + ", used=" + used + ", countryCode=" + countryCode + ", toString()=" + super.toString()
        + "]";
  }

  
  
  
}
