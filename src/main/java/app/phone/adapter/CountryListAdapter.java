/*
 * Shows the enabled countries from a shared country table as rows, each with a flag image and a
 * "name(+code)" label. loadCountries runs from the constructor. It filters the name string array,
 * the code array and the icon id array through the same enabled-flag array, so labels and flags
 * keep matching positions. getCount and getItem read labels, and each CountryHolder binds one
 * label and the flag at the same index.
 */
package app.phone.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.dialog.BaseViewHolderAdapter;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.telvivex.PrivateMultiCountryListActivity;

public class CountryListAdapter extends BaseViewHolderAdapter<String> {
    public Context context2;
    public String[] countryNames = null;
    public ArrayList<String> labels;
    public ArrayList<Drawable> flags;

    public CountryListAdapter(Context context) {
        super(context, R.layout.view_multi_country_item);
        context2 = context;
        loadCountries();
    }

    @Override
    public ViewHolder createHolder(View row) {
        return new CountryHolder(row);
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public String getItem(int position) {
        return labels.get(position);
    }

    /**
     * Can be called again to refresh: labels is emptied in place and flags is rebuilt from
     * scratch. Both loops index countryEnabledFlags by position in names and in countryIconIds, so
     * neither array may be longer than the flag array.
     */
    public void loadCountries() {
        if (labels == null) {
            labels = new ArrayList<>();
        } else {
            labels.clear();
        }
        String[] names = context2.getResources().getStringArray(R.array.private_multi_country_string);
        // For example, an enabled name "X" at index i with code 44 becomes the label "X(+44)".
        for (int i = 0; i < names.length; ++i) {
            if (PrivateMultiCountryListActivity.countryEnabledFlags[i])
                labels.add(names[i] + "(+" + PrivateMultiCountryListActivity.countryCodes[i] + ")");
        }

        flags = new ArrayList<>();
        int flagIndex = 0;
        for (int icon : PrivateMultiCountryListActivity.countryIconIds) {
            if (PrivateMultiCountryListActivity.countryEnabledFlags[flagIndex++]) {
                flags.add(context2.getResources().getDrawable(icon));
            }
        }
    }

    public class CountryHolder extends ViewHolder {

        public TextView codeView;
        public ImageView flagView;

        public CountryHolder(View v) {
            super(v);

            codeView = (TextView) v.findViewById(R.id.tv_code);
            flagView = (ImageView) v.findViewById(R.id.private_select_country_usa_imageview);
        }

        @Override
        public void bindView(int position, View row, ViewGroup parent) {
            // Relies on flags holding one drawable per label. That holds when names and
            // countryIconIds list the countries in the same order, because both are filtered by
            // the same flags.
            codeView.setText(getItem(position));
            flagView.setImageDrawable(flags.get(position));
        }
    }
}
