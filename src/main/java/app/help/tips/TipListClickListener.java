/*
 * Reacts to taps on the tips list. A header tap collapses or expands its branch by editing the
 * adapter's visible item list and then notifying the adapter. A link tap opens a settings page
 * with the current filter text as its argument. scrollToBottom works only after setListView has
 * been called.
 */
package app.help.tips;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import j.a.a.g.model.SettingsNavigator;
import app.tips.adapter.TipsAdapter;
import app.util.TextUtil;

import java.util.ArrayList;

public class TipListClickListener implements AdapterView.OnItemClickListener {

	public TipsAdapter adapter;
	public ListView listView;

	public TipListClickListener(TipsAdapter adapter) {
		this.adapter = adapter;
	}

	public final void scrollToBottom() {
		if (this.listView != null) {
			// Posting defers the scroll until the list has processed the data change, so the count
			// includes the newly inserted rows.
			this.listView.post(new Runnable() {
				@Override
				public void run() {
					if (adapter != null)
						listView.setSelection(adapter.getCount() - 1);
				}
			});
		}
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TipItem tipItem = (TipItem) adapter.getItem(position);
		ArrayList<TipItem> items = adapter.getItems();
		ArrayList<TipItem> originalItems = adapter.getOriginalItems();
		String filter = adapter.getFilterText();
		// A filter that TextUtil reports as empty becomes "", so openPage never receives it as
		// null.
		if (TextUtil.isEmpty(filter)) {
			filter = "";
		}
		if (tipItem.isHeader()) {
			if (tipItem.isExpanded()) {
				// collapse: drop the following entries nested below this one
				tipItem.setExpanded(false);
				ArrayList<TipItem> del = new ArrayList<TipItem>();
				for (int i = position + 1; i < items.size(); i++) {
					// Removes the following rows whose id is larger than the header's, stopping at
					// the first that is not. For a header with id 3 followed by ids 4, 5, 2, the
					// rows 4 and 5 go.
					if (tipItem.getId() < items.get(i).getId())
						del.add(items.get(i));
					else
						break;
				}
				items.removeAll(del);
				adapter.notifyDataSetChanged();
			} else {
				// expand: insert the children right after this entry
				tipItem.setExpanded(true);
				int tmp = 1;
				for (TipItem item : originalItems) {
					// Children are matched by parentId equal to the header's depth, not its id,
					// and are inserted in the same order as in originalItems.
					if (item.getParentId() == tipItem.getDepth()) {
						item.setExpanded(false);
						items.add(position + tmp++, item);
					}
				}
				adapter.notifyDataSetChanged();

				// This is true when the row right after the header is now the last row. For
				// example, a header at position 4 of 5 items gains one child, giving a size of 6
				// and 5 == 5.
				if (position + 1 == items.size() - 1) {
					scrollToBottom();
				}
			}
		} else if (tipItem.isLink()) {
			SettingsNavigator friendSync = new SettingsNavigator();
			friendSync.openPage(adapter.getContext(), tipItem.getLinkType(), filter);
		}

	}
}
