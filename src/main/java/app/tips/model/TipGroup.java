/*
 * Collects tip records under one id and title, and picks the record with the highest priority.
 */
package app.tips.model;

import java.util.ArrayList;

public class TipGroup {
	public int id;
	public String title;
	public ArrayList<TipRecord> items;
	
	public TipRecord getTopItem() {
		TipRecord recent = new TipRecord();
		
		int priority = 0;
		
		if (items != null && !items.isEmpty()) {
			for (TipRecord rec : items) {
				// On ties the earlier record wins. A null or empty list returns a new blank
				// TipRecord, not null.
				if (priority == 0 || rec.priority > priority) {
					priority = rec.priority;
					recent = rec;
				}
			}
		}
		return recent;
	}
}
