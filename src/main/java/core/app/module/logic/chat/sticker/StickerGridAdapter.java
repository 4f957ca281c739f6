package core.app.module.logic.chat.sticker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * One page of the sticker picker: a grid cell per sticker file name; getItem is the name that is
 * sent as the sticker message.
 */
public class StickerGridAdapter extends BaseAdapter {
    public List<String> stickers;
    public StickerImageLoader loader;
    public Context context;

    public StickerGridAdapter(List<String> stickers, StickerImageLoader loader, Context context) {
        this.stickers = stickers;
        this.loader = loader;
        this.context = context;
    }

    @Override
    public int getCount() {
        return stickers.size();
    }

    @Override
    public Object getItem(int position) {
        return stickers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            int size = (int) (48 * context.getResources().getDisplayMetrics().density);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        loader.display(stickers.get(position), imageView);
        return imageView;
    }
}
