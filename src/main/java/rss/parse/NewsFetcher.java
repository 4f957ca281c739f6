package rss.parse;

import android.text.Html;
import android.util.Xml;

import app.util.FileUtils;
import app.util.Logger;
import app.util.TextUtil;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

import rss.model.RssFeedList;
import rss.model.RssFeedSettings;

/**
 * Loads one RSS feed (the news list's LoadFeedTask) through FileUtils.httpGet and turns each
 * &lt;item&gt; into a row in the fields RssNewsAdapter shows: sourceId the title, url the link,
 * countryCode the publication date, name the description as plain text, category the picture
 * (enclosure or media thumbnail). selected is the row's read mark and starts off.
 */
public class NewsFetcher {
    private static final String TAG = "NewsFetcher";

    /**
     * The items of the feed at url; null when it could not be loaded or read.
     */
    public RssFeedList fetch(String url) {
        if (TextUtil.isEmpty(url)) {
            return null;
        }
        String body = FileUtils.httpGet(url);
        if (body == null) {
            return null;
        }
        try {
            return parse(body);
        } catch (Exception e) {
            Logger.logError(TAG, "parse " + url + ": " + e.getMessage());
            return null;
        }
    }

    public RssFeedList parse(String xml) throws Exception {
        RssFeedList feed = new RssFeedList();
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xml));
        RssFeedSettings item = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("item".equalsIgnoreCase(name) || "entry".equalsIgnoreCase(name)) {
                    item = new RssFeedSettings();
                } else if (item != null) {
                    if ("title".equalsIgnoreCase(name)) {
                        item.setSourceId(parser.nextText().trim());
                    } else if ("link".equalsIgnoreCase(name)) {
                        String href = parser.getAttributeValue(null, "href");
                        item.setUrl(href != null ? href : parser.nextText().trim());
                    } else if ("pubDate".equalsIgnoreCase(name) || "updated".equalsIgnoreCase(name)) {
                        item.setCountryCode(parser.nextText().trim());
                    } else if ("description".equalsIgnoreCase(name) || "summary".equalsIgnoreCase(name)) {
                        item.setName(Html.fromHtml(parser.nextText()).toString().trim());
                    } else if ("enclosure".equalsIgnoreCase(name) || "media:thumbnail".equalsIgnoreCase(name)
                            || "media:content".equalsIgnoreCase(name)) {
                        String picture = parser.getAttributeValue(null, "url");
                        if (picture != null && TextUtil.isEmpty(item.getCategory())) {
                            item.setCategory(picture);
                        }
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG && item != null) {
                String name = parser.getName();
                if ("item".equalsIgnoreCase(name) || "entry".equalsIgnoreCase(name)) {
                    feed.getItems().add(item);
                    item = null;
                }
            }
            eventType = parser.next();
        }
        return feed;
    }
}
