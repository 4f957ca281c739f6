/*
 * Shows one phone number prefixed with its type label and reports that number through a list
 * callback when tapped. bind looks up the label in a registry keyed first by the number's category
 * and then by its type code.
 */
package ws.cysano.im.ui.contacts.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.contacts.PhoneNumber2;
import j.a.a.g.model.IdNameRegistry;
import app.ui.adapter.BaseListAdapter;

import java.util.Map;

import ws.cysano.burnerline.R;

public class DialogCallsItemView extends FrameLayout {
    public Context context;
    public TextView contentView;
    public BaseListAdapter.OnItemSelectListener callback;
    public boolean pending;
    public PhoneNumber2 callItem;

    public DialogCallsItemView(Context context) {
        super(context);
        init(context);
    }

    public DialogCallsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DialogCallsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public final void init(Context context) {
        this.context = context;
        View.inflate(getContext(), R.layout.dialog_calls_item_view, this);
        contentView = findViewById(R.id.content_view);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index is always 0, so the callback can tell rows apart only by the
                // PhoneNumber2 it receives; bind must have set callback first.
                callback.onItemSelect(0, callItem);
            }
        });
    }

    public void bind(PhoneNumber2 phone, Map<Integer, IdNameRegistry> registry, BaseListAdapter.OnItemSelectListener callback) {
        this.pending = pending;
        this.callback = callback;
        this.callItem = phone;

        // The registry must hold an entry for phone.category, because the lookup result is used
        // without a null check.
        IdNameRegistry registry1 = registry.get(phone.category);
        String number = phone.number;
        String position = registry1.getNameById(phone.typeCode);
        // An empty or null name falls back to "home"; for label "work" and number 12345 the row
        // reads "work   12345", with three spaces between them.
        position = TextUtils.isEmpty(position) ? "home" : position;
        contentView.setText(position + "   " + number);
    }
}
