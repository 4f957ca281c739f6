/*
 * Backs a selectable contact list. Row content is bound for item types 2 and 3, and tapping any
 * row toggles its contact id in selectedPositions; getSelectedItems maps those ids back to items.
 * From startIndex on, type-3 rows get letter headers, and buildAlphaIndex records the first
 * position of each letter and hands the map to the alphabet bar. updateData swaps the shown list
 * while allItems keeps the constructor's list, so a selection made before a search can still be
 * resolved. Photo loading pauses during flings and resumes when scrolling stops.
 */
package app.choosefriend;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.contacts.Contact;
import app.contacts.search.ContactSearchUtils;
import app.friends.GroupInfo;
import app.util.ContactPhotoLoader;
import app.util.ImageLoader;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;

public class ContactListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
	public Context context;
	/**
	 * Selected items' positions
	 */
	public HashMap<Integer, Integer> selectedPositions = new HashMap<Integer, Integer>();
	/**
	 * Maps each index letter to the first list position that holds it, counting only positions
	 * from startIndex on.
	 */
	public HashMap<String, Integer> alphaIndexer = new HashMap<>();
	/**
	 * The list given to the constructor; updateData never replaces it.
	 */
	public ArrayList<ContactItem> allItems;
	/**
	 * The list currently shown, replaced by updateData.
	 */
	public ArrayList<ContactItem> items;
	public ContactPhotoLoader photoLoader;
	/**
	 * Position of the first row that gets letter headers, the visible-contacts header and alpha
	 * index entries.
	 */
	public int startIndex;
	public ImageLoader thumbnailLoader;
	public String searchKey = "";
	public boolean searchMode;

	public ContactListAdapter(Context context, ArrayList<ContactItem> items, int startIndex, QuickAlphabeticBar alphaIndexer) {
		this.context = context;
		this.items = items;
		photoLoader = new ContactPhotoLoader(context, R.drawable.contact_friend_bg);
		thumbnailLoader = new ImageLoader(context, R.drawable.contact_friend_bg);
		this.startIndex = startIndex;
		allItems = items;
		// The index is built only when at least one item lies at or after startIndex.
		if (startIndex < items.size()) {
			buildAlphaIndex(alphaIndexer);
		}
	}

	/**
	 * Returns null rather than an empty list when nothing is selected. Ids are looked up in
	 * allItems first and then in the current items, whose entries win for the same id. Ids found
	 * in neither list are dropped, and the order follows the HashMap key set, not list order.
	 */
	public ArrayList<ContactItem> getSelectedItems() {
		if (selectedPositions.isEmpty()) {
			return null;
		}
		ArrayList<ContactItem> selectedList = new ArrayList<>();
		Set<Integer> pos = selectedPositions.keySet();
		HashMap<Integer, ContactItem> byId = new HashMap<>();
		for (ContactItem item : allItems) {
			byId.put(item.contactId, item);
		}
		if (items != null) {
			for (ContactItem item : items) {
				byId.put(item.contactId, item);
			}
		}
		for (int contactId : pos) {
			ContactItem item = byId.get(contactId);
			if (item != null) {
				selectedList.add(item);
			}
		}
		return selectedList;
	}

	public int getSelectedCount() {
		return selectedPositions.size();
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		if (items == null) {
			return null;
		}

		if (position > -1 && position < items.size()) {
			return items.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		if (items == null) {
			return -1;
		}

		if (position > -1 && position < items.size()) {
			// The contact id serves as the item id, and -1 is returned outside the range.
			return items.get(position).contactId;
		} else {
			return -1;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = getOrCreateRowView(convertView);
		bindRow(position, view, (ViewHolder) view.getTag());
		return view;
	}

	/**
	 * Expects a position inside items, because the result of getItem is used immediately.
	 */
	public final void bindRow(int position, View rowView, ViewHolder holder) {
		ContactItem item = (ContactItem) getItem(position);

		// The contact id stored as the check icon's tag is what checkClickListener reads back to
		// toggle the selection.
		holder.checkIcon.setTag(item.contactId);
		holder.checkIcon.setClickable(false);
		boolean selected = isPositionSelected(item.contactId);
		setCheckIcon(holder.checkIcon, selected);
		rowView.setOnClickListener(checkClickListener);

		// nullImage stays visible only when the next row has the same type, so the last row of
		// each type hides it.
		holder.nullImage.setVisibility(View.VISIBLE);
		Contact contact;
		int nextIndex;
		ContactItem nextItem = null;
		switch (item.itemType) {
		case 2: // hidden contacts
			contact = item.contact;
			nextIndex = position + 1;
			if (nextIndex <= items.size() - 1) {
				nextItem = (ContactItem) getItem(nextIndex);
			}
			if (nextItem != null && nextItem.itemType == 2) {
			} else {
				holder.nullImage.setVisibility(View.GONE);
			}
			// The hidden-contacts header appears only on row 0.
			setCategoryHeader(position, 0, R.string.contacts_hidden_contacts, holder);
			holder.alphaBar.setVisibility(View.GONE);
			// Hidden rows load the avatar from the disk cache by contact id and always hide the
			// letter bar. Visible rows request the photo by photoId instead.
			thumbnailLoader.setImageWithDiskCache(holder.avatarView, contact.contactId);
			if (searchMode) {
				highlightMatch(holder.nameText, contact.displayName);
			} else {
				holder.nameText.setText(contact.displayName);
			}
			break;
		case 3: // visible contacts
			nextIndex = position + 1;
			if (nextIndex <= items.size() - 1) {
				nextItem = (ContactItem) getItem(nextIndex);
			}
			if (nextItem != null && nextItem.itemType == 3) {
			} else {
				holder.nullImage.setVisibility(View.GONE);
			}
			contact = item.contact;
			setCategoryHeader(position, startIndex, R.string.pull_in_contacts_visible, holder);
			bindAlphaHeader(contact, position, holder);
			photoLoader.requestPhoto(holder.avatarView, contact.photoId);
			holder.shieldIcon.setVisibility(View.GONE);
			if (searchMode) {
				highlightMatch(holder.nameText, contact.displayName);
			} else {
				holder.nameText.setText(contact.displayName);
			}
			break;
		}
	}

	public final boolean isPositionSelected(int contactId) {
		return selectedPositions.get(contactId) != null;
	}

	public View.OnClickListener checkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ImageView check = v.findViewById(R.id.group_add_member_item_iv);
			// Reads the id that bindRow set on the check icon; the tag is auto-unboxed to int.
			int contactId = (int) check.getTag();
			boolean selected = !isPositionSelected(contactId);
			setCheckIcon(check, selected);
			if (selected) {
				selectedPositions.put(contactId, contactId);
			} else {
				selectedPositions.remove(contactId);
			}
		}
	};

	public void pauseLoading() {
		photoLoader.pause();
	}

	public void resumeLoading() {
		photoLoader.resume();
	}

	/**
	 * A reused row has its header bars reset before bindRow sets them again.
	 */
	public final View getOrCreateRowView(View convertView) {
		if (convertView == null) {
			ViewHolder holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.smsinvitefriend_item, null);

			holder.nameText = (TextView) convertView.findViewById(R.id.contacts_item_name_textView);
			holder.nullImage = (ImageView) convertView.findViewById(R.id.null_imageView);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.group_add_member_item_imageView);
			holder.shieldIcon = (ImageView) convertView.findViewById(R.id.shield_view);
			holder.checkIcon = (ImageView) convertView.findViewById(R.id.group_add_member_item_iv);
			holder.alphaBar = (RelativeLayout) convertView.findViewById(R.id.item_alpha_bar);
			holder.alphaText = (TextView) convertView.findViewById(R.id.item_alpha_textView);
			holder.categoryBar = (RelativeLayout) convertView.findViewById(R.id.item_category_bar);
			holder.categoryText = (TextView) convertView.findViewById(R.id.item_category_textView);

			convertView.setTag(holder);
		} else {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.alphaBar.setVisibility(View.GONE);
			holder.categoryBar.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	public final void setCategoryHeader(int position, int categoryIndex, int nameResId, ViewHolder holder) {
		if (position == categoryIndex) {
			holder.categoryBar.setVisibility(View.VISIBLE);
			holder.categoryText.setText(nameResId);
		} else {
			holder.categoryBar.setVisibility(View.GONE);
		}
	}

	public final void setCheckIcon(ImageView checkImageItem, boolean selected) {
		if (selected) {
			checkImageItem.setVisibility(View.VISIBLE);
			checkImageItem.setImageResource(R.drawable.sms_invite_friend_select);
		} else {
			checkImageItem.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Replaces items but not allItems, then notifies and rebuilds the letter index from the new
	 * startIndex. The old map must be cleared first, because buildAlphaIndex keeps an existing
	 * letter's position and stale entries would otherwise win. With a null bar the map stays
	 * empty.
	 */
	public void updateData(ArrayList<ContactItem> allItems, int startIndex, QuickAlphabeticBar alphaIndexer, boolean searchMode) {
		this.items = allItems;
		this.startIndex = startIndex;
		this.searchMode = searchMode;
		this.notifyDataSetChanged();
		this.alphaIndexer.clear();
		buildAlphaIndex(alphaIndexer);
	}

	public void setSearchKey(String searchKey) {
		this.searchKey = searchKey;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Photos load only while the list is idle; touch scrolling neither pauses nor resumes
		// loading.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			resumeLoading();
		} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			pauseLoading();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Shows the letter bar when this row's letter differs from the previous row's. Row 0 compares
	 * against "", and the row at startIndex compares against " ". For example, with startIndex 4,
	 * row 4 is compared with " " and row 5 with row 4's letter.
	 */
	public final void bindAlphaHeader(Contact contact, int position, ViewHolder holder) {
		String letter = ContactSearchUtils.getIndexLetter(contact.sortKey);
		String preLetter = "";
		if (position != 0) {
			int preIndex = position - 1;
			if (preIndex >= startIndex) {
				ContactItem preItem = items.get(preIndex);
				preLetter = ContactSearchUtils.getIndexLetter(preItem.contact.sortKey);
			} else {
				preLetter = " ";
			}
		}
		if (!preLetter.equals(letter)) {
			holder.alphaBar.setVisibility(View.VISIBLE);
			holder.alphaText.setText(letter);
		} else {
			holder.alphaBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Colors the first case-insensitive occurrence of searchKey in the name, spanning searchKey's
	 * length. Outside search mode or with an empty key, the text view is left untouched.
	 */
	public final void highlightMatch(TextView nameTxtView, String name) {
		if (searchMode && !TextUtil.isEmpty(searchKey)) {
			SpannableString spannable = null;
			String lowerKey = searchKey.toLowerCase();
			int start = name.toLowerCase().indexOf(lowerKey);
			spannable = new SpannableString(name);
			if (-1 != start) {
				int colorId = R.color.text_color_blue;
				spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(colorId)), start, start + searchKey.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			nameTxtView.setText(spannable);
		}
	}

	/**
	 * In this adapter, itemType 2 marks a hidden contact and 3 a visible one, and both are bound
	 * from contact.
	 */
	public static class ContactItem {
		public GroupInfo detail;
		public Friend friend;

		public Contact contact;

		public int contactId;
		public int itemType;
	}

	public class ViewHolder {
		public TextView nameText;
		public ImageView avatarView;
		public ImageView checkIcon;
		public ImageView shieldIcon;
		public RelativeLayout alphaBar;
		public TextView alphaText;
		public RelativeLayout categoryBar;
		public TextView categoryText;
		public ImageView nullImage;
	}

	public void releaseLoaders() {
		photoLoader.shutdown();
	}

	/**
	 * Scans from startIndex to the end and keeps the first position of each letter. For example,
	 * letters A, A, B at positions 3, 4, 5 give A→3 and B→5. Every item in that range needs a
	 * contact.
	 */
	public final void buildAlphaIndex(QuickAlphabeticBar alphaIndexer) {
		if (alphaIndexer == null) {
			return;
		}
		int count = items.size();
		for (int i = startIndex; i < count; i++) {
			ContactItem item = items.get(i);
			String sortKey = ContactSearchUtils.getIndexLetter(item.contact.sortKey);
			if (!this.alphaIndexer.containsKey(sortKey)) {
				this.alphaIndexer.put(sortKey, i);
			}
		}
		alphaIndexer.setAlphaIndexer(this.alphaIndexer);
	}
}
