/*
 * Binds PhoneBean rows for a phone number list. Each row shows a name, a number, a plan usage text
 * and an expiry or period text, followed by a status look chosen by sourceType. setPhones supplies
 * the list and setClickListener the single listener for the row background and the refill button,
 * which carry the bound PhoneBean as a tag keyed by their own view id. bindView first resets
 * recycled state and hides rows without a remaining term unless their type is 0 or 4. It then
 * fills in the plan and expiry texts and finally applies one of the style helpers, whose settings
 * the later per-case lines override.
 */
package app.phone.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.billing.android.AndroidPaySubsManager;
import app.billing3.CallingPlan;
import app.plan.number.CallplanManager;
import app.ui.dialog.BaseViewHolderAdapter;
import app.util.DateUtil;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.PhoneBean;

public class PhoneNumberAdapter2 extends BaseViewHolderAdapter {

    public List<PhoneBean> phones = new ArrayList<PhoneBean>();
    public Context context;
    public android.view.View.OnClickListener clickListener;

    public Paint paint;

    public PhoneNumberAdapter2(Context context) {
        super(context, R.layout.view_phone_number_manager_item);
        this.context = context;

        paint = new Paint();
    }

    @Override
    public ViewHolder createHolder(View view) {
        return new PhoneViewHolder(view);
    }

    /**
     * Counts every phone, including rows that bindView later hides by making them GONE.
     */
    @Override
    public int getCount() {
        return phones.size();
    }

    @Override
    public PhoneBean getItem(int position) {
        return phones.get(position);
    }

    public List<PhoneBean> getPhones() {
        return phones;
    }

    /**
     * The one listener for both the row background and the refill button. bindView copies the
     * current reference onto the views, so it must be set before rows are bound.
     */
    public void setClickListener(android.view.View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * The list passed in the previous call is cleared, unless it is the same instance, because it
     * was kept by reference.
     * The new list is also kept as is, not copied, so later changes by the caller show up on the
     * next refresh.
     */
    public void setPhones(List<PhoneBean> phones) {
        if (this.phones != phones) {
            this.phones.clear();
        }
        this.phones = phones;
        notifyDataSetChanged();
    }

    public class PhoneViewHolder extends ViewHolder {
        public TextView numberView;
        public TextView expirationView;
        public TextView nameView;
        public TextView refillView;
        public TextView numberButton;
        public ImageView typeIcon;
        public ImageView bottomLine;
        public TextView textMinView;
        public RelativeLayout backgroundLayout;
        public RelativeLayout statusDefaultLayout;
        public RelativeLayout statusProblemLayout;
        public RelativeLayout titleLayout;

        public ImageView giftIcon;

        public ImageView statusProblemIcon;

        /**
         * Text colours captured when the holder is built. They are restored at the start of each
         * bind, because case 3 turns the name red and rows are reused.
         */
        private final ColorStateList nameDefaultColors;

        public PhoneViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_phone_name);
            nameDefaultColors = nameView.getTextColors();
            numberView = (TextView) itemView.findViewById(R.id.tv_phone_number);
            expirationView = (TextView) itemView.findViewById(R.id.tv_phone_expiration);
            textMinView = (TextView) itemView.findViewById(R.id.tv_phone_text_min);
            refillView = (TextView) itemView.findViewById(R.id.tv_refill);
            typeIcon = (ImageView) itemView.findViewById(R.id.iv_phone_type);
            backgroundLayout = (RelativeLayout) itemView.findViewById(R.id.ll_bg);
            statusDefaultLayout = (RelativeLayout) itemView.findViewById(R.id.rl_status_default);
            statusProblemLayout = (RelativeLayout) itemView.findViewById(R.id.rl_status_problem);
            statusProblemIcon = (ImageView) itemView.findViewById(R.id.tv_status_problem_status);
            titleLayout = (RelativeLayout) itemView.findViewById(R.id.rl_title);

            numberButton = (TextView) itemView.findViewById(R.id.tv_get_a_number);
            giftIcon = (ImageView) itemView.findViewById(R.id.gift_icon);

            bottomLine = (ImageView) itemView.findViewById(R.id.bottom_line);
        }

