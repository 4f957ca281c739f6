/*
 * Shows the empty state of a contact list, with a button that asks the registered EmptyMonitor to
 * add contacts after a contact permission check. setPhoneEmpty and setPrivateEmpty switch the
 * texts and the header between the two kinds of list.
 */
package ws.cysano.im.ui.contacts.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.permission.ActionListener;
import j.a.a.k.i.callback.EmptyMonitor;
import app.contacts.fragment.DialContactsFragment;
import app.contacts.fragment.PhoneContactFragment;
import app.util.ClickDebounce;
import app.util.PremiumDialogs;

import ws.cysano.burnerline.R;

public class ContactEmptyItemView extends FrameLayout {

    public Context context;
    public TextView accessView;
    public View titleView;
    public TextView contentView;
    /**
     * Set from outside through setEmptyMonitor; its type decides which permission type is
     * requested.
     */
    public EmptyMonitor emptyMonitor;

    public ContactEmptyItemView(Context context) {
        super(context);
        initViews(context);
    }

    public ContactEmptyItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ContactEmptyItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public final void initViews(Context context) {
        this.context = context;
        View.inflate(getContext(), R.layout.fragment_contact_private_empty_item_view, this);

        accessView = (TextView) findViewById(R.id.access_view);
        titleView = findViewById(R.id.title_contacts_view);
        contentView = (TextView) findViewById(R.id.content_view);
        accessView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that ClickDebounce.isFastClick(1000L) reports as too quick are dropped. If
                // no monitor has been set through setEmptyMonitor, the tap does nothing.
                if (ClickDebounce.isFastClick(1000L)) {
                    return;
                }
                if (emptyMonitor != null) {
                    // phone contact lists ask for type 1, private contacts for type 2
                    int type = emptyMonitor instanceof PhoneContactFragment ||
                            emptyMonitor instanceof DialContactsFragment ? 1 : 2;

                    // onAddContact runs only once the permission check confirms; a cancel does
                    // nothing.
                    PremiumDialogs.checkContactPermission(context, new ActionListener() {
                        @Override
                        public void onConfirm() {
                            emptyMonitor.onAddContact();
                        }

                        @Override
                        public void onCancel() {

                        }
                    }, type);
                }
            }
        });
    }

    public void setEmptyMonitor(EmptyMonitor emptyMonitor) {
        this.emptyMonitor = emptyMonitor;
    }

    /**
     * Both setters set the header visibility, access text and content text, so calling one after
     * the other on the same view leaves nothing over from the first. Only setPhoneEmpty reads its
     * content text from resources.
     */
    public void setPhoneEmpty() {
        titleView.setVisibility(GONE);
        contentView.setText(context.getString(R.string.key_contact_empty_tip));
        accessView.setText("Tap here to grant access");
    }

    public void setPrivateEmpty() {
        titleView.setVisibility(VISIBLE);
        accessView.setText("Import Contacts");
        contentView.setText("There are currently no contacts in your Private Contacts. You can import from the local address book");
    }
}
