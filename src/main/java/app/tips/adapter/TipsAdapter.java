/*
 * Builds the rows of a collapsible help-tips list from TipItem nodes. getView reuses each row's
 * ViewHolder, sets the icon indent, and fills the text through TipFormatter. It then picks which
 * views show from whether the node is a header, is expanded, or is a link. The current filter text
 * and highlight settings go into every formatted tip, so changes appear the next time rows are
 * drawn. Rows are read from items only, while originalItems is stored and handed back.
 */
package app.tips.adapter;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.help.tips.TipFormatter;
import app.help.tips.TipItem;

import java.util.ArrayList;

import ws.cysano.burnerline.R;

public class TipsAdapter extends BaseAdapter {
    public ArrayList<TipItem> items;
    public ArrayList<TipItem> originalItems;
    /**
     * Left margin per step of node id, used by the margin computation in getView.
     */
    public int indentPerLevel;
    /**
     * Starts empty and is passed to buildTip for every formatted row.
     */
    public String filterText = "";
    public Context context;
    public boolean searchHighlight;
    public String highlightText;

    /**
     * Without highlight arguments, search highlighting starts off with an empty highlight text.
     */
    public TipsAdapter(ArrayList<TipItem> items,
            ArrayList<TipItem> originalItems, Context context) {
        this.items = items;
        this.originalItems = originalItems;
        indentPerLevel = 20;
        this.context = context;
        this.searchHighlight = false;
        this.highlightText = "";
    }

    public Context getContext() {
        return context;
    }

    public ArrayList<TipItem> getItems() {
        return items;
    }

    public ArrayList<TipItem> getOriginalItems() {
        return originalItems;
    }

    public String getFilterText() {
        return filterText;
    }

