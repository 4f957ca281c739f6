/*
 * Renders one contact row in an alphabetical list: a name, a round avatar, a letter header and a
 * divider, plus SMS and call buttons. bind stores the contact and listener and sets header and
 * divider visibility from the first letter of the email of this item and its neighbours. It then
 * calls loadAvatar to fill in the picture. A tap on the row reports the contact to the listener.
 * The SMS and call buttons act directly on a single number, or open a chooser when the contact has
 * several.
 */
package ws.cysano.im.ui.contacts.widget;

import android.app.Activity;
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
import app.contacts.ContactQuery;
import app.contacts.PhoneNumber2;
import app.contacts.action.ContactActions;
import j.a.a.k.i.callback.ContactListener;
import app.util.BitmapUtils;
import app.util.ContactPhotoLoader;
import app.util.PremiumDialogs;

import java.util.List;

import ws.cysano.burnerline.R;

public class ContactCommItemView extends FrameLayout {
    public Context context;
    public TextView nameView;
    public ImageView headView;

    public View smsView;
    public View callView;

    public View contentView;
    public View bottomLine;
    public TextView titleView;

    public Contact contact;
    /**
     * May stay null, in which case a tap on the row does nothing.
     */
    public ContactListener clickListener;

    public ContactCommItemView(Context context) {
        super(context);
        initViews(context);
    }

    public ContactCommItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ContactCommItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public final void initViews(Context context) {
        this.context = context;
        // The context must be an Activity, since the SMS and call handlers cast it to one.
        View.inflate(getContext(), R.layout.fragment_contact_private_item_view, this);

        nameView = (TextView) findViewById(R.id.name_view);
        titleView = (TextView) findViewById(R.id.title_view);
        contentView = findViewById(R.id.content_view);
        bottomLine = findViewById(R.id.bottom_line);
        headView = findViewById(R.id.head_view);
        smsView = findViewById(R.id.sms_view);
        callView = findViewById(R.id.call_view);

        contentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (clickListener != null) {
                    clickListener.onContactSelected(contact);
                }
            }
        });

        smsView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // For contacts that are not local, the numbers are reloaded by contactId on every
                // tap before use, and a contact with no numbers gets no action. bind must have run
                // first, because contact is read here.
                if (!contact.local) {
                    contact.setNumbers(ContactQuery.queryPhonesByContactId(String.valueOf(contact.contactId)));
                }

                List<PhoneNumber2> numbers = contact.numbers;
                if (numbers != null && numbers.size() > 0) {
                    if (contact.numbers.size() == 1) {
                        ContactActions.sendSms((Activity) context, contact.getPrimaryNumber());
                    } else {
                        // The false flag here, against true in the call handler below, is the only
                        // difference between the two choosers.
                        PremiumDialogs.showCallListDialog(context, contact.numbers, false);
                    }
                }
            }
        });

        callView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!contact.local) {
                    contact.setNumbers(ContactQuery.queryPhonesByContactId(String.valueOf(contact.contactId)));
                }
                List<PhoneNumber2> numbers = contact.numbers;
                if (numbers != null && numbers.size() > 0) {
                    if (contact.numbers.size() == 1) {
                        ContactActions.callPhone((Activity) context, contact.getPrimaryNumber());
                    } else {
                        PremiumDialogs.showCallListDialog(context, contact.numbers, true);
                    }
                }
            }
        });
    }

    /**
     * Does nothing when contact is null or has an empty email, so the row keeps its previous
     * content. The previous and next entries of allContacts are expected to have non-empty emails
     * too, since their first letters are taken.
     */
    public void bind(Contact contact, int position, List<Contact> allContacts, ContactPhotoLoader photoLoader, ContactListener listener) {
        if (contact != null && !TextUtils.isEmpty(contact.email)) {
            this.clickListener = listener;
            this.contact = contact;
            String key = contact.email.substring(0, 1);

            // A header shows at position 0, or wherever the letter differs from the previous
            // item's. Example: the emails "alice", "adam", "bob" give headers on rows 0 and 2
            // only.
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

            // This check always decides the divider in the end. It shows only when the next item
            // starts with the same letter, so in the example row 0 gets a divider and rows 1 and 2
            // do not.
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
        // Local contacts load their photo by contactId; others decode the stored photo bytes.
        // Missing, empty or undecodable bytes fall back to the default avatar.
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
