package app.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import j.a.a.g.model.Country;

/** Reads the country list (res/raw/country_code.xml: one country element per country). */
public class CountryXmlParser {

    /**
     * The countries in file order; what was read before a broken element when the file is
     * damaged. The stream is closed.
     */
    public static List<Country> parseCountries(InputStream in) {
        List<Country> countries = new ArrayList<Country>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "country".equals(parser.getName())) {
                    Country country = new Country();
                    String id = parser.getAttributeValue(null, "id");
                    country.id = id == null ? 0 : Integer.parseInt(id.trim());
                    country.englishName = parser.getAttributeValue(null, "englishName");
                    country.chineseName = parser.getAttributeValue(null, "chineseName");
                    country.domainName = parser.getAttributeValue(null, "domainName");
                    country.phoneCode = parser.getAttributeValue(null, "phoneCode");
                    country.sortKey = parser.getAttributeValue(null, "sortKey");
                    countries.add(country);
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Logger.logError("CountryXmlParser", "parse: " + e.getMessage());
        } finally {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
        return countries;
    }
}
