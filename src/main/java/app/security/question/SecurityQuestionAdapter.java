/*
 * Lists the security questions from a string-array resource, one text row each, and draws the row
 * at selectedPosition in blue. Each row keeps its text's original colours in its holder, so a
 * recycled row can return to them. A divider line shows only on the first row.
 */
package app.security.question;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.burnerline.R;

public class SecurityQuestionAdapter extends BaseAdapter {
    public Context context;
    public String[] questions;
    /**
     * -1 means no question is selected.
     */
    public int selectedPosition = -1;

    public SecurityQuestionAdapter(int resourceId, Context context) {
        this.context = context;
        questions = context.getResources().getStringArray(resourceId);
    }

    /**
     * Does not redraw the list; the new colour appears the next time rows are bound.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        return null == questions ? 0 : questions.length;
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give an empty string rather than throwing.
        return (null != questions && -1 < position &&  questions.length > position) ? questions[position] : "";
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions give 0.
        return (null != questions && -1 < position &&  questions.length > position) ? position : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SecurityQuestionViewHolder holder;
        View view;

        if (convertView == null) {
            holder = new SecurityQuestionViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.security_question_item, null);
            holder.lineView = (ImageView) view.findViewById(R.id.line_1);
            holder.textView = (TextView) view.findViewById(R.id.text_view);
            // Captured once when the row is inflated, before any blue is applied, so later binds
            // can restore the default colours.
            holder.defaultTextColors = holder.textView.getTextColors();
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (SecurityQuestionViewHolder) view.getTag();
        }
        // first position
        if (position == 0) {
            holder.lineView.setVisibility(View.VISIBLE);
        } else {
            holder.lineView.setVisibility(View.GONE);
        }

        // Rows that are not selected are reset explicitly, since a recycled view may still be blue
        // from an earlier selection.
        if (-1 != selectedPosition && position == selectedPosition) {
            holder.textView.setTextColor(Color.BLUE);
        } else {
            holder.textView.setTextColor(holder.defaultTextColors);
        }

        holder.textView.setText(questions[position]);

        return view;
    }

    public class SecurityQuestionViewHolder {
        public ImageView lineView;
        public TextView textView;
        public ColorStateList defaultTextColors;
    }

}
