/*
 * Minimal RecyclerView holder that keeps the row's root view in rootView for binders.
 */
package app.ui.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RowViewHolder extends RecyclerView.ViewHolder {
    public View rootView;

    public RowViewHolder(View itemView) {
        super(itemView);
        if (null != itemView) {
            this.rootView = itemView;
        }
    }
}