        @Override
        public void bindView(int position, View convertView, ViewGroup parent) {
            PhoneBean item = getItem(position);

            // Reset first because row views are recycled: an earlier bind may have left the
            // new-item background or the red name colour behind.
            backgroundLayout.setBackgroundResource(R.color.white);
            nameView.setTextColor(nameDefaultColors);

            // Only type 0 with a retryCount of 0 gets the highlighted new-item background.
            if (item.sourceType == 0 && item.retryCount == 0) {
                backgroundLayout.setBackgroundResource(R.drawable.chat_listitem_new_background);
            }
            // The item is stored under the view's own id, so clickListener can read which
            // PhoneBean the tapped row belongs to.
            backgroundLayout.setTag(backgroundLayout.getId(), item);
            backgroundLayout.setOnClickListener(clickListener);
            // Type 8 shows the ringtone field as the number and a fixed prompt as the name, with
            // the gift icon and without the refill button.
            if(item.sourceType == 8){
                giftIcon.setVisibility(View.VISIBLE);
                numberView.setText(item.ringtone);
                nameView.setText(R.string.receive_gift_choose_number);
                nameView.setVisibility(View.VISIBLE);
                refillView.setVisibility(View.GONE);
                numberView.setVisibility(View.VISIBLE);
            } else {
                giftIcon.setVisibility(View.GONE);
                // With no displayName, the name and the type icon are hidden. An empty phoneNumber
                // clears the number text.
                if (TextUtil.isEmpty(item.displayName)) {
                    nameView.setVisibility(View.GONE);
                    typeIcon.setVisibility(View.GONE);
                } else {
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setText(item.displayName);

                }
                if (!TextUtil.isEmpty(item.phoneNumber)) {
                    if (item.isNonUsNumber()) {
                        numberView.setText(item.getInternationalNumber());
                    } else {
                        numberView.setText(item.getFormattedPhoneNumber());
                    }
                } else {
                    numberView.setText("");
                }
            }

            long expiretime = (long) item.expireTime;

            // Without a remaining term only the types 0 and 4 stay visible
            if (expiretime <= 0) {
                // Hidden rows still take a position in the list; returning here skips the rest of
                // their binding.
                if (item.sourceType != 4 && item.sourceType != 0) {
                    convertView.setVisibility(View.GONE);
                    return;
                }
            }
            // Reset to visible, because a recycled row may have been hidden by the check above in
            // an earlier bind.
            convertView.setVisibility(View.VISIBLE);

            // The plan text below reads calls from seatCount and texts from maxDevices.
            int callsPerMonth = item.seatCount;
            int textsPerMonth = item.maxDevices;

            // An exception while choosing the plan text is printed and textMinView then shows
            // dashes.
            try {
                // The first branch covers specific calling plan codes, and group packages whose
                // messageQuota is -1, and shows a single count. Any-plan codes show both counts
                // through toWholeUnitsText. All other codes show texts and calls, with low counts
                // in red.
                if (AndroidPaySubsManager.isCallingPlan11Sku(item.planCode)
                        || item.planCode.equals("CM_AND_NEWCALLINGPLAN_01")
                        || AndroidPaySubsManager.isCallingPlan11Package(item.planCode)
                        || (AndroidPaySubsManager.isArGroupPackage(item.planCode) && item.messageQuota == -1)) {
                    String key = context.getString(R.string.private_best_notice_desc_package, callsPerMonth);
                    SpannableStringBuilder content = new SpannableStringBuilder(key);
                    // Low remaining counts are shown in red
                    if (callsPerMonth <= 10) {
                        // The red span covers the first occurrence of the number in the text: two
                        // characters for 10, one otherwise. For example, callsPerMonth 7 found at
                        // index 12 colours [12,13). If the number is not in the text, indexOf
                        // gives -1, setSpan throws, and the catch below shows dashes.
                        int indexCalls = key.indexOf(callsPerMonth + "");
                        content.setSpan(new ForegroundColorSpan(Color.RED), indexCalls, callsPerMonth == 10 ? indexCalls + 2 : indexCalls + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                    textMinView.setText(content);
                } else if (CallingPlan.isAnyPlan(item.planCode)) {
                    textMinView.setText(context.getString(R.string.Key_credit_refill_vault, CallingPlan.toWholeUnitsText(textsPerMonth), CallingPlan.toWholeUnitsText(callsPerMonth)));
                } else {
                    String key = context.getString(R.string.Key_5089_number_call_plan, textsPerMonth, callsPerMonth);
                    SpannableStringBuilder content = new SpannableStringBuilder(key);

                    if (callsPerMonth <= 10) {
                        // indexCalls is the character just before the suffix. The span ends there
                        // and reaches back one or two characters for the count. For example, a
                        // suffix at 20 gives indexCalls 19, and 5 calls colour [18,19). A missing
                        // suffix makes the start negative, and the guard skips colouring.
                        int indexCalls = key.indexOf(context.getString(R.string.number_call_voices_suffix)) - 1;
                        if ((indexCalls - (callsPerMonth == 10 ? 2 : 1)) >= 0)
                            content.setSpan(new ForegroundColorSpan(Color.RED), indexCalls - (callsPerMonth == 10 ? 2 : 1), indexCalls,
                                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }

                    // Same rule for the text count, located before its own suffix.
                    if (textsPerMonth <= 10) {
                        int indexText = key.indexOf(context.getString(R.string.number_call_text_suffix)) - 1;
                        if ((indexText - (textsPerMonth == 10 ? 2 : 1)) >= 0)
                            content.setSpan(new ForegroundColorSpan(Color.RED), indexText - (textsPerMonth == 10 ? 2 : 1), indexText,
                                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                    textMinView.setText(content);
                }
            } catch (Exception e) {
                e.printStackTrace();
                textMinView.setText("- - - - - - ");
            }

            // Group packages get a period text chosen by plan code; all other plans show the days
            // left.
            if (AndroidPaySubsManager.isArGroupPackage(item.planCode)) {
                if (item.planCode.startsWith("ar_group_cm_and_iap_new_callingplan_01_upgrade") ||
                        item.planCode.startsWith("ar_group_cm_and_iap_cmn_new_callingplan_01_upgrade")) {
                    expirationView.setText(context.getString(R.string.Key_7108, "1"));
                } else {
                    // Prefix checks run in order, so a code that matches an earlier prefix never
                    // reaches the later checks.
                    if (item.planCode.startsWith("ar_group_cm_and_iap_callingplan_06") ||
                            item.planCode.startsWith("ar_group_cm_and_iap_new_callingplan_06_upgrade") ||
                            item.planCode.startsWith("ar_group_cm_and_iap_cmn_callingplan_06") ||
                            item.planCode.startsWith("ar_group_cm_and_iap_cmn_new_callingplan_06_upgrade")) {
                        expirationView.setText(context.getString(R.string.Key_7109, "6"));
                    } else {
                        if (item.planCode.startsWith("ar_group_cm_and_iap_callingplan_11") ||
                                item.planCode.startsWith("ar_group_cm_and_iap_cmn_callingplan_11")) {
                            expirationView.setText(context.getString(R.string.Key_7110, "1"));
                        } else if (item.planCode.equals("ar_group_cm_and_iap_callingplan_trial_06_upgrade_01") ||
                                item.planCode.equals("ar_group_cm_and_iap_callingplan_trial_06_upgrade_00") ||
                                item.planCode.equals("ar_group_cm_and_iap_cmn_callingplan_trial_06_upgrade_01") ||
                                item.planCode.equals("ar_group_cm_and_iap_cmn_callingplan_trial_06_upgrade_00")) {
                            // Trial upgrade codes show remainingMinutes while it is 7 or less, and
                            // Key_7109 with 6 otherwise.
                            if (item.remainingMinutes <= 7) {
                                expirationView.setText(context.getString(R.string.Key_7104, item.remainingMinutes + ""));
                            } else {
                                expirationView.setText(context.getString(R.string.Key_7109, "6"));
                            }
                        }else if(CallingPlan.isMcPlanGroup(item.planCode) || CallingPlan.isMcCmnPlan(item.planCode)){
                            expirationView.setText(CallingPlan.getPlanDescription(item.planCode));
                        }
                    }
                }
            } else {
                // When expireDays from DateUtil.daysCeil is 3 or less, the first occurrence of the
                // number is coloured red over one character; for example, 2 found at position pos
                // colours [pos, pos+1).
                int expireDays = DateUtil.daysCeil(expiretime);
                String text = context.getString(R.string.private_text_expireTime, expireDays);
                if (expireDays <= 3) {
                    SpannableStringBuilder content = new SpannableStringBuilder(text);
                    int startpos = text.indexOf(expireDays + "");
                    content.setSpan(new ForegroundColorSpan(Color.RED), startpos, startpos + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    expirationView.setText(content);
                } else {
                    expirationView.setText(text);
                }
            }

            // Each case applies a style helper first and then overrides single views, so the later
            // lines win over the helper's settings.
            switch (item.sourceType) {
                case 0: {
                    // Auto-renewing type 0 rows get the renew look from bindItemContent and skip
                    // the refill setup below.
                    if (item.autoRenew) {
                        bindItemContent(convertView, item);
                        break;
                    }

                    // Primary numbers show the main icon in typeIcon; the others hide it.
                    if (item.primaryFlag) {
                        typeIcon.setVisibility(View.VISIBLE);
                        typeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_main));
                    } else {
                        typeIcon.setVisibility(View.GONE);
                    }
                    if (item.sourceType == 0) {
                        refillView.setVisibility(View.VISIBLE);
                        refillView.setTag(refillView.getId(), item);
                        refillView.setOnClickListener(clickListener);
                    }
                    // suspendFlag also shows the problem status layout; the two helpers differ
                    // only in that.
                    if (item.suspendFlag) {
                        styleRefillWithDetail(convertView);
                    } else {
                        styleRefillNoDetail(convertView);
                    }
                    refillView.setVisibility(View.VISIBLE);
                    numberButton.setVisibility(View.GONE);
                    break;
                }
                case 1:
                // Applying rows hide the refill button and drop its listener, so a tap on it does
                // nothing for this item.
                case 5: {
                    styleRefillNoDetail(convertView);

                    refillView.setOnClickListener(null);
                    refillView.setVisibility(View.GONE);
                    typeIcon.setVisibility(View.GONE);

                    nameView.setText(R.string.private_applying);
                    numberButton.setVisibility(View.GONE);
                    break;
                }
                case 2:
                case 9:
                case 10:
                // Repair rows keep the refill button clickable with the item tag, but replace the
                // number, expiration and name with fixed texts. Type 2 keeps the plan text
                // computed above; the others show dashes.
                case 11: {
                    styleRepair(convertView);
                    typeIcon.setVisibility(View.GONE);

                    refillView.setTag(refillView.getId(), item);
                    refillView.setOnClickListener(clickListener);

                    numberView.setVisibility(View.VISIBLE);
                    numberView.setText("- - - - - - ");
                    expirationView.setVisibility(View.VISIBLE);
                    expirationView.setText(context.getString(R.string.phone_number_abnormal));

                    nameView.setVisibility(View.VISIBLE);
                    nameView.setText(context.getString(R.string.phone_name));
                    if (2 != item.sourceType) {
                        textMinView.setText("- - - - - - ");
                    }
                    break;
                }
                // Failed rows show a red name and an order line built from updateTime. The colour
                // is undone by the reset at the start of the next bind.
                case 3: {
                    styleRefillNoDetail(convertView);

                    refillView.setOnClickListener(null);
                    refillView.setVisibility(View.GONE);

                    typeIcon.setVisibility(View.GONE);
                    nameView.setTextColor(Color.RED);
                    nameView.setText(R.string.private_phone_failure);
                    expirationView.setVisibility(View.VISIBLE);
                    expirationView.setText(context.getString(R.string.private_order_no, item.updateTime));

                    numberButton.setVisibility(View.GONE);
                    break;
                }
                // Type 4 always takes the renew look, whether or not autoRenew is set.
                case 4: {
                    bindItemContent(convertView, item);
                    break;
                }
                case 6: {
                    styleRefillNoDetail(convertView);

                    refillView.setOnClickListener(null);
                    refillView.setVisibility(View.GONE);

                    typeIcon.setVisibility(View.GONE);
                    nameView.setText(R.string.private_reapplying);
                    numberButton.setVisibility(View.GONE);
                    break;
                }
                case 7: {
                    styleRefillNoDetail(convertView);

                    refillView.setOnClickListener(null);
                    refillView.setVisibility(View.GONE);

                    typeIcon.setVisibility(View.GONE);
                    nameView.setText(R.string.private_callplan_valid_number_invalid);

                    numberButton.setVisibility(View.GONE);
                    break;
                }
                // Gift rows clear the expiration background and hide the default status layout
                // that the helper just made visible.
                case 8:{
                    styleRefillNoDetail(convertView);
                    refillView.setOnClickListener(null);
                    refillView.setVisibility(View.GONE);
                    typeIcon.setVisibility(View.GONE);
                    expirationView.setVisibility(View.VISIBLE);
                    expirationView.setTextColor(context.getResources().getColor(R.color.color_333333));
                    expirationView.setBackgroundResource(0);
                    expirationView.setText(context.getString(R.string.phone_gift));
                    statusDefaultLayout.setVisibility(View.GONE);
                    numberButton.setVisibility(View.GONE);
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * A fresh holder over the same row view finds the same child views, so these settings land on
     * the row being bound. Sets the normal refill look and removes compound drawables, which
     * clears a repair icon left by an earlier bind of this row.
     */
    public final void styleRefillNoDetail(View view) {
        PhoneViewHolder contactViewHolder = new PhoneViewHolder(view);
        contactViewHolder.statusDefaultLayout.setVisibility(View.VISIBLE);
        contactViewHolder.statusProblemLayout.setVisibility(View.GONE);
        contactViewHolder.textMinView.setVisibility(View.VISIBLE);
        contactViewHolder.numberView.setTextColor(context.getResources().getColor(R.color.black));
        contactViewHolder.expirationView.setTextColor(context.getResources().getColor(R.color.color_037DFF));
        contactViewHolder.expirationView.setBackground(context.getResources().getDrawable(R.drawable.cysano_btn_small_blue));
        contactViewHolder.statusDefaultLayout.setBackground(context.getResources().getDrawable(R.drawable.cysano_btn_small_white_13dp));
        contactViewHolder.refillView.setTextColor(context.getResources().getColor(R.color.navigation_content_text));
        contactViewHolder.refillView.setText(context.getString(R.string.private_refill));
        contactViewHolder.refillView.setCompoundDrawables(null, null, null, null);
    }

    /**
     * Same as styleRefillNoDetail, except that the problem status layout is made visible.
     */
    public final void styleRefillWithDetail(View view) {
        PhoneViewHolder contactViewHolder = new PhoneViewHolder(view);
        contactViewHolder.statusDefaultLayout.setVisibility(View.VISIBLE);
        contactViewHolder.statusProblemLayout.setVisibility(View.VISIBLE);
        contactViewHolder.textMinView.setVisibility(View.VISIBLE);
        contactViewHolder.numberView.setTextColor(context.getResources().getColor(R.color.black));
        contactViewHolder.expirationView.setTextColor(context.getResources().getColor(R.color.color_037DFF));
        contactViewHolder.expirationView.setBackground(context.getResources().getDrawable(R.drawable.cysano_btn_small_blue));
        contactViewHolder.statusDefaultLayout.setBackground(context.getResources().getDrawable(R.drawable.cysano_btn_small_white_13dp));
        contactViewHolder.refillView.setTextColor(context.getResources().getColor(R.color.navigation_content_text));
        contactViewHolder.refillView.setText(context.getString(R.string.private_refill));
        contactViewHolder.refillView.setCompoundDrawables(null, null, null, null);
    }

    /**
     * Gives the row the renew look and makes the refill button clickable with the item tag. The
     * expiration text set in bindView is replaced by the day count from showExpireDays. The plan
     * text is replaced by zero counts, or by dashes when planCode is empty.
     */
    public final void bindItemContent(View view, PhoneBean phoneItem ) {
        PhoneViewHolder contactViewHolder = new PhoneViewHolder(view);

        styleRenew(view);

        contactViewHolder.refillView.setTag(contactViewHolder.refillView.getId(), phoneItem);
        contactViewHolder.refillView.setOnClickListener(clickListener);

        showExpireDays(phoneItem, contactViewHolder.expirationView);

        contactViewHolder.numberButton.setVisibility(View.GONE);
        contactViewHolder.typeIcon.setVisibility(View.GONE);


        if (TextUtil.isEmpty(phoneItem.planCode)) {
            contactViewHolder.textMinView.setText("- - - - - - ");
        } else {
            if (CallingPlan.isAnyPlan(phoneItem.planCode)) {
                contactViewHolder.textMinView.setText(context.getString(R.string.Key_credit_refill_vault, "0", "0"));
            } else {
                contactViewHolder.textMinView.setText(context.getString(R.string.Key_5089_number_call_plan, "0", "0"));
            }
        }
    }

    /**
     * Reads the day count from the CallplanManager singleton and puts it into the expired message.
     */
    public final void showExpireDays(PhoneBean phoneItem, TextView expirationView) {
        long remainingDays = CallplanManager.getInstance().getDaysSinceUpdate(phoneItem);
        expirationView.setText(context.getString(R.string.Key_6557_expired, String.valueOf(remainingDays)));
    }

    /**
     * Red renew look: red expiration text and backgrounds, a white renew label on the refill
     * button, and no compound drawables.
     */
    public final void styleRenew(View view) {
        PhoneViewHolder contactViewHolder = new PhoneViewHolder(view);
        contactViewHolder.numberView.setTextColor(context.getResources().getColor(R.color.black));
        contactViewHolder.expirationView.setTextColor(context.getResources().getColor(R.color.color_FF4313));
        contactViewHolder.expirationView.setBackground(context.getResources().getDrawable(R.drawable.cysano_btn_small_red));
        contactViewHolder.statusDefaultLayout.setVisibility(View.VISIBLE);
        contactViewHolder.statusProblemLayout.setVisibility(View.GONE);
        contactViewHolder.refillView.setVisibility(View.VISIBLE);
        contactViewHolder.statusDefaultLayout.setBackground(context.getResources().getDrawable(R.drawable.cysano_btn_small_red_13dp));
        contactViewHolder.refillView.setTextColor(context.getResources().getColor(R.color.white));
        contactViewHolder.refillView.setText(context.getString(R.string.private_renew));
        contactViewHolder.refillView.setCompoundDrawables(null, null, null, null);
        contactViewHolder.textMinView.setVisibility(View.VISIBLE);
    }

    /**
     * Repair look: like styleRenew, but the number is also red and the refill button shows the
     * repair label with the repair icon on its left at intrinsic size.
     */
    public final void styleRepair(View view) {
        PhoneViewHolder contactViewHolder = new PhoneViewHolder(view);
        contactViewHolder.numberView.setTextColor(context.getResources().getColor(R.color.color_FF4313));
        contactViewHolder.expirationView.setTextColor(context.getResources().getColor(R.color.color_FF4313));
        contactViewHolder.expirationView.setBackground(context.getResources().getDrawable(R.drawable.cysano_btn_small_red));
        contactViewHolder.statusDefaultLayout.setVisibility(View.VISIBLE);
        contactViewHolder.statusProblemLayout.setVisibility(View.GONE);
        contactViewHolder.refillView.setVisibility(View.VISIBLE);
        contactViewHolder.statusDefaultLayout.setBackground(context.getResources().getDrawable(R.drawable.cysano_btn_small_red_13dp));
        contactViewHolder.refillView.setTextColor(context.getResources().getColor(R.color.white));
        contactViewHolder.refillView.setText(context.getString(R.string.phone_number_repair));
        Drawable drawable = context.getResources().getDrawable(R.drawable.phone_repair_icon);
        contactViewHolder.refillView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null,null);
        contactViewHolder.textMinView.setVisibility(View.VISIBLE);
    }

}