    /**
     * Only stores the text; rows pick it up on their next getView, so the caller must trigger a
     * redraw such as notifyDataSetChanged.
     */
    public void setFilterText(String filterText) {
        this.filterText = filterText;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the items list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        ViewHolder viewHolder;
        // A row is inflated once and then recycled with its holder cached in the tag. Because a
        // reused row keeps its old state, each step below sets text and visibility again.
        if (rowView == null) {
            // get a new view and set the "open/cloed" image and "text"
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.treeview_item, null);
            viewHolder.openCloseImg = (ImageView) rowView.findViewById(R.id.open_close_img);
            viewHolder.titleView = (TextView) rowView.findViewById(R.id.title);
            viewHolder.contentView = (TextView) rowView.findViewById(R.id.content);
            viewHolder.contentExView = (TextView) rowView.findViewById(R.id.content_ex);
            viewHolder.arrowImg = (ImageView) rowView.findViewById(R.id.arrow_img);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        TipItem nodeItem = items.get(position);
        int nodeId = nodeItem.getId();

        // hook the check and text views
        viewHolder.titleView.setText(nodeItem.getTitle());

        TipFormatter tipFormatter = TipFormatter.getInstance(context);
        // Set before any buildTip call in this row, so the tips use this adapter's highlight text
        // and flag.
        tipFormatter.setSource(highlightText, searchHighlight);
        // && binds tighter than ||, so this branch takes top-level non-header nodes and every link
        // node.
        if (nodeItem.getParentId() == -1 && !nodeItem.isHeader()
                || nodeItem.isLink()) {
            // Stuff that has no parent, no image and heads link is always at
            // left!!!
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The indent grows with the node's id rather than its depth: id 0 gives a left margin
            // of 20, and id 2 gives 20 * 3 = 60. The top and bottom margins copy the image's own
            // padding.
            lp.setMargins(indentPerLevel * (nodeId + 1), viewHolder.openCloseImg
                    .getPaddingTop(), 0, viewHolder.openCloseImg.getPaddingBottom());
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            viewHolder.openCloseImg.setLayoutParams(lp);
            viewHolder.openCloseImg.setVisibility(View.GONE);

        } else {
            // Stuff that has a parent, it can open/close (i.e. has an image) 
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Same indent as above, plus a right margin of 10 beside the icon.
            lp.setMargins(indentPerLevel * (nodeId + 1), viewHolder.openCloseImg
                    .getPaddingTop(), 10, viewHolder.openCloseImg.getPaddingBottom());
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            viewHolder.openCloseImg.setLayoutParams(lp);
            viewHolder.openCloseImg.setVisibility(View.VISIBLE);
        }

        if (nodeItem.isLink()) {
            viewHolder.arrowImg.setVisibility(View.VISIBLE);
        } else {
            viewHolder.arrowImg.setVisibility(View.GONE);
        }

        // Fills both text views from two string resources, passing 25 and 26 to buildTip as the
        // tip types.
        if (nodeItem.getLinkType() == 30) {// block calls
            viewHolder.contentExView.setVisibility(View.VISIBLE);
            String content_a = context.getString(R.string.phone_number_tips_tricks_block_contacts_black);
            viewHolder.contentView.setText(tipFormatter.buildTip(25, content_a, filterText));
            String content_b = context.getString(R.string.phone_number_tips_tricks_block_contacts_white);
            viewHolder.contentExView.setText(tipFormatter.buildTip(26, content_b, filterText));

            // LinkMovementMethod lets clickable spans in the formatted text respond to taps.
            viewHolder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
            viewHolder.contentExView.setMovementMethod(LinkMovementMethod.getInstance());
        } else if (nodeItem.getLinkType() == 21) {
            viewHolder.contentExView.setVisibility(View.VISIBLE);
            String content_a = context.getString(R.string.Key_5077_tips_email_alarm_content_1);
            viewHolder.contentView.setText(tipFormatter.buildTip(9, content_a, filterText));
            String content_b = context.getString(R.string.Key_5078_tips_email_alarm_content_2);
            viewHolder.contentExView.setText(tipFormatter.buildTip(10, content_b, filterText));

            viewHolder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
            viewHolder.contentExView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // Other types use one text view formatted with the node's own link type and title. The
            // second view is hidden so a recycled row drops text left from a two-part tip.
            viewHolder.contentExView.setVisibility(View.GONE);
            CharSequence title = tipFormatter.buildTip(nodeItem.getLinkType(), nodeItem.getTitle(), filterText);
            viewHolder.contentView.setText(title);
            viewHolder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // icon and visibility according to the type of node
        if (nodeItem.isHeader() && !nodeItem.isExpanded()) {// close
            viewHolder.openCloseImg.setImageResource(R.drawable.tips_tricks_close_icon);
            viewHolder.openCloseImg.setVisibility(View.VISIBLE);
            viewHolder.contentView.setVisibility(View.GONE);
            viewHolder.titleView.setVisibility(View.VISIBLE);
        } else if (nodeItem.isHeader() && nodeItem.isExpanded()) {// open
            viewHolder.openCloseImg.setImageResource(R.drawable.tips_tricks_open_icon);
            viewHolder.openCloseImg.setVisibility(View.VISIBLE);
            viewHolder.contentView.setVisibility(View.GONE);
            viewHolder.titleView.setVisibility(View.VISIBLE);
        } else if (!nodeItem.isHeader()) {// children
            viewHolder.openCloseImg.setImageResource(R.drawable.close);
            viewHolder.openCloseImg.setVisibility(View.INVISIBLE);

            // Link children show their title beside the arrow, while plain children show the
            // formatted content in place of the title.
            if (nodeItem.isLink()) {
                viewHolder.contentView.setVisibility(View.GONE);
                viewHolder.titleView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.titleView.setVisibility(View.GONE);
                viewHolder.contentView.setVisibility(View.VISIBLE);
            }
        }
        return rowView;
    }

    public static class ViewHolder {
        public ImageView openCloseImg;
        public TextView titleView;
        public TextView contentView;
        public TextView contentExView;
        public ImageView arrowImg;
    }

    /**
     * Same setup as the first constructor, but the caller supplies the search highlight flag and
     * text.
     */
    public TipsAdapter(ArrayList<TipItem> items,
            ArrayList<TipItem> originalItems, Context context,
            boolean searchHighlight, String highlightText) {
        this.items = items;
        this.originalItems = originalItems;
        indentPerLevel = 20;
        this.context = context;
        this.searchHighlight = searchHighlight;
        this.highlightText = highlightText;
    }
}
