package app.plan;

import java.util.Map;
import java.util.TreeMap;

/**
 * Encodes request parameters in the form a signature covers: key=value pairs sorted by key and
 * joined with '&'. A null value is written as an empty string.
 */
public class ParamMapEncoder {

    public static String encodeParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
        }
        return sb.toString();
    }
}
