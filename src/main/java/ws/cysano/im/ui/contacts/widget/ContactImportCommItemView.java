/*
 * Renders one selectable row of a contact-import list and toggles that row's contact in a
 * selection list shared with the caller. bind copies a Contact into the inflated views, restores
 * the checked state from the shared id list, and shows a section header by comparing the email
 * field with the previous list entry. A click flips the state kept in the checkbox tag and adds or
 * removes the contact id, refusing a sixth selection with a dialog. bind must run before any
 * click, because the click reads the contact, tag and list that bind sets.
 */
package ws.cysano.im.ui.contacts.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.contacts.Contact;
import app.ui.dialog.MessageDialog;
import app.util.ContactPhotoLoader;

import java.util.List;

import ws.cysano.burnerline.R;

public class ContactImportCommItemView extends FrameLayout {
    public Context context;
    public ImageView selectCheckbox, headImageView;
    public TextView nameView, emailView, topTextView;
    public View relativeLayout, lineView, topRelative;
    /**
     * Owned by the caller and shared by every row bound with it; clicks change it in place, so the
     * caller sees the selection without any callback.
     */
    public List<Long> selectedIds;
    public Contact contact;

    public ContactImportCommItemView(Context context) {
        super(context);
        init(context);
    }

    public ContactImportCommItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ContactImportCommItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public final void init(Context context) {
        this.context = context;
        View.inflate(getContext(), R.layout.import_select_contacts_item_view, this);
        nameView = findViewById(R.id.select_contacts_item_name_textView);
        topTextView = findViewById(R.id.select_contacts_item_top_textView);
        relativeLayout = findViewById(R.id.select_contacts_item_relativelayout);
        lineView = findViewById(R.id.select_contacts_item_line_imageView);
        headImageView = findViewById(R.id.select_contacts_item_head_imageView);
        emailView = findViewById(R.id.select_contacts_item_email_textView);
        selectCheckbox = findViewById(R.id.select_contacts_item_select_checkbox);
        topRelative = findViewById(R.id.select_contacts_item_top_relative);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag holds the row's checked state as a Boolean, and only bind and this
                // handler set it, so the cast relies on bind having run first.
                boolean b = (boolean) selectCheckbox.getTag();
                if (b) {
                    selectCheckbox.setTag(false);
                    selectCheckbox.setSelected(false);
                    // Passing a boxed Long selects List.remove(Object), so the id is removed by
                    // value rather than treated as an index.
                    selectedIds.remove(Long.valueOf(contact.contactId));
                } else {
                    // At most five contacts can be selected at once
                    if (selectedIds.size() == 5) {
                        // Returning after showing the dialog leaves the tag, checkbox and list
                        // unchanged, so the row stays unchecked.
                        MessageDialog dialog = new MessageDialog(getContext());
                        dialog.setTitle(R.string.warning);
                        dialog.setMessage(R.string.contacts_import_contacts_count_limit);
                        dialog.setSingleButton(R.string.ok, null);
                        dialog.show();
                        return;
                    }

                    selectCheckbox.setTag(true);
                    selectCheckbox.setSelected(true);
                    selectedIds.add(Long.valueOf(contact.contactId));
                }
            }
        });
    }

    public void bind(Contact data, int position, List<Contact> list, List<Long> selectedIds, ContactPhotoLoader loader) {
        if (data == null) {
            return;
        }
        // Rows are recycled, so each bind replaces the contact and list that the click handler
        // will read.
        this.selectedIds = selectedIds;
        this.contact = data;
        nameView.setText(data.getDisplayName());
        String firstLetter = data.email;
        String number = data.getPrimaryNumber();
        if (!TextUtils.isEmpty(number)) {
            emailView.setVisibility(View.VISIBLE);
            emailView.setText(data.getPrimaryNumber());
        } else {
            emailView.setVisibility(View.GONE);
        }

        // Both branches set the tag and selected look, so a recycled row never keeps the previous
        // contact's checked state.
        if (selectedIds.contains(data.contactId)) {
            selectCheckbox.setTag(true);
            selectCheckbox.setSelected(true);
        } else {
            selectCheckbox.setTag(false);
            selectCheckbox.setSelected(false);
        }

        // The section header is shown only where the letter differs from the previous item
        topTextView.setText(firstLetter);
        if (position == 0) {
            topTextView.setVisibility(VISIBLE);
            topRelative.setVisibility(VISIBLE);
        } else {
            // The header depends on the neighbour, so the full list is needed: emails A, A, B give
            // a header at positions 0 and 2 and none at 1.
            String previousLetter = list.get(position - 1).email;

            if (firstLetter.equals(previousLetter)) {
                topTextView.setVisibility(GONE);
                topRelative.setVisibility(GONE);
            } else {
                lineView.setVisibility(VISIBLE);
                topTextView.setVisibility(VISIBLE);
                topRelative.setVisibility(VISIBLE);
            }
        }

        // The loader receives the image view and photoId and fills the image itself.
        loader.requestPhoto(headImageView, data.photoId);
    }

    /**
     * Static accessor for the list last passed to bind; it returns null for a row that was never
     * bound, since the field starts unset.
     */
    public static List getSelectedIds(ContactImportCommItemView contactImportCommItemView) {
        return contactImportCommItemView.selectedIds;
    }
}
