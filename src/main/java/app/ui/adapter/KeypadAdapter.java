/*
 * Supplies the twelve cells of a dial keypad grid. Each position gets a button whose background
 * comes from buttonImages and whose tag comes from labels at the same index. The click and
 * long-click listeners passed to the constructor are shared by all buttons and tell keys apart by
 * reading the tag.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

import ws.cysano.burnerline.R;

public class KeypadAdapter extends BaseAdapter {
    /**
     * Order matters: index i here and key i in labels describe the same button, and getCount is
     * this array's length.
     */
    public int[] buttonImages = {R.drawable.number_1, R.drawable.number_2,
            R.drawable.number_3, R.drawable.number_4, R.drawable.number_5,
            R.drawable.number_6, R.drawable.number_7, R.drawable.number_8,
            R.drawable.number_9, R.drawable.switch_keyboard,
            R.drawable.number_0, R.drawable.number_well};

    public Context context;

    public View.OnClickListener clickListener = null;
    public View.OnLongClickListener longClickListener = null;

    public Map<Integer, String> labels = null;

    public KeypadAdapter(Context context, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        this.context = context;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        labels = createLabels();
    }

    /**
     * Keys 0 to 11 match grid positions, with "switch" at 9, "0" at 10 and "delete" at 11.
     * Example: position 10 gets the tag "0" and the background number_0.
     */
    public final Map<Integer, String> createLabels() {
        Map<Integer, String> labels = new HashMap<>();

        labels.put(0, "1");
        labels.put(1, "2");
        labels.put(2, "3");
        labels.put(3, "4");
        labels.put(4, "5");
        labels.put(5, "6");
        labels.put(6, "7");
        labels.put(7, "8");
        labels.put(8, "9");
        labels.put(9, "switch");
        labels.put(10, "0");
        labels.put(11, "delete");

        return labels;
    }

    @Override
    public int getCount() {
        return this.buttonImages.length;
    }

    @Override
    public Object getItem(int position) {
        return this.buttonImages[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ButtonHolder holder = null;
        if (convertView == null) {
            holder = new ButtonHolder();

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.call_grid_item, null);

            holder.button = (Button) convertView
                    .findViewById(R.id.imageView_show);

            // Listeners are attached once, when the cell is created; a null listener is skipped
            // and the button gets none.
            if (clickListener != null) {
                holder.button.setOnClickListener(clickListener);
            }
            if (longClickListener != null) {
                holder.button.setOnLongClickListener(longClickListener);
            }

            convertView.setTag(holder);
        } else {
            holder = (ButtonHolder) convertView.getTag();
        }

        // Tag and background are set on every call because a reused button may come from a
        // different position.
        if (null != labels) {
            holder.button.setTag(labels.get(position));
        }
        holder.button.setBackgroundResource(buttonImages[position]);

        return convertView;
    }

    public class ButtonHolder {
        public Button button;
    }
}
