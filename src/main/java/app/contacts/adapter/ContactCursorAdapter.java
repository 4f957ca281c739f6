package app.contacts.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.contacts.search.ContactSearchUtils;
import app.util.ContactPhotoLoader;
import app.util.TextUtil;

import java.util.HashMap;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;

/**
 * Rows of the system contacts with a check box: phone or email rows (queryPhoneInviteCursor,
 * queryEmailInviteData; the number or address is in data1) for picking whom to invite, or contact
 * rows (queryContactsForImport) for picking contacts to hide. The screen keeps the ticked rows in checkedIds (row id to number or address);
 * each row's name view carries the row id as its tag and the check box its ticked state.
 */
public class ContactCursorAdapter extends CursorAdapter implements AbsListView.OnScrollListener {

    public HashMap<Long, String> checkedIds = new HashMap<Long, String>();
    public HashMap<String, Integer> alphaIndex = new HashMap<String, Integer>();
    public ContactPhotoLoader photoLoader;
    public QuickAlphabeticBar alphabetBar;

    public ContactCursorAdapter(Context context, Cursor cursor, ContactPhotoLoader photoLoader,
                                QuickAlphabeticBar alphabetBar) {
        super(context, cursor);
        this.photoLoader = photoLoader;
        this.alphabetBar = alphabetBar;
        updateCursor(cursor);
    }

    /** Rebuilds the letter index (first row of each letter) for a new cursor. */
    public void updateCursor(Cursor cursor) {
        alphaIndex = new HashMap<String, Integer>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String letter = ContactSearchUtils.getIndexLetter(
                        cursor.getString(cursor.getColumnIndex(Phone.SORT_KEY_PRIMARY)));
                if (!alphaIndex.containsKey(letter)) {
                    alphaIndex.put(letter, cursor.getPosition());
                }
            } while (cursor.moveToNext());
            cursor.moveToFirst();
        }
        if (alphabetBar != null) {
            alphabetBar.setAlphaIndexer(alphaIndex);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.select_contacts_item, null);
        view.findViewById(R.id.select_contacts_item_select_checkbox).setFocusable(false);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        long rowId = cursor.getLong(cursor.getColumnIndex(Phone._ID));
        String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
        // Contact rows (queryContactsForImport) carry no number or address column.
        int dataColumn = cursor.getColumnIndex(Phone.NUMBER);
        String number = dataColumn >= 0 ? cursor.getString(dataColumn) : "";
        if (TextUtil.isEmpty(name)) {
            name = context.getResources().getString(R.string.no_name);
        }
        TextView nameText = (TextView) view.findViewById(R.id.select_contacts_item_name_textView);
        nameText.setText(name);
        nameText.setTag(rowId);
        ((TextView) view.findViewById(R.id.select_contacts_item_email_textView)).setText(number);

        ImageView checkbox = (ImageView) view.findViewById(R.id.select_contacts_item_select_checkbox);
        boolean checked = checkedIds.containsKey(rowId);
        checkbox.setTag(checked);
        checkbox.setBackgroundResource(checked ? R.drawable.circle_check_on : R.drawable.circle_check);

        // The letter header shows on the first row of each letter.
        String letter = ContactSearchUtils.getIndexLetter(
                cursor.getString(cursor.getColumnIndex(Phone.SORT_KEY_PRIMARY)));
        Integer first = alphaIndex.get(letter);
        view.findViewById(R.id.select_contacts_item_top_relative).setVisibility(
                first != null && first == cursor.getPosition() ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.select_contacts_item_top_textView)).setText(letter);

        photoLoader.requestPhoto((ImageView) view.findViewById(R.id.select_contacts_item_head_imageView),
                cursor.getLong(cursor.getColumnIndex(Phone.PHOTO_ID)));
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            photoLoader.resume();
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            photoLoader.pause();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
