/*
 * Displays one call-history row inside a FrameLayout and groups consecutive rows that share the
 * same note under one title. bind needs the full list and the row's position, because it compares
 * the row's note with its neighbours. The title is shown only when the note differs from the
 * previous row. The bottom view is shown only when the next row has the same note. The call's
 * subType decides between a formatted duration and a missed or unanswered label.
 */
package ws.cysano.im.ui.telvivex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.DateUtil;

import java.text.DecimalFormat;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.HistoryBean;

public class CallsHistoryItemView extends FrameLayout {

    public View bottomView;
    public TextView timeView;
    public TextView titleView;
    public TextView descView;
    public TextView contentView;
    public HistoryBean historyBean;
    public Context context;
    public int position;

    public CallsHistoryItemView(Context context) {
        super(context);
        initView(context);
    }

    public CallsHistoryItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CallsHistoryItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public final void initView(Context context) {
        this.context = context;
        // Inflating with this as the root attaches the layout to this view, so the lookups below
        // search the inflated children.
        View rootView = inflate(getContext(), R.layout.calls_history_item_view, this);
        this.timeView = (TextView) rootView.findViewById(R.id.time_view);
        this.titleView = (TextView) rootView.findViewById(R.id.title_view);
        this.bottomView = rootView.findViewById(R.id.bottom_view);
        this.descView = (TextView) rootView.findViewById(R.id.desc_view);
        this.contentView = (TextView) rootView.findViewById(R.id.content_view);
    }


    /**
     * Expects a non-null note on historyBean and a non-null previous entry when position > 0,
     * because both are dereferenced without checks.
     */
    public void bind(int position, List<HistoryBean> mlist, HistoryBean historyBean) {
        this.historyBean = historyBean;
        this.position = position;
        timeView.setText(DateUtil.formatTime(historyBean.lastSeenTime));
        titleView.setText(historyBean.note);
        String note = historyBean.note;
        // For notes A, A, B the title is shown on rows 0 and 2 and hidden on row 1.
        if (position == 0) {
            titleView.setVisibility(View.VISIBLE);
        } else if (note.equals(mlist.get(position - 1).note)) {
            titleView.setVisibility(View.GONE);
        } else {
            bottomView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
        }
        int index = position + 1;
        // Whatever the branch above chose, the bottom view is set again here; for notes A, A, B it
        // is visible only on row 0. The size check keeps the last row in bounds.
        if (index < mlist.size() && mlist.get(index) != null && note.equals(mlist.get(index).note)) {
            bottomView.setVisibility(View.VISIBLE);

        } else {
            bottomView.setVisibility(View.GONE);
        }


        // Subtypes 1 and 3 show a duration; -2, -1, 0 and 4 show missed; 2 shows unanswered. Any
        // other value leaves descView and contentView exactly as they were before.
        switch (historyBean.subType) {
            case 1:
                contentView.setVisibility(VISIBLE);
                // firstSeenTime is passed in as the call length to be split into hours, minutes
                // and seconds.
                setCallLength(DateUtil.splitHoursMinutesSeconds(historyBean.firstSeenTime));

                break;
            case -2:
            case -1:
            case 0://未接
                descView.setText(R.string.missed);
                contentView.setVisibility(INVISIBLE);
                break;
            case 2:
                descView.setText(R.string.unanswer);
                contentView.setVisibility(INVISIBLE);
                break;
            case 3:
                contentView.setVisibility(VISIBLE);
                setCallLength(DateUtil.splitHoursMinutesSeconds(historyBean.firstSeenTime));
                break;
            case 4:
                descView.setText(R.string.missed);
                contentView.setVisibility(INVISIBLE);
                break;
            default:

                break;
        }

    }


    private void setCallLength(int[] time) {
        DecimalFormat decimalFormat = new DecimalFormat("00");
        String timeText;

        // time holds hours, minutes and seconds; zero hours gives mm:ss, so {0,5,7} becomes
        // "05:07", while {1,2,3} becomes "01:02:03".
        if (time[0] == 0) {
            timeText = decimalFormat.format(time[1]) + ":" + decimalFormat.format(time[2]);
        } else {
            timeText = decimalFormat.format(time[0]) + ":" + decimalFormat.format(time[1]) + ":" + decimalFormat.format(time[2]);
        }
        descView.setText(timeText.trim());
    }
}
