/*
 * Displays a search result line in which the first occurrence of the search keyword is coloured
 * red, and shows that line's text in a toast when the item is tapped. setData stores the keyword
 * and then calls setContentColor, which builds the spanned text for numsView.
 */
package ws.cysano.im.ui.main.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.ToastUtils;

import ws.cysano.burnerline.R;

/**
 * 搜索列表项
 *
 */
public class SearchItemView extends FrameLayout {
    // 名称
    public TextView nameView;
    public String keyword;
    public TextView numsView;
    public Context context;

    public SearchItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SearchItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SearchItemView(Context context) {
        super(context);
        init(context);
    }

    public final void init(Context context) {
        this.context = context;
        inflate(getContext(), R.layout.fragment_search_item_view, this);

        nameView = (TextView) findViewById(R.id.search_name_view);
        numsView = (TextView) findViewById(R.id.search_nums_view);
        // The listener reads numsView at tap time, so the toast shows whatever text setData set
        // last.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String num = numsView.getText().toString();
                ToastUtils.showToast(getContext(), num);
            }
        });
    }

    public void setData(String keyword, String text) {
        this.keyword = keyword;
        setContentColor(text);
    }

    /**
     * Uses the stored keyword, so setData must run first with a non-null keyword. The match is
     * case-sensitive and only the first hit is coloured: for text "5551234" and keyword "123",
     * start is 3 and end is 6, so characters 3 to 5 turn red.
     */
    public void setContentColor(String text) {
        int start = text.indexOf(keyword);
        int len = keyword.length();
        int end = start + len;
        if (start != -1) {
            SpannableString spanString = new SpannableString(text);
            ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#FF2444"));
            // EXCLUSIVE_EXCLUSIVE keeps the colour from spreading to text inserted at either edge
            // of the match.
            spanString.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            numsView.setText(spanString);
        } else {
            numsView.setText(text);
        }
    }
}
