/*
 * Shows private documents in a list, with folders grouped before files and a tick mark on each
 * row. The constructor wraps each PrivateDocData in a ResultHolder through rebuildItems, using
 * code 1 for folders and 2 for other documents. getView reads that code to choose the icon and to
 * decide which size, date and arrow views to show. Tick state lives in checkedState, keyed by row
 * position; checkClickListener updates it, and getView redraws it through isChecked and
 * setCheckIcon. After docs changes, rebuildItems must run before the list is refreshed, because
 * getCount and getItem read only allItems.
 */
package app.util.doc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.data.ResultHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.private_doc.PrivateDocData;

public class DocumentAdapter extends BaseAdapter {
    public Context context;
    public List<PrivateDocData> docs;
    public List<ResultHolder> allItems;
    public List<ResultHolder> folders;
    public List<ResultHolder> files;

    /**
     * Maps a row position to true for each ticked row; unticked positions are absent rather than
     * false. Keys are positions in allItems, so they point to different documents once
     * rebuildItems reorders or changes the list.
     */
    public HashMap<Integer, Boolean> checkedState;
    public DocumentAdapter(Context context, List<PrivateDocData> docs) {
        this.context = context;
        this.docs = docs; 
        allItems = new ArrayList<ResultHolder>();
        files = new ArrayList<ResultHolder>();
        folders = new ArrayList<ResultHolder>(); 
        checkedState = new HashMap<Integer, Boolean>();
        rebuildItems();
    }
    
    // Folders (code 1) are listed before documents (code 2)
    public final void rebuildItems() {
    	// allItems is cleared even when docs is null or empty, which leaves the adapter with no
    	// rows. Within each group, docs order is kept: folder, file, folder yields the two
    	// folders, then the file.
    	allItems.clear();
    	if (docs != null && docs.size() > 0) {
    		folders.clear();
    		files.clear();
    		for (PrivateDocData doc : docs) {
        		// Any mimeType other than exactly "folder" is treated as a document, and mimeType
        		// must be non-null.
        		if (doc.mimeType.equals("folder")) {
        			ResultHolder folderHolder = new ResultHolder();
        			folderHolder.code = 1;
        			folderHolder.payload = doc;
        			folders.add(folderHolder);
        		} else {
        			ResultHolder fileHolder = new ResultHolder();
        			fileHolder.code = 2;
        			fileHolder.payload = doc;
        			files.add(fileHolder);
        		} 
        	}
    		allItems.addAll(folders);
    		allItems.addAll(files);
    	}
    }

    public void setCheckIcon(ImageView checkView, boolean checked) {
        if (checked) {
            checkView.setImageResource(R.drawable.group_check_on);
        } else {
            checkView.setImageResource(R.drawable.group_check);
        }
    }

    public HashMap<Integer, Boolean> getCheckedState() {
        return checkedState;
    }

    /**
     * Replaces the map by reference, so later ticks from checkClickListener write into the map
     * passed in.
     */
    public void setCheckedState(HashMap<Integer, Boolean> checkedState) {
        this.checkedState = checkedState;
    }

    /**
     * A position absent from the map reads as unticked.
     */
    public boolean isChecked(int position) {
        Boolean checked = checkedState.get(position);
        if (checked == null) {
            return false;
        } else {
            return checked.booleanValue();
        }
    }

    /**
     * Expects the clicked view to contain the check ImageView, whose tag getView set to the row
     * position. It toggles that position, removing it when unticked so the map holds only true
     * values. It then redraws the icon directly, without refreshing the whole list.
     */
    public View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageView checkView = (ImageView) v.findViewById(R.id.document_item_checkView);
            Integer position = (Integer) checkView.getTag();
            boolean checked = !isChecked(position);
            if (checked) {
                checkedState.put(position, checked);
            } else {
                checkedState.remove(position);
            }

            setCheckIcon(checkView, checked);
        }
    };

    public int getCount() {
        return allItems.size();
    }

    public Object getItem(int position) {
        return allItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        DocViewHolder holder = null;
        View view = convertView;
        if (view == null) {
            holder = new DocViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.document_item, null);
            holder.checkView = (ImageView) view.findViewById(R.id.document_item_checkView);
            holder.imageView = (ImageView) view.findViewById(R.id.document_item_imageView);
            holder.folderArrow = (ImageView) view.findViewById(R.id.document_item_defalt_folder_arrow);
            holder.nameText = (TextView) view.findViewById(R.id.document_item_name_textview);
            holder.sizeText = (TextView) view.findViewById(R.id.document_item_size_textview);
            holder.dateText = (TextView) view.findViewById(R.id.document_item_date_textview);
            view.setTag(holder);
        } else {
            holder = (DocViewHolder) view.getTag();
        }
        
        // getItem indexes allItems, so position must be below getCount.
        ResultHolder aItem= (ResultHolder) getItem(position);
        int code = aItem.code;
        
        if (code == 1) {
        	PrivateDocData data = (PrivateDocData)aItem.payload;
        	// The default folder is recognised by comparing its name with the localized string.
        	// Its tick is made INVISIBLE, which hides it but keeps its space so the rows stay
        	// aligned.
        	if (data.name.equals(context.getString(R.string.privatedoc_my_folder))) {
        		holder.imageView.setBackgroundResource(R.drawable.icon_defalt_folder);
                holder.checkView.setVisibility(View.INVISIBLE);
        	} else {
        		holder.imageView.setBackgroundResource(R.drawable.icon_folder);
        		 holder.checkView.setVisibility(View.VISIBLE);
        	}              

            holder.folderArrow.setVisibility(View.VISIBLE);
            holder.nameText.setText(data.name);
            holder.sizeText.setVisibility(View.GONE);
            holder.dateText.setVisibility(View.GONE);
        } else if (code == 2) {  
        	PrivateDocData data = (PrivateDocData)aItem.payload;
        	holder.checkView.setVisibility(View.VISIBLE);
            holder.imageView.setBackgroundResource(R.drawable.icon_document);
            holder.folderArrow.setVisibility(View.GONE);
            holder.nameText.setText(data.name);
            holder.sizeText.setVisibility(View.VISIBLE);
            // The size text is formatted from data.docId, the same field that buildDocEntries
            // writes as the size entry.
            holder.sizeText.setText(PrivateDocUtils.formatFileSize(data.docId));

            if (data.thumbPath != null) {
                holder.dateText.setVisibility(View.VISIBLE);
                // Only the part of thumbPath before the first space is shown; for "A B" the date
                // text is "A".
                String[] dataArr = data.thumbPath.split(" ");
                holder.dateText.setText(dataArr[0]);
            } else {
                holder.dateText.setVisibility(View.GONE);
            }
        }
        

        // The tag is reset to the current position on every bind, so it stays correct when the row
        // view is recycled for another position. Making the view non-clickable leaves the click to
        // the row.
        holder.checkView.setTag(position);
        holder.checkView.setClickable(false);
        
        boolean checked = isChecked(position);
        setCheckIcon(holder.checkView, checked);
        return view;
    }

    public class DocViewHolder {
        public ImageView checkView;
        public ImageView imageView;
        public ImageView folderArrow;
        public TextView nameText;
        public TextView sizeText;
        public TextView dateText;
    }
}
