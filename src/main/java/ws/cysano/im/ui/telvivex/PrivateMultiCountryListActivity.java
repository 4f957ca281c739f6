/*
 * Lists a fixed set of countries and returns the tapped one to the calling screen as an activity
 * result. Row data lives in parallel static arrays indexed by list position. A tap packs that
 * position's index, icon id, name string id and calling code into the result before finishing with
 * RESULT_OK.
 */
package ws.cysano.im.ui.telvivex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import app.phone.adapter.CountryListAdapter;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class PrivateMultiCountryListActivity extends BaseActivity implements View.OnClickListener{
    public ListView countryListView;
    public CountryListAdapter countryAdapter;
    
    /**
     * Icons, names and codes are parallel arrays of nine entries each. They must keep the same
     * order and length, because the click handler reads all three at the tapped position.
     */
    public static final int[] countryIconIds = new int[] {
    	R.drawable.private_select_country_usa_icon,
    	R.drawable.private_select_country_canada_icon,
    	R.drawable.private_select_country_china_icon,
    	R.drawable.private_select_country_uk_icon,
    	R.drawable.private_select_country_mexico_icon,
    	R.drawable.private_select_country_spain_icon,
    	R.drawable.private_select_country_belgium_icon,
    	R.drawable.private_select_country_netherlands_icon,
    	R.drawable.private_select_country_sweden_icon
    };
    
    public static final int[] countryNameIds = new int[] {
    	R.string.Key_6401_US,
    	R.string.Key_6402_Canada,
    	R.string.Key_6409_China,
    	R.string.Key_6407_UK,
    	R.string.Key_6410_mexico,
    	R.string.Key_6406_Spain,
    	R.string.Key_6405_Belgian,
    	R.string.Key_6404_Netherlands,
    	R.string.Key_6408_Sweden
    };
    
    /**
     * US and Canada share code 1, so the code alone does not identify a row; selectIndex does.
     */
    public static final int[] countryCodes = new int[] {
    	1, 1, 86, 44, 52, 34, 32, 31, 46
    };
    
    /**
     * The first five countries are flagged true and the last four false, in the same order as the
     * other arrays.
     */
    public static final boolean[] countryEnabledFlags = new boolean[]{
    	true, true, true, true, true,
    	false, false, false, false
    };

    public final void initCountryList() {
    	countryListView = (ListView) findViewById(R.id.country_listview);
    	countryAdapter = new CountryListAdapter(this);
        countryListView.setAdapter(countryAdapter);
        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Example: tapping the third row (position 2) returns code 86 with the China icon
				// and name ids. Icon and name travel as resource ids, not as loaded resources.
				Intent intent = new Intent();
				intent.putExtra("selectIndex", position);
				intent.putExtra("icon", countryIconIds[position]);
				intent.putExtra("name", countryNameIds[position]);
				intent.putExtra("code", countryCodes[position]);
				setResult(RESULT_OK, intent);
				finish();
			}
        });        
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_country_linearlayout:
			finish();			break;
		default:
			break;
		}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Android requires this call before setContentView adds content.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_private_multi_country_list);
        initCountryList();
    }
}
