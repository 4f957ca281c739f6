/*
 * ListView adapter that shows secretary messages as received bubbles with an optional status
 * button and time line. getView reuses rows through ViewHolder and tags the button and text with
 * their message. It shows the button only when SecretaryAlarms returns a text resource, and it
 * shows the time line from the gap to the previous item. Bubble and text widths come from
 * BubbleMeasurer, whose sizes are fractions of the screen dimensions passed in. Margin and padding
 * are both 1.875% of screen width.
 */
package app.chat.secretary;

import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.chat.util.DateTimeUtils;
import app.chat.util.ScreenScale;
import app.util.TextUtil;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.chat.secretary.SecretaryListViewActivity;

public class SecretaryListAdapter extends BaseAdapter {
    public SecretaryListViewActivity activity;
    public ArrayList<SecretaryMessage> items;
    public LayoutInflater inflater;
    public View.OnClickListener clickListener;
    public View.OnLongClickListener longClickListener;
    public int screenWidth;
    public int screenHeight;

    public int margin;
    public int padding;

    public SecretaryListAdapter(ArrayList<SecretaryMessage> items, SecretaryListViewActivity activity,
                                int screenWidth, int screenHeight) {
        this.items = items;
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        // For a 1080 px wide screen, 0.01875 * 1080 = 20.25, which truncates to 20 px.
        this.margin = this.padding = (int) (0.01875F * screenWidth);
    }

    public void setItems(ArrayList<SecretaryMessage> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setItemClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setItemLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow list order rather than message identity.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.chat_secretary_adapter_item, null);

            holder = new ViewHolder();
            holder.timeLayout = view.findViewById(R.id.chat_secretary_time_relativelayout);
            holder.timeLine = (TextView) view.findViewById(R.id.chat_secretary_time_line);
            holder.messageText = (TextView) view.findViewById(R.id.chat_secretary_item_receive_message);
            // The long-click listener is attached only when a row is inflated, so one set later
            // through setItemLongClickListener reaches only rows created afterwards.
            holder.messageText.setOnLongClickListener(longClickListener);
            holder.buttonView = (TextView) view.findViewById(R.id.chat_secretary_btn);
            holder.messageLayout = (RelativeLayout) view.findViewById(R.id.chat_secretary_item_receive_message_layout);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        SecretaryMessage msg = items.get(i);

        // The next setOnClickListener call replaces this one, so taps go to clickListener and
        // nowhere if it was never set.
        holder.buttonView.setOnClickListener(activity);
        holder.buttonView.setTag(msg);
        holder.buttonView.setOnClickListener(clickListener);

        int resId = SecretaryAlarms.getButtonTextRes(msg.statusCode);
        // A result of -1 means the status has no button.
        if (resId == -1) {
            holder.buttonView.setVisibility(View.GONE);
        } else {
            holder.buttonView.setText(resId);
            holder.buttonView.setVisibility(View.VISIBLE);
        }
        holder.messageText.setTag(msg);

        if (i == 0) {
            // An empty previous time makes the first row always show its time line.
            bindTimeLine(msg.time, holder, "");
        } else {
            SecretaryMessage preMsg = items.get(i - 1);
            bindTimeLine(msg.time, holder, preMsg.time);
        }

        layoutBubble(holder, msg);
        bindText(holder, msg);

