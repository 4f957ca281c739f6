package app.common.core.feature.chat.route;

import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.util.Logger;

/**
 * The route between two points from the Google Directions service (XML answer) and the points of
 * its path, for the route map of a shared location (GoogleMapV2RouteActivity). Runs on the
 * caller's thread.
 */
public class RouteFetcher {

    public static final String DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/xml";

    /** the directions answer, or null when it can't be fetched or read */
    public Document fetchRouteDocument(LatLng start, LatLng end, String mode) {
        String url = DIRECTIONS_URL + "?origin=" + start.latitude + "," + start.longitude
                + "&destination=" + end.latitude + "," + end.longitude
                + "&sensor=false&units=metric&mode=" + mode;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            try {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logger.logError("RouteFetcher", "route failed: " + e.getMessage());
            return null;
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
    }

    /** the path of the route: each step's start, its polyline's points, and its end */
    public ArrayList<LatLng> parseRoutePoints(Document doc) {
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        NodeList steps = doc.getElementsByTagName("step");
        for (int i = 0; i < steps.getLength(); i++) {
            Element step = (Element) steps.item(i);
            LatLng startPoint = location(step, "start_location");
            if (null != startPoint) {
                points.add(startPoint);
            }
            NodeList polylines = step.getElementsByTagName("polyline");
            if (polylines.getLength() > 0) {
                NodeList encoded = ((Element) polylines.item(0)).getElementsByTagName("points");
                if (encoded.getLength() > 0) {
                    points.addAll(decodePolyline(encoded.item(0).getTextContent()));
                }
            }
            LatLng endPoint = location(step, "end_location");
            if (null != endPoint) {
                points.add(endPoint);
            }
        }
        return points;
    }

    private static LatLng location(Element step, String tag) {
        NodeList nodes = step.getElementsByTagName(tag);
        if (nodes.getLength() == 0) {
            return null;
        }
        Element location = (Element) nodes.item(0);
        NodeList lat = location.getElementsByTagName("lat");
        NodeList lng = location.getElementsByTagName("lng");
        if (lat.getLength() == 0 || lng.getLength() == 0) {
            return null;
        }
        return new LatLng(Double.parseDouble(lat.item(0).getTextContent().trim()),
                Double.parseDouble(lng.item(0).getTextContent().trim()));
    }

    /** the points of an encoded polyline (Google's polyline encoding, 1e-5 degrees) */
    public static ArrayList<LatLng> decodePolyline(String encoded) {
        ArrayList<LatLng> poly = new ArrayList<LatLng>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] result = next(encoded, index);
            index = result[1];
            lat += result[0];
            result = next(encoded, index);
            index = result[1];
            lng += result[0];
            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }

    private static int[] next(String encoded, int index) {
        int shift = 0;
        int result = 0;
        int b;
        do {
            b = encoded.charAt(index++) - 63;
            result |= (b & 0x1f) << shift;
            shift += 5;
        } while (b >= 0x20 && index < encoded.length());
        int value = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
        return new int[]{value, index};
    }
}
