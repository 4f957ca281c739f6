/*
 * Lists calling plans as phone-number rows, each with a formatted number, a remaining-credit line
 * and a refill area. setPhones swaps in the plan vector and triggers a redraw. bindView reads one
 * plan per position, hides plans with status 99, and builds the credit text from the plan's totals
 * and used counts according to its product id. It then restyles the row through styleButtons. The
 * one listener given to setClickListener serves both the row background and the refill view, and
 * each of those views carries its plan as a tag keyed by its own id.
 */
package app.phone.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.billing.android.AndroidPaySubsManager;
import app.billing3.CallingPlan;
import app.phone.PhoneNumberUtils;
import app.ui.dialog.BaseViewHolderAdapter;
import app.util.TextUtil;

import java.util.Vector;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;

public class PhoneNumberAdapter extends BaseViewHolderAdapter<Callplan> {
    /**
     * Shown instead of the credit text when building that text throws.
     */
    public final String placeholderText = "- - - - - - ";
    /**
     * After setPhones this is the caller's own vector, held by reference rather than copied.
     */
    public Vector<Callplan> phones;
    /**
     * Shared by every row's background and refill view; while it is null, those views get no click
     * handler.
     */
    public View.OnClickListener clickListener;
    public Context context3;
    public Paint paint;

    public PhoneNumberAdapter(Context context) {
        super(context, R.layout.view_phone_number_manager_item);
        phones = new Vector<Callplan>();
        context3 = context;
        paint = new Paint();
    }

    @Override
    public ViewHolder createHolder(View row) {
        return new PhoneHolder(row);
    }

    @Override
    public Callplan getItem(int position) {
        return phones.get(position);
    }

