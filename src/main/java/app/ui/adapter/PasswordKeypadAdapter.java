/*
 * Feeds a fixed twelve-key keypad grid, one image view per key, drawn from the resource array.
 * Each key view's tag is set to its label from a position-to-label map, for example position 9
 * gives "down", so a single shared click or long-click listener can tell keys apart. The listeners
 * are attached once, when a key view is first created, and recycled views keep them. The image
 * array and the label map must stay in the same order with twelve entries each, or a key would
 * show one image but report another label.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import ws.cysano.burnerline.R;

/**
 * Adapter for Keypad
 */
public class PasswordKeypadAdapter extends BaseAdapter {

    public Context context;
    // keys: 1-9, down, 0, delete
    public int[] imageResIds = { R.drawable.number_1, R.drawable.number_2, R.drawable.number_3, R.drawable.number_4,
            R.drawable.number_5, R.drawable.number_6, R.drawable.number_7, R.drawable.number_8, R.drawable.number_9,
            R.drawable.recover_dial_number_star_normal, R.drawable.number_0, R.drawable.number_well };

    /**
     * Either listener may be null; a null listener is simply not attached.
     */
    public View.OnClickListener clickListener = null;
    public View.OnLongClickListener longClickListener = null;
    public Map<Integer, String> keyLabels = null;

    /**
     * Constructor
     * 
     * @param context
     *            Context
     * @param clickListener
     *            OnClickListener
     * @param longClickListener
     *            OnLongClickListener
     */
    public PasswordKeypadAdapter(Context context, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        this.context = context;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        keyLabels = buildKeyLabels();
    }

    /**
     * Labels follow grid position, not digit value: positions 0 to 8 are "1" to "9", position 10
     * is "0", and position 11 is "delete".
     */
    public final Map<Integer, String> buildKeyLabels() {
        Map<Integer, String> labels = new HashMap<Integer, String>();
        labels.put(0, "1");
        labels.put(1, "2");
        labels.put(2, "3");
        labels.put(3, "4");
        labels.put(4, "5");
        labels.put(5, "6");
        labels.put(6, "7");
        labels.put(7, "8");
        labels.put(8, "9");
        labels.put(9, "down");
        labels.put(10, "0");
        labels.put(11, "delete");
        return labels;
    }

    @Override
    public int getCount() {
        // The count comes from the image array alone, so adding an image without a matching label
        // would leave that key with a null tag.
        return imageResIds.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the drawable resource ID as a boxed Integer rather than the key label.
        return imageResIds[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            // The inflater is fetched from the context each time a new key view is made; reused
            // views skip this.
            LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflator.inflate(R.layout.grid_item, null);
            holder.keyImage = (ImageView) view.findViewById(R.id.imageView_show);
            if (null != clickListener) {
                holder.keyImage.setOnClickListener(clickListener);
            }
            if (null != longClickListener) {
                holder.keyImage.setOnLongClickListener(longClickListener);
            }
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        if (keyLabels != null) {
            // Reset on every bind because a recycled view may have shown a different key.
            holder.keyImage.setTag(keyLabels.get(position));
        }
        // The key image is set as the background, not the image content.
        holder.keyImage.setBackgroundResource(imageResIds[position]);
        return view;
    }

    public static class ViewHolder {
        public ImageView keyImage;
    }
}
