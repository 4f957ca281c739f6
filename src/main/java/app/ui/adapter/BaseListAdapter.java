/*
 * Generic base for RecyclerView adapters that owns the item list and the click and select listener
 * slots, leaving row binding to subclasses. Each mutator here changes the list and then calls
 * notifyDataSetChanged, so the whole list is redrawn. Both constructors create the list empty.
 * setItems copies into that list rather than replacing it, so getItems keeps returning the same
 * live list the adapter renders.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public Activity activity;
    public List<T> items;

    public BaseListAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    public void clear() {
        this.items.clear();
        super.notifyDataSetChanged();
    }

    /**
     * A position past the end returns null instead of throwing; a negative position still reaches
     * List.get and throws.
     */
    public T getItemAt(int position) {
        if (position < this.items.size()) {
            return this.items.get(position);
        }

        return null;
    }

    public List<T> getItems() {
        return this.items;
    }

    public void removeAt(int position) {
        this.items.remove(position);
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (this.items == null) ? 0 : this.items.size();
    }

    /**
     * A null argument is ignored and keeps the current items; an empty list clears them.
     */
    public void setItems(List<T> items) {
        if (items == null) {
            return;
        }

        this.items.clear();
        this.items.addAll(items);
        super.notifyDataSetChanged();
    }

    public OnItemClickListener clickListener;
    public  OnItemSelectListener selectListener;

    public void setSelectListener(OnItemSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public interface OnItemSelectListener {
        void onItemSelect(int pos, Object selected);
    }

    public interface OnItemClickListener {
        void onItemClick(int pos, Object selected);
    }

    public void setClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }


    /**
     * Only one of context or activity is set, depending on which constructor ran; the other stays
     * null.
     */
    public BaseListAdapter(Activity activity) {
        this.activity = activity;
        this.items = new ArrayList<>();
    }
}