    @Override
    public int getCount() {
        return phones.size();
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setPhones(Vector<Callplan> phones) {
        // Empties the previously held vector in place, adopts the new one by reference, and asks
        // the list to redraw.
        this.phones.clear();
        this.phones = phones;
        notifyDataSetChanged();
    }

    /**
     * Wraps the row in a throwaway PhoneHolder only to look up its child views again. It then
     * greys the number and expiration text and sets the expiration to the recycled string on a
     * grey background. The refill view becomes a red-text delete label with its compound drawables
     * removed. bindView calls this for every row it does not hide.
     */
    public final void styleButtons(View view) {
        PhoneHolder holder = new PhoneHolder(view);
        holder.phoneNumberView.setTextColor(context3.getResources().getColor(R.color.color_999999));
        holder.expirationView.setTextColor(context3.getResources().getColor(R.color.color_999999));
        holder.expirationView.setBackground(context3.getResources().getDrawable(R.drawable.cysano_btn_small_gray));
        holder.expirationView.setText(context3.getString(R.string.phone_recycled));
        holder.defaultStatusLayout.setBackground(context3.getResources().getDrawable(R.drawable.cysano_btn_small_white_red_13dp));
        holder.refillView.setTextColor(context3.getResources().getColor(R.color.color_FF4313));
        holder.refillView.setText(context3.getString(R.string.array_delete));
        holder.refillView.setCompoundDrawables(null, null, null, null);

    }

    public class PhoneHolder extends ViewHolder {

        public RelativeLayout titleLayout;
        public TextView numberLabel;
        public ImageView rightIcon;
        public RelativeLayout rootLayout;
        public TextView nameView;
        public TextView phoneNumberView;
        public TextView expirationView;
        public TextView minutesView;
        public ImageView typeIcon;
        public TextView refillView;
        public RelativeLayout defaultStatusLayout;
        public RelativeLayout problemStatusLayout;
        public ImageView problemStatusIcon;
        public ImageView bottomLine;
        public ImageView giftIcon;

        public PhoneHolder(View v) {
            super(v);

            nameView = (TextView) v.findViewById(R.id.tv_phone_name);
            phoneNumberView = (TextView) v.findViewById(R.id.tv_phone_number);
            expirationView = (TextView) v.findViewById(R.id.tv_phone_expiration);
            minutesView = (TextView) v.findViewById(R.id.tv_phone_text_min);
            refillView = (TextView) v.findViewById(R.id.tv_refill);
            typeIcon = (ImageView) v.findViewById(R.id.iv_phone_type);
            rootLayout = (RelativeLayout) v.findViewById(R.id.ll_bg);
            defaultStatusLayout = (RelativeLayout) v.findViewById(R.id.rl_status_default);
            problemStatusLayout = (RelativeLayout) v.findViewById(R.id.rl_status_problem);
            problemStatusIcon = (ImageView) v.findViewById(R.id.tv_status_problem_status);
            titleLayout = (RelativeLayout) v.findViewById(R.id.rl_title);
            numberLabel = (TextView) v.findViewById(R.id.tv_get_a_number);
            giftIcon = (ImageView) v.findViewById(R.id.gift_icon);
            bottomLine = (ImageView) v.findViewById(R.id.bottom_line);
        }

        @Override
        public void bindView(final int position, final View row, ViewGroup parent) {
            Callplan callplan = getItem(position);

            rootLayout.setBackgroundResource(R.color.white);
            // The plan is stored under the view's own id as tag key, so a listener can fetch it
            // with getTag(v.getId()).
            rootLayout.setTag(rootLayout.getId(), callplan);
            rootLayout.setOnClickListener(clickListener);
            giftIcon.setVisibility(View.GONE);

            nameView.setVisibility(View.VISIBLE);
            nameView.setText(context3.getString(R.string.phone_name));

            // When TextUtil.isEmpty reports the number empty, the field is blanked rather than
            // passed to the formatter.
            if (TextUtil.isEmpty(callplan.phoneNum)) {
                phoneNumberView.setText("");
            } else {
                phoneNumberView.setText(
                        PhoneNumberUtils.formatInternational(callplan.phoneNum));
            }

            // status 99: the plan row is hidden
            if (callplan.status == 99) {
                // This hides the whole recycled row view. The else branch makes the row visible
                // again, which is needed because an earlier bind of the same view may have hidden
                // it.
                row.setVisibility(View.GONE);
            } else {
                row.setVisibility(View.VISIBLE);
                //Credit

                String credistInfoText = null;
                // Remaining minutes (held in rows) and remaining texts are the totals minus
                // inbound and outbound use, e.g. 100 - 20 - 15 = 65 minutes. Nothing clamps the
                // result, so use beyond the total gives a negative count.
                int rows = callplan.maxTotalMinutes - callplan.usedMinutesIn - callplan.usedMinutesOut;
                int texts = callplan.maxTotalTexts - callplan.usedTextsIn - callplan.usedTextsOut;
                // Package plans show only the minutes count. Plans accepted by
                // CallingPlan.isAnyPlan show texts then minutes through toWholeUnitsText. All
                // other plans show texts then minutes as plain integers. Any exception from the
                // checks or the string formatting falls back to the placeholder text.
                try {
                    // && binds tighter than ||, so maxTotalTexts == -1 only qualifies the
                    // isArGroupPackage check.
                    if (AndroidPaySubsManager.isCallingPlan11Sku(callplan.productId) || "CM_AND_NEWCALLINGPLAN_01".equals(callplan.productId)
                            || AndroidPaySubsManager.isCallingPlan11Package(callplan.productId)
                            || (AndroidPaySubsManager.isArGroupPackage(callplan.productId)) && (callplan.maxTotalTexts == -1)) {
                        credistInfoText = context3
                                .getString(R.string.private_best_notice_desc_package, rows);
                        minutesView.setText(credistInfoText);
                    } else if (CallingPlan.isAnyPlan(callplan.productId)) {
                        credistInfoText = context3.getString(R.string.Key_credit_refill_vault,
                                CallingPlan.toWholeUnitsText(texts), CallingPlan.toWholeUnitsText(rows));
                        minutesView.setText(credistInfoText);
                    } else {
                        credistInfoText = context3.
                                getString(R.string.Key_5089_number_call_plan, String.valueOf(texts), String.valueOf(rows));
                        minutesView.setText(credistInfoText);
                    }
                } catch (Exception e) {
                    minutesView.setText(placeholderText);
                    e.printStackTrace();
                }
                // Runs after the credit text is set. The refill view then gets the plan tag and
                // the shared listener, as the row background did.
                styleButtons(row);
                refillView.setTag(refillView.getId(), callplan);
                refillView.setOnClickListener(clickListener);
            }
        }
    }
}
