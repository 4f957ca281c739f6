/*
 * Lists countries with their dialling codes and a selection mark, naming each country in Chinese
 * when the region code is CN and in English otherwise. setSelected moves the mark from the
 * previously selected row view to the tapped one and copies the chosen country into selectedItem.
 * getView redraws the mark by comparing ids, so the mark follows the country as rows are recycled.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import j.a.a.g.model.Country;

import java.util.List;

import ws.cysano.burnerline.R;

public class CountryListAdapter extends BaseAdapter {
    public List<Country> countries;
    public LayoutInflater inflater;
    /**
     * The row view currently showing the selected mark; getView reassigns it whenever it binds the
     * selected country into a recycled view.
     */
    public View selectedView;
    /**
     * A separate Country object holding copies of the selected country's fields; id -1 means
     * nothing has been selected yet.
     */
    public Country selectedItem = null;
    public String regionCode = null;
    public Context context;

    public CountryListAdapter(List<Country> countries, String regionCode,
                              Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.countries = countries;
        this.regionCode = regionCode;
        selectedView = null;
        selectedItem = new Country();
        selectedItem.id = -1;
    }

    /**
     * Clears the mark on the old row before marking view, then copies the country at position
     * field by field, so selectedItem stays a separate object from the list element. When view is
     * null, only the old mark is cleared.
     */
    public void setSelected(int position, View view) {
        if (selectedView != null) {
            CountryViewHolder holder = (CountryViewHolder) selectedView.getTag();
            holder.flagImage.setBackgroundResource(R.drawable.green_choose_selected_no);
        }

        if (view != null) {
            CountryViewHolder holder = (CountryViewHolder) view.getTag();
            holder.flagImage.setBackgroundResource(R.drawable.green_choose_selected);
        }

        selectedView = view;

        Country newCountry = countries.get(position);
        selectedItem.id = newCountry.id;
        selectedItem.chineseName = newCountry.chineseName;
        selectedItem.domainName = newCountry.domainName;
        selectedItem.englishName = newCountry.englishName;
        selectedItem.phoneCode = newCountry.phoneCode;
        selectedItem.sortKey = newCountry.sortKey;
    }

    @Override
    public int getCount() {
        return countries == null ? 0 : countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.country_list_item, null);
            holder = new CountryViewHolder();
            holder.flagImage = (ImageView) convertView
                    .findViewById(R.id.country_list_item_image_textview);
            holder.nameText = (TextView) convertView
                    .findViewById(R.id.country_list_item_name_textview);
            holder.codeText = (TextView) convertView
                    .findViewById(R.id.country_list_item_code_textview);
            convertView.setTag(holder);
        } else {
            holder = (CountryViewHolder) convertView.getTag();
        }

        Country country = countries.get(position);

        // The code text is the phone code with a plus sign in front.
        holder.codeText.setText("+" + country.phoneCode);

        // The mark is chosen by id, not by view, so a recycled view shows the right indicator.
        // Binding the selected country also updates selectedView for the next setSelected call.
        if (selectedItem.id == country.id) {
            holder.flagImage.setBackgroundResource(R.drawable.green_choose_selected);
            selectedView = convertView;
        } else {
            holder.flagImage.setBackgroundResource(R.drawable.green_choose_selected_no);
        }

        if (regionCode != null && "CN".equals(regionCode)) {
            holder.nameText.setText(country.chineseName);
        } else {
            holder.nameText.setText(country.englishName);
        }

        return convertView;
    }

    public class CountryViewHolder {
        public ImageView flagImage;
        public TextView nameText;
        public TextView codeText;
    }

}
