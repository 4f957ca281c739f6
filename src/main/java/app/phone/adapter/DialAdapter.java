/*
 * Supplies the keys of a telephone keypad to a view-holder adapter. buildKeys runs from the
 * constructor and creates one KeyItem per requested key, plus one shared square key size. Each
 * KeyHolder sizes its background to that square and shows the key's number above its letters. Each
 * position maps to a fixed label, so the numKeys passed in decides how much of the pad appears.
 */
package app.phone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.dialog.BaseViewHolderAdapter;
import app.util.display.DisplayUtil;

import java.util.ArrayList;

import ws.cysano.burnerline.R;

public class DialAdapter extends BaseViewHolderAdapter<DialAdapter.KeyItem> {

    /**
     * Replaced by a new list each time buildKeys runs; getCount and getItem read it by position.
     */
    public ArrayList<KeyItem> items;
    /**
     * Side length in pixels of every key square, set by buildKeys before any holder exists.
     */
    public int keyWidth = 0;

    public DialAdapter(Context context, int numKeys) {
        super(context, R.layout.view_private_dial_item);
        buildKeys(context, numKeys);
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
        items = new ArrayList<>();
        // This is a third of the screen width left after 111 dp. For example, if getScreenWidth
        // returns 1080 and dpToPx(111f) returns 333, each key is (1080 - 333) / 3 = 249 px, and
        // integer division drops any remainder.
        keyWidth = (DisplayUtil.getScreenWidth(context) - DisplayUtil.dpToPx(111f)) / 3;
        for (int i = 0; i < keyCount; i++) {
            KeyItem key = new KeyItem();
            // Each key defaults to the label i + 1 with no letters, so index 0 shows "1", and the
            // switch then overrides later positions.
            key.number = String.valueOf(i + 1);
            key.letters = "";
            // Indices 1 to 8 add the letter groups for digits 2 to 9. Index 9 becomes "*", 10
            // becomes "0" with "+", 11 becomes "#", and 12 to 14 get an empty label. Every case
            // breaks, so their order does not matter. Any index above 14 keeps its default, e.g.
            // index 15 shows "16".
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
                    key.number = "";
                    break;
                case 13:
                    key.number = "";
                    break;
                case 14:
                    key.number = "";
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

        public TextView topView;
        public TextView bottomView;
        public View keyLayout;

        public KeyHolder(View v) {
            super(v);

            topView = (TextView) v.findViewById(R.id.top_view);
            bottomView = (TextView) v.findViewById(R.id.bottom_view);
            keyLayout = v.findViewById(R.id.ll_bg);
            // Forces the key background into a keyWidth square. keyWidth is already set, because
            // buildKeys runs inside the adapter constructor before any holder can be created.
            keyLayout.getLayoutParams().width = keyWidth;
            keyLayout.getLayoutParams().height = keyWidth;
        }

        @Override
        public void bindView(int position, View row, ViewGroup parent) {
            KeyItem item = getItem(position);
            topView.setText(item.number);
            bottomView.setText(item.letters);
        }
    }

}
