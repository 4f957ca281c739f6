/*
 * Feeds a list view with password entries. getView reuses a row view when one is passed in, keeps
 * its PasswordItemHolder in the view's tag, and has the holder fill the icon, the title and a
 * one-line account summary from the item at that position. setItems replaces the whole list and
 * tells the list to redraw. defaultTitle is the title shown for entries whose remark is blank.
 */
package app.ui.passwordlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import password.category.PasswordCategoryUtil;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;

public class PasswordItemAdapter extends BaseAdapter {
    public Context context;
    public LayoutInflater inflater;
    public ArrayList<PasswordItem> items;
    public String defaultTitle;

    public PasswordItemAdapter(Context context) {
        super();
        this.context = context;
        // Starts empty, so getCount returns 0 before setItems is called.
        this.items = new ArrayList<PasswordItem>();
        this.inflater = LayoutInflater.from(context);
    }

    public String getDefaultTitle() {
        return defaultTitle;
    }

    @Override
    public PasswordItem getItem(int position) {
        return items.get(position);
    }

    public void setDefaultTitle(String defaultTitle) {
        this.defaultTitle = defaultTitle;
    }

    /**
     * Keeps the caller's list object itself rather than a copy, so changes made later through that
     * reference appear on the next redraw.
     */
    public void setItems(ArrayList<PasswordItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PasswordItemHolder holder;
        // A new row is inflated only when the list has no view to recycle. The holder constructor
        // stores itself as the view's tag, and the else branch relies on that tag to get it back
        // without new findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_password_child_manager_item, null);
            holder = new PasswordItemHolder(convertView);
        } else {
            holder = (PasswordItemHolder) convertView.getTag();
        }
        holder.updateViews(getItem(position), position);
        return convertView;
    }

    public class PasswordItemHolder {
        public ImageView iconView;
        public TextView titleView;
        public TextView contentView;

        public PasswordItemHolder(View view) {
            iconView = (ImageView) view.findViewById(R.id.iv_icon);
            titleView = (TextView) view.findViewById(R.id.tv_title);
            contentView = (TextView) view.findViewById(R.id.tv_content);
            view.setTag(this);
        }

        public final void updateViews(PasswordItem item, int position) {
            iconView.setBackgroundResource(item.getIconResId(context));

            // A null, empty or whitespace-only remark falls back to defaultTitle, which stays null
            // until setDefaultTitle is called.
            if (item.remark == null || "".equals(item.remark.trim())) {
                titleView.setText(getDefaultTitle());
            } else {
                // A remark that is a key in the category title map is shown as its localized
                // string resource; any other remark is shown as typed.
                if (PasswordCategoryUtil.getCardTitleResources().get(item.remark) != null)
                    titleView.setText(context.getString(PasswordCategoryUtil.getCardTitleResources().get(item.remark)));
                else
                    titleView.setText(item.remark);
            }

            // lockLevel indexes the item's default icon array, so when it is not -1 it must be
            // below that array's length. Each entry is a label, which may be followed by
            // underscore-separated parts; the last part picks the display style.
            String[] array = item.getDefaultIconArray(context);
            int lockLevel = item.lockLevel;
            if (lockLevel > -1 && item.account != null) {
                String[] prefixArr = array[lockLevel].split("_");
                if (prefixArr.length > 1) {
                    // Style h masks the account. With entry "Card_h" and account "12345678",
                    // leftStr is "1234", each of its characters becomes '*', and the row reads
                    // "Card : ****5678". Accounts of four characters or fewer are shown in full.
                    if ("h".equalsIgnoreCase(prefixArr[prefixArr.length - 1])) {
                        if (item.account.length() <= 4) {
                            contentView.setText(prefixArr[0] + " : " + item.account);
                        } else {
                            // mask everything except the last four characters
                            StringBuilder sb = new StringBuilder();
                            String leftStr = item.account.substring(0, item.account.length() - 4);
                            sb.append(prefixArr[0]).append(" : ").append(leftStr.replaceAll(".", "*")).append(item.account.substring(item.account.length() - 4));
                            contentView.setText(sb.toString());
                        }
                    } else if ("w".equalsIgnoreCase(prefixArr[prefixArr.length - 1])) {
                        contentView.setText(item.account);
                    } else {
                        contentView.setText(prefixArr[0] + " : " + item.account);
                    }
                } else {
                    contentView.setText(prefixArr[0] + " : " + item.account);
                }
            } else {
                // With lockLevel -1 or a null account, the item's own title is used as the label.
                contentView.setText(item.title + " : " + item.account);
            }

            // Runs after the text is set in every branch. A blank title or account hides the
            // summary, but INVISIBLE rather than GONE keeps its space in the row layout.
            if (item.title == null || item.title.trim().length() == 0 || item.account == null || item.account.trim().length() == 0) {
                contentView.setVisibility(View.INVISIBLE);
            } else {
                contentView.setVisibility(View.VISIBLE);
            }
        }
    }
}
