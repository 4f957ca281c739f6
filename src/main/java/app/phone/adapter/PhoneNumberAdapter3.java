/*
 * Shows the user's phone numbers, one row per PhoneBean held in phones. Each bind first resets the
 * row's background, text, colors and drawables, since views are recycled. It then fills name,
 * number and expiry text from the bean and the plan code. A final switch on sourceType overrides
 * those defaults with that state's label, date text and type icon.
 */
package app.phone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.billing.android.AndroidPaySubsManager;
import app.ui.dialog.BaseViewHolderAdapter;
import app.util.DateUtil;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.PhoneBean;

public class PhoneNumberAdapter3 extends BaseViewHolderAdapter {

    /**
     * Replaced by reference in setPhones; the adapter reads whatever list it was last given.
     */
    public List<PhoneBean> phones = new ArrayList<PhoneBean>();
    public Context context6;

    public PhoneNumberAdapter3(Context context) {
        super(context, R.layout.view_private_phone_number_manager_item);
        this.context6 = context;
    }

    @Override
    public ViewHolder createHolder(View parent) {
        return new PhoneNumberViewHolder(parent);
    }

    /**
     * No bounds check; an out-of-range position throws.
     */
    @Override
    public PhoneBean getItem(int position) {
        return phones.get(position);
    }

    /**
     * When a different list arrives, the previously held list is emptied in place before the new
     * one is kept as is. Passing the current list again only refreshes.
     */
    public void setPhones(List<PhoneBean> phones) {
        if (this.phones != phones) {
            this.phones.clear();
        }
        this.phones = phones;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return phones.size();
    }

    public class PhoneNumberViewHolder extends ViewHolder {

        public TextView nameText;
        public TextView numberText;
        public ImageView typeImage;
        public TextView dateText;
        public ImageView deleteImage;
        public LinearLayout rowLayout;

        public PhoneNumberViewHolder(View parent) {
            super(parent);

            nameText = (TextView) parent.findViewById(R.id.tv_name);
            numberText = (TextView) parent.findViewById(R.id.tv_phone);
            dateText = (TextView) parent.findViewById(R.id.tv_date);
            typeImage = (ImageView) parent.findViewById(R.id.iv_type);
            deleteImage = (ImageView) parent.findViewById(R.id.iv_delete);
            rowLayout = (LinearLayout) parent.findViewById(R.id.ll_bg);
        }

