/*
 * Row holder for the message list; it keeps the row view for the adapter's type check and gives
 * each row its own fresh name holder.
 */
package app.message.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ContactNameLoader;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public ContactNameLoader.NameViewHolder commInfo;
    public  View commView;

    public ItemViewHolder(View itemView) {
        super(itemView);
        if (itemView != null) {
            commView = itemView;
            commInfo = new ContactNameLoader.NameViewHolder();
        }
    }
}
