/*
 * Serializable settings for one feed: its category, country, name, source id, URL, filter strings
 * and two flags. Both flags start false and filters starts as an empty list. The fields are
 * public, so the getters and setters are optional ways to reach them.
 */
package rss.model;

import java.io.Serializable;
import java.util.ArrayList;

public class RssFeedSettings implements Serializable {

	public String category;
	public String countryCode;
	public String name;
	public String sourceId;

	public String url;
	public ArrayList<String> filters;

	public boolean selected;

	/**
	 * flagged has no getter or setter, so it is read and written through the field.
	 */
	public boolean flagged;

	public RssFeedSettings() {
		selected = false;
		flagged = false;
		this.filters = new ArrayList<String>();
	}

	public String getName() {
		return name;
	}

	public String getCategory() {
		return category;
	}

	public String getUrl() {
		return url;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getSourceId() {
		return sourceId;
	}

	
	public boolean isSelected() {
		return selected;
	}

	// ====================set method=======================//
	public void setName(String name) {
		this.name = name;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * Replaces the list made by the constructor; a null here leaves filters null.
	 */
	public void setFilters(ArrayList<String> filters) {
		this.filters = filters;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

}
