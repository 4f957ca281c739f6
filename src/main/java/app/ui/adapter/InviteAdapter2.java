/*
 * Lists phone numbers for an invite screen; each row shows a label for the number's type code and
 * the number itself. getView reuses rows through InviteViewHolder and asks getTipText for the
 * localized label.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.contacts.PhoneNumber2;

import java.util.List;

import ws.cysano.burnerline.R;

public class InviteAdapter2 extends BaseAdapter {
    public List<PhoneNumber2> items;
    public LayoutInflater inflater;
    public Context context;

    public InviteAdapter2(List<PhoneNumber2> items, Context context) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Maps type codes 1 to 10, 14 and 19 to their string resources; for example, code 2 gives
     * number_tip_mobile. Any other code returns null, which setText shows as empty text.
     */
    public final String getTipText(int typeCode) {
        String result = null;

        switch (typeCode) {
            case 1:
                result = this.context.getResources().
                        getString(R.string.number_tip_familyphone);
                break;

            case 2:
                result = this.context.getResources().
                        getString(R.string.number_tip_mobile);
                break;

            case 3:
                result = this.context.getResources().
                        getString(R.string.number_tip_workphone);
                break;

            case 4:
                result = this.context.getResources().
                        getString(R.string.number_tip_workfax);
                break;

            case 5:
                result = this.context.getResources().
                        getString(R.string.number_tip_familyfax);
                break;

            case 6:
                result = this.context.getResources().
                        getString(R.string.number_tip_pager);
                break;

            case 7:
                result = this.context.getResources().
                        getString(R.string.number_tip_otherphone);
                break;

            case 8:
                result = this.context.getResources().
                        getString(R.string.number_tip_callback);
                break;

            case 9:
                result = this.context.getResources().
                        getString(R.string.number_tip_carphone);
                break;

            case 10:
                result = this.context.getResources().
                        getString(R.string.number_tip_companymain);
                break;

            case 14:
                result = this.context.getResources().
                        getString(R.string.number_tip_radio);
                break;

            case 19:
                result = this.context.getResources().
                        getString(R.string.number_tip_assistant);
                break;

            default:
                break;
        }

        return result;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of failing when items is null.
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InviteViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.invite_kexin_item, null);
            holder = new InviteViewHolder();
            holder.tipText = (TextView) convertView
                    .findViewById(R.id.invite_kexin_item_tip_textview);
            holder.valueText = (TextView) convertView
                    .findViewById(R.id.invite_kexin_item_value_textview);
            convertView.setTag(holder);
        } else {
            holder = (InviteViewHolder) convertView.getTag();
        }

        // items is non-null here, because getCount reports no rows for a null list.
        holder.tipText.setText(getTipText(items.get(position).typeCode));
        holder.valueText.setText(items.get(position).number);

        return convertView;
    }

    public class InviteViewHolder {
        public TextView tipText;
        public TextView valueText;
    }
}
