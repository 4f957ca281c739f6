/*
 * Lists a contact's phone numbers, each row showing a localized label for the number's type and
 * the number itself. getView gets the label from getTipText, which maps the platform's
 * ContactsContract phone type codes to string resources. Rows reuse their views through a holder
 * kept in the view's tag.
 */
package app.ui.adapter;

import android.content.Context;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.contacts.PhoneNumber2;
import ws.cysano.burnerline.R;

public class InviteAdapter extends BaseAdapter {
    public List<PhoneNumber2> items;
    public Context context;
    public LayoutInflater mInflater;

    /**
     * Covers twelve of the platform type codes. Any other code, such as TYPE_CUSTOM, leaves
     * typeName null, and a TextView given null shows empty text. Example: TYPE_WORK (3) returns
     * the number_tip_workphone string.
     */
    public final String getTipText(int type) {
        String typeName = null;
        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME://5
                typeName = context.getResources().getString(R.string.number_tip_familyfax);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK://4
                typeName = context.getResources().getString(R.string.number_tip_workfax);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME://1
                typeName = context.getResources().getString(R.string.number_tip_familyphone);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE://2
                typeName = context.getResources().getString(R.string.number_tip_mobile);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER://7
                typeName = context.getResources().getString(R.string.number_tip_otherphone);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK://3
                typeName = context.getResources().getString(R.string.number_tip_workphone);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER://6
                typeName = context.getResources().getString(R.string.number_tip_pager);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK://8
                typeName = context.getResources().getString(R.string.number_tip_callback);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CAR://9
                typeName = context.getResources().getString(R.string.number_tip_carphone);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN://10
                typeName = context.getResources().getString(R.string.number_tip_companymain);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO://14
                typeName = context.getResources().getString(R.string.number_tip_radio);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT://19
                typeName = context.getResources().getString(R.string.number_tip_assistant);
                break;
        }
        return typeName;
    }

    /**
     * The list is kept by reference, and the adapter itself never calls notifyDataSetChanged.
     */
    public InviteAdapter(List<PhoneNumber2> items, Context context) {
        this.items = items;
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return this.items == null ? 0 : this.items.size();
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Null comes back only when there is no list; an out-of-range position throws from
        // List.get.
        return this.items != null ? this.items.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InviteHolder holder = null;
        // Views are inflated only when none is offered for reuse; both text views are rebound on
        // every call.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.invite_kexin_item, null);
            holder = new InviteHolder();
            holder.tipView = (TextView) convertView.findViewById(R.id.invite_kexin_item_tip_textview);
            holder.valueView = (TextView) convertView.findViewById(R.id.invite_kexin_item_value_textview);
            convertView.setTag(holder);
        } else {
            holder = (InviteHolder) convertView.getTag();
        }
        // Reads typeCode and number from the record at this position; a type outside getTipText's
        // cases gives an empty label.
        holder.tipView.setText(getTipText(items.get(position).typeCode));
        holder.valueView.setText(items.get(position).number);
        return convertView;
    }

    public class InviteHolder {
        public TextView tipView;
        public TextView valueView;
    }
}
