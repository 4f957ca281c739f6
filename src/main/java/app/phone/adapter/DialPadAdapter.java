/*
 * Models the in-call dial pad. buildKeys runs from the constructor; it sets a square key size from
 * the screen width and fills one KeyItem per key. KeyHolder squares each key and shows its number
 * over its letters. getKeyOffset exposes a pixel offset derived from the same key size.
 */
package app.phone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.dialog.BaseViewHolderAdapter;
import app.util.display.DisplayUtil;

import java.util.ArrayList;

import ws.cysano.burnerline.R;

public class DialPadAdapter extends BaseViewHolderAdapter<DialPadAdapter.KeyItem> {
    public ArrayList<KeyItem> items;
    /**
     * Pixel side of each square key; it stays zero until buildKeys runs, and getKeyOffset reads
     * it.
     */
    public int keyWidth = 0;

    public DialPadAdapter(Context context, int numKeys) {
        super(context, R.layout.view_private_call_dial_item);
        buildKeys(context, numKeys);
    }

    /*************************************************
     * Public methods
     *************************************************/

    public int getKeyOffset() {
        // Half the key width, minus 16 dp, plus 30 dp, all in pixels. For example, with keyWidth
        // 250 and dpToPx returning 48 for 16 and 90 for 30, the offset is 125 - 48 + 90 = 167.
        // keyWidth / 2 rounds down for odd widths.
        return (keyWidth / 2) - (DisplayUtil.dpToPx(16f)) + (DisplayUtil.dpToPx(30f));
    }

    /*************************************************
     * Public methods
     *************************************************/

    @Override
    public ViewHolder createHolder(View row) {
        return new KeyHolder(row);

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public KeyItem getItem(int position) {
        return items.get(position);
    }


    /*************************************************
     * Private methods
     *************************************************/

    public final void buildKeys(final Context context, int keyCount) {
        // A third of the screen width left after 110 dp; for example, a 1080 px screen with 330 px
        // for 110 dp gives (1080 - 330) / 3 = 250.
        keyWidth = (DisplayUtil.getScreenWidth(context) - DisplayUtil.dpToPx(110f)) / 3;
        items = new ArrayList<>();
        for (int i = 0; i < keyCount; i++) {
            KeyItem key = new KeyItem();
            key.number = String.valueOf(i + 1);
            // Keys without letters get a single space rather than an empty string.
            key.letters = " ";
            // Indices 1 to 8 carry the letter groups for digits 2 to 9, 9 is "*", 10 is "0" with
            // "+", and 11 is "#". Index 12 takes the localized back string, and 13 and 14 get a
            // null number, which TextView.setText shows as empty text. Indices past 14 keep their
            // default i + 1 label.
            switch (i) {
                case 1:
                    key.letters = "ABC";
                    break;
                case 2:
                    key.letters = "DEF";
                    break;
                case 3:
                    key.letters = "GHI";
                    break;
                case 4:
                    key.letters = "JKL";
                    break;
                case 5:
                    key.letters = "MNO";
                    break;
                case 6:
                    key.letters = "PQRS";
                    break;
                case 7:
                    key.letters = "TUV";
                    break;
                case 8:
                    key.letters = "WXYZ";
                    break;
                case 10:
                    key.number = "0";
                    key.letters = "+";
                    break;
                case 9:
                    key.number = "*";
                    break;
                case 11:
                    key.number = "#";
                    break;
                case 12:
                    key.number = context.getString(R.string.back);
                    break;
                case 13:
                    key.number = null;
                    break;
                case 14:
                    key.number = null;
                    break;
                default:
                    break;
            }
            items.add(key);
        }
    }


    /*************************************************
     * Inner
     *************************************************/

    public final class KeyItem {
        public String number;
        public String letters;
    }

    public class KeyHolder extends ViewHolder {

        public TextView numberView;
        public TextView lettersView;
        public LinearLayout keyLayout;

        public KeyHolder(View v) {
            super(v);

            numberView = (TextView) v.findViewById(R.id.tv_number);
            lettersView = (TextView) v.findViewById(R.id.tv_pinyin);
            keyLayout = (LinearLayout) v.findViewById(R.id.ll_bg);
            // keyWidth is already final here because buildKeys runs in the constructor, before the
            // adapter can create any holder.
            keyLayout.getLayoutParams().width = keyWidth;
            keyLayout.getLayoutParams().height = keyWidth;
        }

        @Override
        public void bindView(int position, View row, ViewGroup parent) {
            KeyItem item = getItem(position);
            // number is null at positions 13 and 14, so those keys show no number.
            numberView.setText(item.number);
            lettersView.setText(item.letters);
        }
    }

}
