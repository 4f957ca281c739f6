/*
 * Supplies the twelve keys of a dial pad grid, each drawn from imageResources by position. When
 * the adapter is built with listeners, every key gets those listeners and a string tag from
 * keyValues, so one shared listener can tell which key was pressed.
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

public class KeypadAdapter2 extends BaseAdapter {
    /**
     * The order matches keyValues positions 0 to 11, and getCount is this array's length.
     */
    public int[] imageResources = {
            R.drawable.number_1, R.drawable.number_2,
            R.drawable.number_3, R.drawable.number_4,
            R.drawable.number_5, R.drawable.number_6,
            R.drawable.number_7, R.drawable.number_8,
            R.drawable.number_9, R.drawable.switch_keyboard,
            R.drawable.number_0, R.drawable.number_well};

    public Context context;
    public View.OnClickListener clickListener = null;
    public View.OnLongClickListener longClickListener = null;
    /**
     * Stays null unless the three-argument constructor ran; without it, keys carry no tags.
     */
    public Map<Integer, String> keyValues = null;

    public KeypadAdapter2(Context context) {
        this.context = context;
    }

    public KeypadAdapter2(Context context, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        this.context = context;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        keyValues = buildKeyValues();
    }

    /**
     * Positions 0 to 8 map to digits 1 to 9, position 9 to down, 10 to 0 and 11 to delete.
     */
    public final Map<Integer, String> buildKeyValues() {
        Map<Integer, String> values = new HashMap<Integer, String>();
        values.put(0, "1");
        values.put(1, "2");
        values.put(2, "3");
        values.put(3, "4");
        values.put(4, "5");
        values.put(5, "6");
        values.put(6, "7");
        values.put(7, "8");
        values.put(8, "9");
        values.put(9, "down");
        values.put(10, "0");
        values.put(11, "delete");
        return values;
    }

    @Override
    public int getCount() {
        return imageResources.length;
    }

    @Override
    public Object getItem(int position) {
        return imageResources[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a new grid_item on every call instead of reusing convertView, then attaches
     * whichever listeners are set, the key's tag and its image.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.grid_item, null);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView_show);

        if (clickListener != null) {
            imageView.setOnClickListener(clickListener);
        }

        if (longClickListener != null) {
            imageView.setOnLongClickListener(longClickListener);
        }

        if (keyValues != null) {
            // The tag is the string listeners read to tell keys apart; position 10, for example,
            // is tagged 0.
            String value = keyValues.get(position);
            imageView.setTag(value);
        }
        imageView.setBackgroundResource(imageResources[position]);
        return convertView;
    }
}
