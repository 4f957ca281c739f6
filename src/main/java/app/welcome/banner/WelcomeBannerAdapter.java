/*
 * Feeds GuideItem entries into a banner carousel. onCreateHolder inflates the welcome item layout
 * into a GuideViewHolder, which sizes its image from the screen. onBindView copies each item's
 * image resource, title and description into that holder's views.
 */
package app.welcome.banner;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.youth.banner.adapter.BannerAdapter;

import app.welcome.guide.GuideViewHolder;
import app.welcome.guide.GuideItem;

import java.util.List;

import ws.cysano.burnerline.R;

public class WelcomeBannerAdapter extends BannerAdapter<GuideItem, GuideViewHolder> {


    public WelcomeBannerAdapter(List<GuideItem> guideItemList) {
        super(guideItemList);
    }

    @Override
    public void onBindView(GuideViewHolder holder, GuideItem data, int position, int size) {
        // imageResId is an Integer that is unboxed here, so every item needs a non-null resource
        // id.
        holder.imageView.setImageResource(data.imageResId);
        holder.titleView.setText(data.title);
        holder.descView.setText(data.description);

    }

    @Override
    public GuideViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching gives the view layout params, which
        // GuideViewHolder resizes in its constructor.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_welcome_ad_item_view, parent, false);
        return new GuideViewHolder(view, parent.getContext());
    }


}
