/*
 * Shows three action buttons above a contact list and forwards each tap to a ContactListener
 * supplied through setListener. Every handler first drops rapid repeat taps through ClickDebounce
 * and then does nothing if no listener is set. The import button goes through a contact permission
 * check before calling onContactsLoaded. The other two buttons call onContactClear and
 * onContactRefresh directly.
 */
package ws.cysano.im.ui.contacts.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.permission.ActionListener;
import j.a.a.k.i.callback.ContactListener;
import app.sync.tasks.FriendSync;
import app.util.ClickDebounce;
import app.util.PremiumDialogs;

import ws.cysano.burnerline.R;

public class ContactTopItemView extends FrameLayout {
    public Context context;
    public View importView, addView, inviteView;

    public ContactTopItemView(Context context) {
        super(context);
        init(context);
    }

    public ContactTopItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ContactTopItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public final void init(Context context) {
        this.context = context;
        View.inflate(getContext(), R.layout.fragment_contact_private_top_item_view, this);
        importView = findViewById(R.id.import_view);
        addView = findViewById(R.id.add_view);
        inviteView = findViewById(R.id.invite_view);

        bindClickListeners();
    }

    public void bindClickListeners() {
        importView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ClickDebounce.isFastDoubleClick()) return;
                if (actionListener != null) {
                    // A FriendSync listener gives page type 1 and any other listener gives 2; the
                    // value is passed on to the permission check.
                    int pageType = actionListener instanceof FriendSync ? 1 : 2;

                    PremiumDialogs.checkContactPermission(context, new ActionListener() {
                        @Override
                        public void onConfirm() {
                            // Runs only when the permission flow confirms; onCancel is empty, so a
                            // declined check has no effect here.
                            actionListener.onContactsLoaded();
                        }

                        @Override
                        public void onCancel() {

                        }
                    }, pageType);
                }
            }
        });
        addView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ClickDebounce.isFastDoubleClick()) return;
                if (actionListener != null) {
                    actionListener.onContactClear();
                }
            }
        });

        inviteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ClickDebounce.isFastDoubleClick()) return;
                if (actionListener != null) {
                    actionListener.onContactRefresh();
                }
            }
        });
    }

    /**
     * Read at tap time rather than when the listeners are attached, so setting or replacing it
     * later changes which listener the buttons reach.
     */
    public ContactListener actionListener;
    /**
     * Returns this view so that creating and wiring it can be done in one expression.
     */
    public View setListener(ContactListener listener) {
        this.actionListener = listener;
        return this;
    }
}
