/*
 * Shows one contact search result with the keyword's first match coloured, and acts on the contact
 * when tapped. bind stores the contact, keyword, flags and an optional PhoneSelectListener in
 * fields that the click handler and the two colouring methods read later. Depending on showName,
 * either the number or the name carries the highlight while the other is set as plain text. A tap
 * hands the contact to the listener if one is set; otherwise it opens the private contact detail
 * screen or dials the primary number.
 */
package ws.cysano.im.ui.contacts.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.contacts.Contact;
import j.a.a.k.i.callback.PhoneSelectListener;
import app.util.PhoneCallUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.contacts.PrivateContactDetailActivity;

public class ContactSearchItemView extends FrameLayout {
    public Context context;
    public TextView nameView, numsView;
    public Contact contact;
    /**
     * When non-null, it takes priority over both the detail screen and dialing.
     */
    public PhoneSelectListener listener;
    public boolean openPrivateDetail;
    public boolean showName;
    public String keyword;

    public ContactSearchItemView(Context context) {
        super(context);
        init(context);
    }

    public ContactSearchItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ContactSearchItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public final void init(Context context) {
        this.context = context;
        View.inflate(getContext(), R.layout.fragment_search_item_view, this);
        nameView = findViewById(R.id.search_name_view);
        numsView = findViewById(R.id.search_nums_view);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Returning here means openPrivateDetail has no effect while a listener is
                    // bound.
                    listener.onPhoneSelected(contact, contact.getPrimaryNumber());
                    return;
                }
                if (openPrivateDetail) {
                    Intent intent = new Intent(context, PrivateContactDetailActivity.class);
                    // The detail screen receives the contact id and its local flag under these two
                    // extra keys.
                    intent.putExtra("contacts_id", contact.contactId);
                    intent.putExtra("contacts_from", contact.local);
                    context.startActivity(intent);
                } else {
                    String phoneNumber;
                    phoneNumber = contact.getPrimaryNumber();
                    // The cast requires the view to have been inflated with an Activity context.
                    PhoneCallUtil.dialNormalized(phoneNumber, (Activity) ContactSearchItemView.this.context);
                }
            }
        });
    }

    /**
     * Must be called before the row can be tapped; a null data returns early and keeps the
     * previous contact and flags.
     */
    public void bind(String keyword, Contact data, boolean showName, boolean openPrivateDetail, PhoneSelectListener listener) {
        if (data == null) {
            return;
        }
        this.contact = data;
        this.openPrivateDetail = openPrivateDetail;
        this.showName = showName;
        this.keyword = keyword;
        this.listener = listener;

        if (showName) {
            nameView.setText(data.getDisplayName());
            // Cleared first because setContentNumsColor does nothing for an empty number, which
            // would otherwise leave a recycled row's old number showing.
            numsView.setText("");
            setContentNumsColor(contact.getPrimaryNumber());
        } else {
            setContentNameColor(contact.getDisplayName());
            numsView.setText(contact.getPrimaryNumber());
        }
    }

    /**
     * Only the first occurrence is coloured: for con "Anna" and keyword "nn", indexOf gives 1, end
     * is 3, and the span covers those two characters.
     */
    public void setContentNameColor(String con) {
        if (!TextUtils.isEmpty(con)) {
            // 查找关键字的开始位置
            int start = con.indexOf(keyword);
            // 计算关键字的长度
            int len = keyword.length();
            // 计算关键字的结束位置
            int end = start + len;

            if (start != -1) {
                // 创建一个 SpannableString对象
                SpannableString sp = new SpannableString(con);
                // 设置字体颜色
                sp.setSpan(new ForegroundColorSpan(Color.parseColor("#FF2444")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // 将处理过的字符串设置
                nameView.setText(sp);
            } else {
                nameView.setText(con);
            }
        }
    }

    /**
     * Works like setContentNameColor but writes to numsView; an empty number leaves numsView as it
     * was.
     */
    public void setContentNumsColor(String con) {
        if (!TextUtils.isEmpty(con)) {
            // 查找关键字的开始位置
            int start = con.indexOf(keyword);
            // 计算关键字的长度
            int len = keyword.length();
            // 计算关键字的结束位置
            int end = start + len;

            if (start != -1) {
                // 创建一个 SpannableString对象
                SpannableString sp = new SpannableString(con);
                // 设置字体颜色
                sp.setSpan(new ForegroundColorSpan(Color.parseColor("#FF2444")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // 将处理过的字符串设置
                numsView.setText(sp);
            } else {
                numsView.setText(con);
            }
        }
    }
}
