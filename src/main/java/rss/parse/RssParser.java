/*
 * Reads the bundled R.xml.rss resource and returns the sources for one country. It walks the
 * pull-parser events to the end of the document, builds an RssSource from each matching start
 * tag's name, url and countryCode attributes, and keeps it only when its country code matches the
 * argument. The parser is closed before returning, and the list may be empty.
 */
package rss.parse;

import android.content.Context;
import android.content.res.XmlResourceParser;

import rss.model.RssSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ws.cysano.burnerline.R;

public class RssParser {

  public static List<RssSource> loadRssByCountry(Context context, String countryCode) {
    XmlResourceParser parser = context.getResources().getXml(R.xml.rss);
    List<RssSource> builtInRssList = new ArrayList<RssSource>();

    int eventType;
    try {
      eventType = parser.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        switch (eventType) {
        case XmlPullParser.START_TAG:
          // A suffix test, so a tag named rss and any name ending in rss both match.
          if (parser.getName().endsWith("rss")) {
            RssSource rss = new RssSource();
            rss.name = parser.getAttributeValue(null, "name");
            rss.url = parser.getAttributeValue(null, "url");
            rss.countryCode = parser.getAttributeValue(null, "countryCode");
            rss.systemProvide = "1";

            // Case-sensitive exact match; for example, countryCode "1" does not match "01".
            if (rss.countryCode.equals(countryCode)) {
              builtInRssList.add(rss);
            }
          }
          break;
        default:
          break;
        }
        eventType = parser.next();
      }
    } catch (XmlPullParserException e) {

    } catch (IOException e) {
      e.printStackTrace();
    }
    // Runs after either caught exception too, so the resource parser is always released.
    parser.close();
    return builtInRssList;
  }
}
