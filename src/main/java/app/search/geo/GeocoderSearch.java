/*
 * Looks up at most six addresses for a place-name query with the platform Geocoder; when the
 * lookup throws, the error is logged and an empty list is returned instead of null.
 */
package app.search.geo;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import app.util.Logger;

import java.util.ArrayList;

public class GeocoderSearch {
    public ArrayList<Address> searchAddresses(Context context, String searchQuery) {
        Geocoder gc = new Geocoder(context);
        // 根据关键字查询地理位置
        ArrayList<Address> addresses = new ArrayList<>();
        try {
            for (Address address : gc.getFromLocationName(searchQuery, 6)) {
                addresses.add(address);
            }

        } catch (Exception e) {
            Logger.logInfo("GoogleSearchApi", e.getLocalizedMessage());
        }
        return addresses;
    }

}
