/*
 * Shows string search results, each in a SearchItemView, together with the current search keyword.
 * onCreateViewHolder wraps a new SearchItemView in a RowViewHolder for every view type.
 * onBindViewHolder then passes the shared keyword and the string at that position to the view.
 */
package app.ui.pager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.BaseListAdapter;
import app.ui.adapter.RowViewHolder;

import ws.cysano.im.ui.main.widget.SearchItemView;

public class SearchResultAdapter extends BaseListAdapter<String> {

    public String keyword;

    public SearchResultAdapter(Context context) {
        super(context);
    }

    /**
     * The keyword is shared by every row, and nothing here triggers a rebind, so only rows bound
     * after this call see the new value.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder != null) {
            if (holder instanceof RowViewHolder) {
                RowViewHolder viewHolder = (RowViewHolder) holder;

                View view = viewHolder.rootView;
                // Only a SearchItemView root receives data; any other root view is left as it is.
                if (view instanceof SearchItemView) {
                    ((SearchItemView) view).setData(keyword, getItems().get(position));
                }

            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowViewHolder(new SearchItemView(context));
    }
}
