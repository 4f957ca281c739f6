/*
 * An RssSource subclass whose text form is prefixed with NullRssSource.
 */
package rss.model;

public class NullRssSource extends RssSource{

  @Override
  public String toString() {
    
      return "NullRssSource "+ super.toString();
    
  }
}
