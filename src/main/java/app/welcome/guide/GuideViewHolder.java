/*
 * Holds the image, title and description views of one guide page. It sizes the image from the
 * screen once, when the holder is created, so the banner adapter only has to set the content.
 */
package app.welcome.guide;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.display.DisplayUtil;

import ws.cysano.burnerline.R;

public class GuideViewHolder extends RecyclerView.ViewHolder {
    public ImageView imageView;
    public TextView titleView;
    public TextView descView;


    public GuideViewHolder(View itemView, Context context) {
        super(itemView);

        imageView = itemView.findViewById(R.id.item_pic_view);

        // 图片宽度取屏幕宽度的固定比例，高度按宽度等比设置
        int width = (int) (DisplayUtil.getScreenWidth(context) * 0.8533);
        // For a 1080px-wide screen, width is 921 and height is 869, keeping a fixed aspect. If the
        // width is not positive, only the height is set: a 2400px-tall screen gives 892, and the
        // width stays as the layout defines it.
        if (width > 0) {
            imageView.getLayoutParams().height = (int) (width * 0.94375);
            imageView.getLayoutParams().width = width;
        } else {
            // 没有宽度时按屏幕高度的比例设置高度
            imageView.getLayoutParams().height = (int) (DisplayUtil.getScreenHeight(context) * 0.372);
        }

        titleView = itemView.findViewById(R.id.title_view);
        descView = itemView.findViewById(R.id.desc_view);

    }


}
