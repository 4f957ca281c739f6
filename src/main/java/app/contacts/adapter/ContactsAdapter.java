/*
 * Binds a contacts cursor into list rows: newView inflates contacts_item and stores a ViewHolder
 * in the view's tag, and bindView reads that holder, hides the call, message, badge and
 * shuxianLayout widgets, then fills in the name, section header and photo. The constructor walks
 * the cursor once to map each index letter to its first row and hands that map to the
 * QuickAlphabeticBar. As the list's scroll listener, the adapter pauses the ContactPhotoLoader
 * during flings and resumes it when scrolling stops.
 */
package app.contacts.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.contacts.search.ContactSearchUtils;
import app.util.ContactPhotoLoader;
import app.util.TextUtil;

import java.util.HashMap;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;

public class ContactsAdapter extends CursorAdapter implements AbsListView.OnScrollListener {
    /**
     * Maps an index letter to the cursor position of its first row; buildAlphaIndex rebuilds it in
     * place, and it stays null until a non-null cursor has been indexed.
     */
    public HashMap<String, Integer> alphaIndex;
    /**
     * Photo loader that bindContactItem asks for avatars and that the scroll listener pauses and
     * resumes.
     */
    public ContactPhotoLoader callback;

    public ContactsAdapter(Context context, Cursor cursor, ContactPhotoLoader listener, QuickAlphabeticBar bar) {
        super(context, cursor);
        this.callback = listener;

        // Build alpha index A, B, ... Z
        buildAlphaIndex(cursor);
        // set quick indexer
        if (bar != null) {
            // With a null cursor buildAlphaIndex returns early, so here the bar receives a null
            // map.
            bar.setAlphaIndexer(alphaIndex);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return createItemView(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder is attached by createItemView, so every view bound here must have come from
        // newView.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.badgeImage.setVisibility(View.GONE);

        // Recycled rows may carry state from an earlier contact, so the call and message widgets
        // get their default icons and are hidden before binding; nothing in this adapter shows
        // them again.
        holder.callIcon.setImageResource(R.drawable.icon_call);
        holder.messageIcon.setImageResource(R.drawable.icon_message2);
        holder.callLayout.setVisibility(View.GONE);
        holder.callIcon.setVisibility(View.GONE);
        holder.callCountText.setVisibility(View.GONE);
        holder.messageLayout.setVisibility(View.GONE);
        holder.messageIcon.setVisibility(View.GONE);
        holder.messageCountText.setVisibility(View.GONE);
        holder.shuxianLayout.setVisibility(View.GONE);

        bindContactItem(context, cursor, holder);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // SCROLL_STATE_TOUCH_SCROLL matches neither branch, so the loader keeps its current state:
        // a drag that follows a fling stays paused until the list goes idle.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            callback.resume();
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            callback.pause();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    public final void bindContactItem(Context context, Cursor cursor, ViewHolder holder) {
        // Columns are read by name, so the cursor must include DISPLAY_NAME, PHOTO_ID and
        // SORT_KEY_PRIMARY; for a missing column getColumnIndex returns -1.
        String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
        long photoId = cursor.getLong(cursor.getColumnIndex(Phone.PHOTO_ID));

        // Check if no name
        if (TextUtil.isEmpty(name)) {
            name = context.getResources().getString(R.string.no_name);
        }
        // display data
        holder.nameText.setText(name);
        // display alpha
        bindSectionHeader(cursor, holder);

        // A non-zero photo id clears the placeholder background; the loader is asked for a photo
        // in every case, including id 0.
        if (photoId != 0) {
            holder.avatarImage.setBackgroundDrawable(null);
        }
        callback.requestPhoto(holder.avatarImage, photoId);
    }


    /**
     * Shows the letter header only on the first row of each letter, and shows the divider below a
     * row unless the next row starts a new letter. Example with letters A, A, B: row 0 has
     * previous " ", so header A is shown, and the divider is shown because the next letter is A.
     * Row 1 hides the header and, with next letter B, hides the divider. Row 2 shows header B and,
     * being last, gets next " ", which keeps the divider.
     */
    public final void bindSectionHeader(Cursor cursor, ViewHolder holder) {
        int currentPosition = cursor.getPosition();
        String sortLetter = ContactSearchUtils.getIndexLetter(cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.SORT_KEY_PRIMARY)));
        int preLetterPosition = currentPosition - 1;
        // A single space stands for no neighbour, at both the start and the end of the list.
        String preLetter = " ";
        if (preLetterPosition >= 0) {
            // getItem moves the adapter's shared cursor, the same one being bound, to the
            // neighbour row.
            Cursor c = (Cursor) getItem(preLetterPosition);
            String beforeSortLetter = c.getString(c.getColumnIndex(CommonDataKinds.Phone.SORT_KEY_PRIMARY));
            preLetter = ContactSearchUtils.getIndexLetter(beforeSortLetter);
        }
        String nextLetter = " ";
        int nextLetterPosition = currentPosition + 1;
        if (nextLetterPosition < getCount()) {
            Cursor c = (Cursor) getItem(nextLetterPosition);
            String nextSortLetter = c.getString(c.getColumnIndex(CommonDataKinds.Phone.SORT_KEY_PRIMARY));
            nextLetter = ContactSearchUtils.getIndexLetter(nextSortLetter);
        }

        // Restores the row being bound, because the neighbour lookups above left the cursor on
        // another row.
        cursor.moveToPosition(currentPosition);
        if (!(preLetter.equals(sortLetter))) {
            holder.topLayout.setVisibility(View.VISIBLE);
            holder.sectionText.setText(sortLetter);
            if (sortLetter.equals(nextLetter) || nextLetter.equals(" ")) {
                holder.downLineImage.setVisibility(View.VISIBLE);
            } else {
                holder.downLineImage.setVisibility(View.GONE);
            }
        } else {
            holder.topLayout.setVisibility(View.GONE);
            if (nextLetter.equals(sortLetter) || nextLetter.equals(" ")) {
                holder.downLineImage.setVisibility(View.VISIBLE);
            } else {
                holder.downLineImage.setVisibility(View.GONE);
            }
        }
    }

    public final View createItemView(Context context) {
        ViewHolder holder = new ViewHolder();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the layout params on the root of contacts_item are not
        // applied.
        View view = inflater.inflate(R.layout.contacts_item, null);

        holder.topLayout = (RelativeLayout) view.findViewById(R.id.contacts_item_top_relative);
        holder.nameText = (TextView) view.findViewById(R.id.contacts_item_name1_textView);
        holder.sectionText = (TextView) view.findViewById(R.id.contacts_item_top_textView);

        holder.callCountText = (TextView) view.findViewById(R.id.contacts_item_callcount_textview);
        holder.messageCountText = (TextView) view.findViewById(R.id.contacts_item_messagecount_textview);
        holder.callIcon = (ImageView) view.findViewById(R.id.contacts_item_call_imageView);
        holder.messageIcon = (ImageView) view.findViewById(R.id.contacts_item_message_imageView);
        holder.avatarImage = (ImageView) view.findViewById(R.id.contacts_item_imageView);

        holder.callLayout = (FrameLayout) view.findViewById(R.id.contacts_item_call_framelayout);
        holder.messageLayout = (FrameLayout) view.findViewById(R.id.contacts_item_message_framelayout);
        holder.shuxianLayout = (FrameLayout) view.findViewById(R.id.contacts_item_shuxian_framelayout);

        holder.upLineImage = (ImageView) view.findViewById(R.id.contacts_item_up_line_imageView);
        holder.downLineImage = (ImageView) view.findViewById(R.id.contacts_item_down_line_imageView);

        holder.badgeImage = (ImageView) view.findViewById(R.id.small_badge_imageView);
        // bindView relies on this tag to reach the child views without looking them up again.
        view.setTag(holder);
        return view;
    }

    // build sort key index (A, B, C, D...)
    public void buildAlphaIndex(Cursor cursor) {
        if (cursor == null) { // return if cursor is null
            return;
        }
        if (alphaIndex == null) {
            alphaIndex = new HashMap<String, Integer>();
        } else { // clear before
            alphaIndex.clear();
        }
        // Positions count from 0 at the first row, and only the first row of each letter is kept.
        // Example: letters A, A, B, C give {A=0, B=2, C=3}; an empty cursor leaves the map empty.
        int currentPosition = 0;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String sortKey = cursor.getString(cursor.getColumnIndex(Phone.SORT_KEY_PRIMARY));
            String sortLetter = ContactSearchUtils.getIndexLetter(sortKey);
            if (alphaIndex.containsKey(sortLetter)) {
                // Now current sortKey has multiple individual
                // ... just skip it
            } else {
                alphaIndex.put(sortLetter, currentPosition);
            }
            cursor.moveToNext();
            currentPosition++;
        }
        // Puts the cursor back on its first row, because the constructor runs this on the cursor
        // the adapter has just taken.
        cursor.moveToFirst();
    }

    // View Holder Class
    public class ViewHolder {
        public RelativeLayout topLayout;
        public TextView nameText;
        public TextView sectionText; // section header text view
        public TextView messageCountText;
        public TextView callCountText;
        public ImageView avatarImage; // avatar image view
        public ImageView callIcon;
        public ImageView messageIcon;
        public ImageView upLineImage;
        public ImageView downLineImage;
        public ImageView badgeImage;
        public FrameLayout callLayout;
        public FrameLayout messageLayout;
        public FrameLayout shuxianLayout;
    }
}
