/*
 * Builds, at construction, a list of countries parsed from a raw XML resource, with an id-keyed
 * map beside it so lookups can go by id or by list order.
 */
package j.a.a.g.model;

import android.content.Context;

import app.util.CountryXmlParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.burnerline.R;

/**
 * loadCountries fills both this list and countriesById from res/raw/country_code.xml.
 */
public class CountryList extends ArrayList<Country> {

	private static final long serialVersionUID = 1L;
	public Context context;
	public HashMap<Integer, Country> countriesById;

	public CountryList(Context context) {
		this.context = context;
		countriesById = new HashMap<Integer, Country>();
		loadCountries();
	}
	
	public Country getCountry(int countryId){
		return countriesById.get(countryId);
	}
	
	/**
	 * Returns the id of the first country, in list order, whose Chinese or English name matches
	 * exactly, or 0 when none does. A null name throws unless the list is empty.
	 */
	public int findIdByName(String name) {
		for (Country country : this) {
			if (name.equals(country.chineseName) || name.equals(country.englishName)) {
				return country.id;
			}
		}
		return 0;
	}
	

	/**
	 * A null or empty parse adds nothing. Calling this again appends the same countries to the
	 * list once more, while the map just overwrites its entries.
	 */
	public void loadCountries() {
		List<Country> countriesXml = CountryXmlParser.parseCountries(context
				.getResources().openRawResource(R.raw.country_code));
		if (countriesXml != null && countriesXml.size() > 0) {
			for (Country country : countriesXml) {
				// If two parsed countries share an id, the map keeps the later one but the list
				// keeps both.
				countriesById.put(country.id, country);
				add(country);
			}
		}
	}

}
