/*
 * Supplies address suggestions. Each filtering pass sends the typed text to GeocoderSearch, stores
 * the returned Address list, and exposes each entry's feature name as the item string. The
 * ArrayAdapter's own item storage is not filled; getCount and getItem read the addresses field
 * that publishResults sets.
 */
package app.search.geo;

import android.content.Context;
import android.location.Address;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

public class AddressSearchAdapter extends ArrayAdapter<String> implements Filterable {
    public Context context;
    public int itemLayoutId;
    public GeocoderSearch geocoderSearch = null;
    public ArrayList<Address> addresses;

    public AddressSearchAdapter(Context context, int itemLayoutId) {
        super(context, itemLayoutId);
        this.context = context;
        this.itemLayoutId = itemLayoutId;
        geocoderSearch = new GeocoderSearch();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on every call. Under Filter's contract performFiltering runs on a
        // worker thread, so the geocoder lookup blocks that worker rather than the UI.
        Filter mFilter = new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                // A null constraint leaves values null and count 0, so publishResults keeps the
                // previous addresses but invalidates the view.
                if (constraint != null) {
                    ArrayList<Address> found = geocoderSearch.searchAddresses(context, constraint.toString());
                    filterResults.values = found;
                    filterResults.count = found.size();
                }
                return filterResults;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.values != null) {
                    addresses = (ArrayList<Address>) results.values;
                }
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };

        return mFilter;
    }

    /**
     * 实现 getItem 方法
     */
    @Override
    public String getItem(int position) {
        return addresses.get(position).getFeatureName();
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    /**
     * Returns the live list, so callers can map a chosen position back to its full Address.
     */
    public ArrayList<Address> getAddresses() {
        return addresses;
    }
}
