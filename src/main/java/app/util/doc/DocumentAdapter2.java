/*
 * Feeds a list view with PrivateDocData entries, showing every folder before every file.
 * buildItems wraps each entry in a ResultHolder whose code is 1 for a folder and 2 for anything
 * else, fills the two group lists and joins them into items. getCount, getItem, isEnabled and
 * getView all read items. setDocuments swaps the source list and rebuilds, and setFoldersOnly
 * makes isEnabled refuse file rows. getView inflates a document_item row once and reuses it
 * through a ViewHolder kept as the view's tag.
 */
package app.util.doc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.data.ResultHolder;
import ws.cysano.burnerline.R;
import ws.cysano.im.model.private_doc.PrivateDocData;

public class DocumentAdapter2 extends BaseAdapter {
	public Context context;

	/**
	 * Source list as given by the caller; it is only read here, and the grouping lives in the
	 * lists below.
	 */
	public List<PrivateDocData> documents;
	/**
	 * Combined rows shown by the adapter, folders first and then files; the positions passed to
	 * getItem, isEnabled and getView index this list.
	 */
	public List<ResultHolder> items;
	public List<ResultHolder> folderItems;
	public List<ResultHolder> fileItems;

	/**
	 * When true, file rows (code 2) report isEnabled false, so only folder rows can be picked; it
	 * starts as false.
	 */
	public boolean foldersOnly;

	public DocumentAdapter2(Context context, List<PrivateDocData> documents) {
		foldersOnly = false;
		this.context = context;
		this.documents = documents;
		items = new ArrayList<>();
		fileItems = new ArrayList<>();
		folderItems = new ArrayList<>();
		buildItems();
	}

	/**
	 * Rebuilds items from documents. With a null or empty source it returns right after clearing
	 * items, so getCount is 0, while the group lists keep their old contents until the next
	 * non-empty build. An entry counts as a folder only when mimeType is exactly "folder", case
	 * included. Order is kept within each group, so [file A, folder B, file C] becomes [B, A, C].
	 */
	public final void buildItems() {
		items.clear();
		if (documents == null || documents.size() <= 0) {
			return;
		}

		folderItems.clear();
		fileItems.clear();
		for (PrivateDocData doc : documents) {
			if (doc.mimeType.equals("folder")) {
				ResultHolder holder = new ResultHolder();
				holder.code = 1;
				holder.payload = doc;
				folderItems.add(holder);
			} else {
				ResultHolder holder = new ResultHolder();
				holder.code = 2;
				holder.payload = doc;
				fileItems.add(holder);
			}
		}

		items.addAll(folderItems);
		items.addAll(fileItems);
	}

	/**
	 * Replaces the source and regroups at once; nothing in this class notifies observers of the
	 * change.
	 */
	public void setDocuments(List<PrivateDocData> documents) {
		this.documents = documents;
		buildItems();
	}

	/**
	 * Stores the flag read by isEnabled; no rebuild is needed because the grouping does not depend
	 * on it.
	 */
	public void setFoldersOnly(boolean foldersOnly) {
		this.foldersOnly = foldersOnly;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are plain positions, so the same document can get a different id after items is
		// rebuilt.
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		if (foldersOnly) {
			ResultHolder holder = items.get(position);
			if (holder.code == 2) {
				return false;
			}
		}
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View resultView;
		ViewHolder viewHolder;
		// A recycled row already carries its ViewHolder as tag, so the findViewById lookups happen
		// only when a new row is inflated.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater vi = LayoutInflater.from(context);
			resultView = vi.inflate(R.layout.document_item, null);

			viewHolder.icon = (ImageView) resultView
					.findViewById(R.id.document_item_imageView);
			viewHolder.arrow = (ImageView) resultView
					.findViewById(R.id.document_item_defalt_folder_arrow);
			viewHolder.nameText = (TextView) resultView
					.findViewById(R.id.document_item_name_textview);
			viewHolder.sizeText = (TextView) resultView
					.findViewById(R.id.document_item_size_textview);
			viewHolder.dateText = (TextView) resultView
					.findViewById(R.id.document_item_date_textview);

			resultView.setTag(viewHolder);
		} else {
			resultView = convertView;
			viewHolder = (ViewHolder) resultView.getTag();
		}

		ResultHolder holder = (ResultHolder)getItem(position);
		// Each branch sets the visibility of the arrow, size and date views, because a reused row
		// may still show the other kind's settings.
		if (holder.code == 1) { //folder
			PrivateDocData folder = (PrivateDocData) holder.payload;
			// Only the folder whose name equals the localized privatedoc_my_folder string gets
			// this icon; every other folder gets the plain folder icon.
			if (folder.name.equals(context.getString(R.string.privatedoc_my_folder))) {// My Folder
				viewHolder.icon.setBackgroundResource(R.drawable.icon_defalt_folder);
			} else {
				viewHolder.icon.setBackgroundResource(R.drawable.icon_folder);
			}

			viewHolder.arrow.setVisibility(View.VISIBLE);

			viewHolder.nameText.setText(folder.name);
			viewHolder.sizeText.setVisibility(View.GONE);
			viewHolder.dateText.setVisibility(View.GONE);
		} else if (holder.code == 2) { //file
			PrivateDocData document = (PrivateDocData) holder.payload;
			viewHolder.icon.setBackgroundResource(R.drawable.icon_document);

			viewHolder.arrow.setVisibility(View.GONE);

			viewHolder.nameText.setText(document.name);
			viewHolder.sizeText.setVisibility(View.VISIBLE);
			viewHolder.sizeText.setText(PrivateDocUtils.formatFileSize(document.fileSize));
			// A createTime of 0 is what parsePrivateDoc stores when it cannot parse a creation
			// date, so the date line is hidden.
			if (document.createTime != 0L) {
				viewHolder.dateText.setVisibility(View.VISIBLE);
				// createTime is the manifest's creation time in milliseconds; the date alone is shown.
				viewHolder.dateText.setText(app.util.DateUtil.formatDate(new java.util.Date(document.createTime)));
			} else {
				viewHolder.dateText.setVisibility(View.GONE);
			}
		}

		return resultView;
	}

	public class ViewHolder {
		public ImageView icon;
		public ImageView arrow;
		public TextView nameText;
		public TextView sizeText;
		public TextView dateText;
	}


}
