/*
 * Feeds a banner carousel from a list of BannerItem entries. Each slide is an ImageView made in
 * code to fill its parent and wrapped in a BannerViewHolder, then bound by loading the item's
 * drawable resource.
 */
package app.banner;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.youth.banner.adapter.BannerAdapter;

import java.util.List;

/**
 * Banner Image Adapter
 */
public class BannerImageAdapter extends BannerAdapter<BannerItem, BannerViewHolder> {

    public BannerImageAdapter(List<BannerItem> datas) {
        super(datas);
    }

    @Override
    public BannerViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        // No layout file is inflated; the holder depends on this bare ImageView being the whole
        // item view.
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return new BannerViewHolder(imageView);
    }

    @Override
    public void onBindView(BannerViewHolder holder, BannerItem data, int position, int size) {
        holder.imageView.setImageResource(data.imageResId);
    }
}