        @Override
        public void bindView(int position, View parent, ViewGroup root) {
            PhoneBean phone = getItem(position);
            // Reset on every bind; only sourceType 0 with retryCount 0 gets the alternate
            // background.
            rowLayout
                    .setBackgroundResource(R.drawable.chat_listitem_background);
            if (phone.sourceType == 0) {
                if (phone.retryCount == 0) {
                    rowLayout
                            .setBackgroundResource(R.drawable.chat_listitem_new_background);
                }
            }

            // For sourceType 8 the name line shows the ringtone field and the number line a fixed
            // prompt string.
            if (phone.sourceType == 8) {
                nameText.setVisibility(View.VISIBLE);
                nameText.setText(phone.ringtone);
                numberText.setText(
                        context6.getString(R.string.receive_gift_choose_number));
            } else {
                if (TextUtil.isEmpty(phone.displayName)) {
                    nameText.setVisibility(View.GONE);
                } else {
                    nameText.setVisibility(View.VISIBLE);
                    nameText.setText(phone.displayName);
                }

                if (!TextUtil.isEmpty(phone.phoneNumber)) {
                    numberText.setText(phone.getFormattedPhoneNumber());
                } else {
                    numberText.setText("");
                }
            }


            // Hidden by default. The switch shows it again only for types 0 and 4, when expireTime
            // is not -0.5, and for types 2 and 3.
            dateText.setVisibility(View.GONE);
            // For grouped packages the label depends on the plan code prefix or exact code. The
            // "_01_upgrade" codes pass "1" to Key_7108, the "_06" codes pass "6" to Key_7109, and
            // the "_11" codes pass "1" to Key_7110.
            if (AndroidPaySubsManager.isArGroupPackage(phone.planCode)) {
                if (phone.planCode.startsWith("ar_group_cm_and_iap_new_callingplan_01_upgrade") ||
                        phone.planCode.startsWith("ar_group_cm_and_iap_cmn_new_callingplan_01_upgrade")) {
                    dateText.setText(context6.getString(R.string.Key_7108, "1"));
                } else if (phone.planCode.startsWith("ar_group_cm_and_iap_callingplan_06") ||
                        phone.planCode.startsWith("ar_group_cm_and_iap_new_callingplan_06_upgrade") ||
                        phone.planCode.equals("ar_group_cm_and_iap_callingplan_trial_06_upgrade_01") ||
                        phone.planCode.equals("ar_group_cm_and_iap_callingplan_trial_06_upgrade_00") ||
                        phone.planCode.startsWith("ar_group_cm_and_iap_cmn_callingplan_06") ||
                        phone.planCode.startsWith("ar_group_cm_and_iap_cmn_new_callingplan_06_upgrade") ||
                        phone.planCode.equals("ar_group_cm_and_iap_cmn_callingplan_trial_06_upgrade_01") ||
                        phone.planCode.equals("ar_group_cm_and_iap_cmn_callingplan_trial_06_upgrade_00")) {
                    dateText.setText(context6.getString(R.string.Key_7109, "6"));
                } else if (phone.planCode.startsWith("ar_group_cm_and_iap_callingplan_11") ||
                        phone.planCode.startsWith("ar_group_cm_and_iap_cmn_callingplan_11")) {
                    dateText.setText(context6.getString(R.string.Key_7110, "1"));
                }
                dateText.setTextColor(context6.getResources().getColor(R.color.color_59));
            } else {
                // The cast truncates toward zero, so 0.7 and -0.5 both become 0 and show as
                // expired. Any value of 1 or more goes to DateUtil.daysCeil.
                if ((long) phone.expireTime <= 0) {
                    dateText.setTextColor(context6.getResources().getColor(R.color.red));
                    dateText.setText(R.string.private_text_expired);
                } else {
                    dateText.setTextColor(context6.getResources().getColor(R.color.color_59));
                    dateText.setText(context6.getString(R.string.private_text_expireTime
                            , DateUtil.daysCeil((long) phone.expireTime)));
                }
            }
            // Name color and number-end drawable are reset because the switch below only sets them
            // in some cases.
            nameText.setTextColor(0xff000000);
            numberText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            switch (phone.sourceType) {
                case 0:
                case 4:
                    // Only the exact value -0.5 keeps the date hidden for these types.
                    if (phone.expireTime != -0.5) {
                        dateText.setVisibility(View.VISIBLE);
                    }
                    if (phone.suspendFlag) {
                        if (phone.primaryFlag) {
                            typeImage.setImageResource(R.drawable.icon_main_suspend);
                        } else {
                            typeImage.setImageResource(R.drawable.icon_pause_small);
                        }
                    } else {
                        // Type 4, or an expiry that truncates to 0 or below, gets the expired icon
                        // set. The primary flag picks between the main and plain variants.
                        if (phone.sourceType == 4 || (long) phone.expireTime <= 0) {
                            typeImage.setImageResource(phone.primaryFlag ?
                                    R.drawable.icon_main_expired :
                                    R.drawable.icon_not_valid);
                        } else {
                            typeImage.setImageResource(phone.primaryFlag ?
                                    R.drawable.icon_main : R.drawable.icon_list_num);
                        }
                    }
                    // For plan-11 SKUs and the named plan code, only seatCount decides the
                    // low-plan icon. Other plans show it when either count is below 10. With
                    // seatCount 12 and maxDevices 5, the icon shows for other plans but not for
                    // these.
                    if (!TextUtil.isEmpty(phone.planCode)
                            && (AndroidPaySubsManager.isCallingPlan11Sku(phone.planCode)
                            || phone.planCode.equals("CM_AND_NEWCALLINGPLAN_01"))) {
                        if (phone.seatCount < 10) {
                            numberText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    R.drawable.icon_low_plan, 0);
                        } else {
                            numberText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }
                    } else {
                        if (phone.seatCount < 10 || phone.maxDevices < 10) {
                            numberText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    R.drawable.icon_low_plan, 0);
                        }
                    }
                    break;
                // Types 1 and 5 share the applying label and the invalid icon.
                case 1:
                case 5:
                    nameText.setText(R.string.private_applying);
                    typeImage.setImageResource(R.drawable.icon_not_valid);
                    break;
                case 2:
                    nameText.setText(R.string.private_callplan_valid_number_invalid);
                    dateText.setVisibility(View.VISIBLE);
                    dateText.setText(context6.getString(R.string.private_reselect));
                    typeImage.setImageResource(R.drawable.icon_not_valid);
                    dateText.setTextColor(context6.getResources().getColor(
                            R.color.red));
                    break;
                // Type 3 shows a red name and order text built from updateTime.
                case 3:
                    nameText.setTextColor(0xffff0000);
                    nameText.setText(R.string.private_phone_failure);
                    typeImage.setImageResource(R.drawable.icon_not_valid);
                    dateText.setVisibility(View.VISIBLE);
                    dateText.setText(context6.getString(R.string.private_order_no
                            , phone.updateTime));
                    break;
                case 6:
                    nameText.setText(R.string.private_reapplying);
                    typeImage.setImageResource(R.drawable.icon_not_valid);
                    break;
                // Type 7 uses the pause icon when suspended, otherwise the expired icon set. Type
                // values with no case here keep the defaults set above.
                case 7:
                    nameText.setText(R.string.private_callplan_valid_number_invalid);
                    if (phone.suspendFlag) {
                        typeImage.setImageResource(R.drawable.icon_pause_small);
                    } else {
                        typeImage.setImageResource(phone.primaryFlag ?
                                R.drawable.icon_main_expired : R.drawable.icon_not_valid);
                    }
                    break;
                case 8:
                    typeImage.setImageResource(R.drawable.sms_icon_gift);
                    break;
            }
        }
    }
}
