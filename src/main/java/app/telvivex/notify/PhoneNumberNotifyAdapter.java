/*
 * Shows a list of phone numbers, each row with a name, the formatted number and a status icon.
 * setPhoneBeans copies the given list into the adapter's own list and redraws. getItem and
 * getCount read that list. Each PhoneNumberHolder finds its views once, then on every bind looks
 * up its row through the outer adapter's getItem.
 */
package app.telvivex.notify;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.ui.dialog.BaseViewHolderAdapter;
import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.PhoneBean;

public class PhoneNumberNotifyAdapter extends BaseViewHolderAdapter {
    /**
     * The adapter keeps this one list for its whole life; setPhoneBeans empties and refills it
     * instead of replacing the reference.
     */
    public List<PhoneBean> phoneBeans;
    public Context context;

    public PhoneNumberNotifyAdapter(Context context) {
        super(context, R.layout.view_private_phone_number_notify_set);
        this.context = context;
        phoneBeans = new ArrayList<>();
    }

    @Override
    public ViewHolder createHolder(View itemView) {
        return new PhoneNumberHolder(itemView);
    }

    @Override
    public PhoneBean getItem(int position) {
        return phoneBeans.get(position);
    }

    /**
     * Copies the caller's elements, so later changes to the caller's list are not shown until this
     * is called again; a null argument throws at addAll.
     */
    public void setPhoneBeans(List<PhoneBean> phoneBeans) {
        this.phoneBeans.clear();
        this.phoneBeans.addAll(phoneBeans);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return phoneBeans.size();
    }

    public class PhoneNumberHolder extends ViewHolder {
        public TextView nameView;
        public TextView phoneView;
        public ImageView typeView;

        /**
         * The three views are looked up once per holder, so each later bind reuses them.
         */
        public PhoneNumberHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            phoneView = (TextView) itemView.findViewById(R.id.tv_phone);
            typeView = (ImageView) itemView.findViewById(R.id.iv_type);
        }

        @Override
        public void bindView(int position, View itemView, ViewGroup parent) {
            // Reads through the enclosing adapter, so position must stay below getCount or get
            // throws.
            PhoneBean item = PhoneNumberNotifyAdapter.this.getItem(position);
            nameView.setText(item.displayName);
            phoneView.setText(item.getFormattedPhoneNumber());

            // Reset on every bind so a reused holder does not keep the text colour, compound
            // drawables or icon from an earlier row.
            nameView.setTextColor(Color.BLACK);
            phoneView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            typeView.setImageDrawable(null);

            // An icon is set only when sourceType is 0 or 4. A suspended number takes the pause icon
            // even if it has also expired, and an expireTime of 0 or below counts as expired.
            if (item.sourceType == 0 || item.sourceType == 4) {
                if (item.suspendFlag) {
                    if (item.primaryFlag) {
                        typeView.setImageResource(R.drawable.icon_main_suspend);
                    } else {
                        typeView.setImageResource(R.drawable.icon_pause_small);
                    }
                } else {
                    // A sourceType of 4 counts as expired whatever its expireTime. For example,
                    // sourceType 0, not suspended, expireTime 5 and primaryFlag true falls through
                    // to icon_main.
                    if (item.sourceType == 4 || item.expireTime <= 0) {
                        if (item.primaryFlag) {
                            typeView.setImageResource(R.drawable.icon_main_expired);
                        } else {
                            typeView.setImageResource(R.drawable.icon_not_valid);
                        }
                    } else {
                        if (item.primaryFlag) {
                            typeView.setImageResource(R.drawable.icon_main);
                        } else {
                            typeView.setImageResource(R.drawable.icon_list_num);
                        }
                    }
                }
            }
        }
    }
}
