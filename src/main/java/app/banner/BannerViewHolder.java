/*
 * Holds one banner slide whose item view is itself the image, so the constructor's cast requires
 * an ImageView.
 */
package app.banner;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Banner ViewHolder class
 */
public class BannerViewHolder extends RecyclerView.ViewHolder {
    public ImageView imageView;

    public BannerViewHolder(View itemView) {
        super(itemView);
        this.imageView = (ImageView) itemView;
    }
}