        return view;
    }

    // Shows the time line for the first item and after gaps of five minutes or more
    public final void bindTimeLine(String currTime, ViewHolder holder, String preTime) {
        if (TextUtil.isEmpty(preTime)) {
            holder.timeLayout.setVisibility(View.VISIBLE);
            holder.timeLine.setText(DateTimeUtils.formatShortDateTimeLocalized(currTime, activity));
        } else {
            long timeInterval = DateTimeUtils.getMinutesBetween(preTime, currTime);
            // A getMinutesBetween result of 4 hides the time line and 5 shows it.
            if (timeInterval >= 5) {
                holder.timeLayout.setVisibility(View.VISIBLE);
                holder.timeLine.setText(DateTimeUtils.formatShortDateTimeLocalized(currTime, activity));
            } else {
                holder.timeLayout.setVisibility(View.GONE);
            }
        }
    }

    public final void layoutBubble(ViewHolder holder, SecretaryMessage secretaryMessage) {
        Paint paint = holder.messageText.getPaint();
        String msg = secretaryMessage.getMessage();
        BubbleMeasurer measurer = new BubbleMeasurer();
        measurer.measure(msg, paint);
        // Whatever width measure chose, the bubble width used here is maxWidth plus the adapter
        // padding: 720 + 20 = 740 on a 1080 px screen.
        measurer.bubbleWidth = measurer.maxWidth + padding;

        RelativeLayout.LayoutParams bubbleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Only a left margin is applied.
        bubbleParams.setMargins(margin, 0, 0, 0);
        holder.messageLayout.setLayoutParams(bubbleParams);
        holder.messageLayout.setBackgroundResource(R.drawable.chat_box_dialogue_receiver);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                (int) (measurer.bubbleWidth - margin), RelativeLayout.LayoutParams.WRAP_CONTENT);
        holder.messageText.setLayoutParams(textParams);
    }

    public final void bindText(ViewHolder holder, SecretaryMessage secretaryMessage) {
        String text = secretaryMessage.getMessage();
        holder.messageText.setText(text);
    }

    /**
     * Derives a bubble width and a height-like lineCount for one text from the screen size and the
     * text's paint.
     */
    public class BubbleMeasurer {

        public int minWidth;
        public int maxWidth;
        public int padding;
        public float textWidth;
        public float bubbleWidth;
        public int lineCount;

        public BubbleMeasurer() {
            // Integer division happens first: 1080 / 5 * 2 = 432 and 1080 / 3 * 2 = 720. Padding
            // is 1080 * 0.041666668, which is 45.
            minWidth = getScreenWidth() / 5 * 2;
            maxWidth = getScreenWidth() / 3 * 2;
            padding = (int) (getScreenWidth() * 0.041666668F);
            textWidth = 0;
            bubbleWidth = 0;
            lineCount = 0;
        }

        public void measure(String text, Paint paint) {
            // On a 1920 px tall screen, singleLine is 93 (from 93.6) and lineGap is 72.
            int singleLine = (int) (0.04875F * getScreenHeight());
            int lineGap = (int) (0.0375F * getScreenHeight());

            textWidth = paint.measureText(text);

            if (text.contains("\n")) {
                // Text with a line break always takes the full maxWidth, however short its lines
                // are.
                bubbleWidth = maxWidth;

                // The wrap width is the bubble width less 0.4167% of screen width, so 720 - 4 =
                // 716 on a 1080 px screen.
                int lines = ScreenScale.countLines(text, ScreenScale.scaleWidth(33.0F, getScreenWidth()), paint,
                        (int) (bubbleWidth - (int) (getScreenWidth() * 0.004166667F)));
                // lineCount is singleLine plus one gap per extra line, so three lines at 1920 px
                // height give 93 + 2 * 72 = 237.
                lineCount = singleLine + (lines - 1) * lineGap;
                return;
            }

            if (textWidth < minWidth) {
                // Short text gets minWidth plus padding, so 432 + 45 = 477 on a 1080 px screen.
                bubbleWidth = minWidth + padding;
                lineCount = singleLine;
                return;
            }

            if (textWidth <= maxWidth && textWidth >= minWidth) {
                // Mid-length text adds the padding but is capped. With widths 500 and 700 on a
                // 1080 px screen, 500 gives 545, while 700 + 45 exceeds 720 and gives 765.
                if (textWidth + padding > maxWidth) {
                    bubbleWidth = maxWidth + padding;
                } else {
                    bubbleWidth = textWidth + padding;
                }
                lineCount = singleLine;
                return;
            }

            // Text wider than maxWidth wraps at maxWidth, and its height is counted as in the
            // line-break case.
            bubbleWidth = maxWidth;
            int lines = ScreenScale.countLines(text, ScreenScale.scaleWidth(33.0F, getScreenWidth()), paint,
                    (int) (bubbleWidth - (int) (getScreenWidth() * 0.004166667F)));
            lineCount = singleLine + (lines - 1) * lineGap;
        }
    }

    private int getScreenWidth() {
        return screenWidth;
    }

    private int getScreenHeight() {
        return screenHeight;
    }

    public class ViewHolder {
        public RelativeLayout timeLayout, messageLayout;
        public TextView timeLine, messageText;
        public TextView buttonView;
    }

}
