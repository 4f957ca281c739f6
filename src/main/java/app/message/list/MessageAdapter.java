/*
 * Adapts chat group message items into rows of a RecyclerView. Each row is a MessagesCommItemView
 * inside an ItemViewHolder, and at bind time the adapter hands it the item, the holder, a shared
 * contact name loader, the highlight map and the current keyword. Select mode and the search popup
 * are fixed into a row view only when it is created, so setSelectMode and setSearchPopup must be
 * called before rows are built. Highlights and keyword are read again at every bind.
 */
package app.message.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.chatgroup.ChatGroupMessageItem;
import app.ui.adapter.BaseListAdapter;
import app.search.popup.SearchPopupWindow;
import app.util.ContactNameLoader;

import java.util.HashMap;

import ws.cysano.im.ui.messages.widget.MessagesCommItemView;

public class MessageAdapter extends BaseListAdapter<ChatGroupMessageItem> {
    public String keyword;
    public ContactNameLoader messageHelper;

    public SearchPopupWindow searchPopup;

    public HashMap<Integer, Integer> highlights;

    public boolean selectMode;

    public MessageAdapter(Context context) {
        super(context);
        // One loader is shared by all rows; release shuts it down.
        messageHelper = new ContactNameLoader(context);
    }

    public void setHighlights(HashMap<Integer, Integer> h) {
        this.highlights = h;
    }

    /**
     * Call this when the list is done, since nothing else in this adapter stops the loader made in
     * the constructor.
     */
    public void release() {
        if (null != messageHelper) {
            messageHelper.shutdown();
        }
    }

    public void setSelectMode(boolean isSelectMode) {
        selectMode = isSelectMode;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setSearchPopup(SearchPopupWindow searchPopup) {
        this.searchPopup = searchPopup;
    }

    @Override
    public void onBindViewHolder (final RecyclerView.ViewHolder holder, final int position) {
        // Holders of any other type are skipped, and so are rows whose view is not a
        // MessagesCommItemView.
        if (holder == null || !(holder instanceof ItemViewHolder)) return;

        ItemViewHolder vh = (ItemViewHolder)holder;
        if (vh.commView instanceof MessagesCommItemView) {
            ((MessagesCommItemView) vh.commView).bind(getItems().get(position), vh, messageHelper, highlights, keyword);
        } else {
            return;
        }

        ((MessagesCommItemView) vh.commView).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Forwards a long press to the base adapter's clickListener, if one is set, with
                // the position from this bind. Returning true marks the long click as consumed.
                if (clickListener != null) {
                    clickListener.onItemClick(position, getItems().get(position));
                }
                return true;
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Highlights, select mode and popup are taken as they are now; later setter calls reach
        // only rows created afterwards, apart from highlights, which bind passes again.
        return new ItemViewHolder(new MessagesCommItemView(context).setUnreadCounts(highlights)
                .setSelectMode(selectMode, searchPopup));
    }
}
