/*
 * Serializable holder for a list of RssFeedSettings; the list starts empty, and setItems swaps the
 * reference, null included.
 */
package rss.model;

import java.io.Serializable;
import java.util.ArrayList;

public class RssFeedList implements Serializable {

	private static final long serialVersionUID = 1L;

	public ArrayList<RssFeedSettings> items;

	public RssFeedList() {

		this.items = new ArrayList<RssFeedSettings>();

	}

	public ArrayList<RssFeedSettings> getItems() {
		return items;
	}

	public void setItems(ArrayList<RssFeedSettings> items) {
		this.items = items;
	}

}
