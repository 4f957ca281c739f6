/*
 * Renders one contact row for the dial lists: a name, a round avatar, a letter header and a
 * divider, with no buttons or click handling of its own. bind keeps the contact and sets header
 * and divider visibility from the first letter of the email of this item and its neighbours. It
 * then calls loadAvatar, which uses the photo or a default image.
 */
package ws.cysano.im.ui.contacts.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.contacts.Contact;
import app.util.BitmapUtils;
import app.util.ContactPhotoLoader;

import java.util.List;

import ws.cysano.burnerline.R;

public class ContactDialItemView extends FrameLayout {
    public Context context;

    public TextView nameView;
    public ImageView headView;

    public View contentView;
    public View bottomLine;
    public TextView titleView;
    public Contact contact;

    public ContactDialItemView(Context context) {
        super(context);
        initViews(context);
    }

    public ContactDialItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ContactDialItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public final void initViews(Context context) {
        this.context = context;
        View.inflate(getContext(), R.layout.fragment_contact_dial_private_item_view, this);

        nameView = (TextView) findViewById(R.id.name_view);
        titleView = (TextView) findViewById(R.id.title_view);
        contentView = findViewById(R.id.content_view);
        bottomLine = findViewById(R.id.bottom_line);
        headView = findViewById(R.id.head_view);
    }

    /**
     * Ignored when contact is null or has an empty email. Neighbouring entries in allContacts must
     * have non-empty emails as well, because their first letters are compared.
     */
    public void bind(Contact contact, int position, List<Contact> allContacts, ContactPhotoLoader photoLoader) {
        if (contact != null && !TextUtils.isEmpty(contact.email)) {
            this.contact = contact;
            String key = contact.email.substring(0, 1);

            // A header shows at position 0, or when the previous item starts with a different
            // letter. For "amy", "ann", "ben", rows 0 and 2 get headers.
            if (position == 0) {
                titleView.setVisibility(VISIBLE);
            } else {
                String preKey = allContacts.get(position - 1).email.substring(0, 1);

                if (key.equals(preKey)) {
                    titleView.setVisibility(GONE);
                } else {
                    bottomLine.setVisibility(VISIBLE);
                    titleView.setVisibility(VISIBLE);
                }
            }

            // 下一个
            int nextKey = position + 1;

            // Sets the divider last, overriding the earlier setting. It shows only when the next
            // item shares the letter, so in the example above only row 0 gets one.
            if (nextKey < allContacts.size() && allContacts.get(nextKey) != null && key.equals(allContacts.get(nextKey).email.substring(0, 1))) {
                bottomLine.setVisibility(VISIBLE);
            } else {
                bottomLine.setVisibility(GONE);
            }

            if (!TextUtils.isEmpty(contact.getDisplayName())) {
                nameView.setText(contact.getDisplayName());
            } else {
                nameView.setText("");
            }

            titleView.setText(key);
            loadAvatar();
        }
    }

    public final void loadAvatar() {
        Bitmap bitmap = null;
        // Local contacts load their photo by contactId; others decode the photo bytes. A null
        // result from either path shows the default avatar.
        if (contact.local) {
            bitmap = contact.loadPhoto("" + contact.contactId);
        } else {
            byte[] contactPhotoBytes = contact.loadPhotoBytes(getContext());
            if (contactPhotoBytes != null && contactPhotoBytes.length > 0) {
                bitmap = BitmapFactory.decodeByteArray(contactPhotoBytes, 0,
                        contactPhotoBytes.length, null);
            }
        }

        if (bitmap == null) {
            headView.setImageResource(R.drawable.contacts_item_avatar_default);
        } else {
            Bitmap roundedBitmap = BitmapUtils.toRoundedBitmap(bitmap, 2000);
            headView.setImageBitmap(roundedBitmap);
        }
    }
}
