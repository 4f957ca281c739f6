/*
 * Binds each PhoneBean into one row of a phone-number management list, as either an "is_show_sim"
 * row or a plan row with quota text, expiry countdown, status layout and refill button. updateData
 * copies the given beans into the adapter's own list along with a query type, and every later bind
 * reads both. Each row's background, and the refill button on rows with sourceType 0, carry their
 * bean as a tag keyed by that view's own id and share the single listener from
 * setOnItemClickListener. That listener is attached during bindView, so rows only get it once it
 * is set before they bind.
 */
package app.phone.adapter;

import android.content.Context;
import android.graphics.Color;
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
import app.ui.dialog.BaseViewHolderAdapter;
import app.util.DateUtil;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.PhoneBean;

public class ManagePhoneNumberAdapter extends BaseViewHolderAdapter {
	private Context context;
	/**
	 * Owned by the adapter: updateData copies into it rather than keeping the caller's list, so
	 * later changes to that list do not show until updateData runs again.
	 */
	private List<PhoneBean> phoneBeans = new ArrayList<PhoneBean>();
	private View.OnClickListener clickListener;
	/**
	 * Compared with "query_text" and "query_min" to pick the status badge. It starts as an empty
	 * string, so the equals calls never see null unless updateData is given null.
	 */
	private String queryType;

	public void setOnItemClickListener(View.OnClickListener listener) {
		clickListener = listener;
	}

	public ManagePhoneNumberAdapter(Context context) {
		super(context, R.layout.view_select_phone_number_to_use_manager_item);
		this.context = context;
		queryType = "";
	}

	@Override
	public ViewHolder createHolder(View view) {
		return new ManagePhoneNumberHolder(view);
	}

	@Override
	public int getCount() {
		return phoneBeans.size();
	}

	@Override
	public PhoneBean getItem(int position) {
		return phoneBeans.get(position);
	}

	public void updateData(List<PhoneBean> phoneBeans, String queryType) {
		this.phoneBeans.clear();
		this.phoneBeans.addAll(phoneBeans);
		this.queryType = queryType;
		notifyDataSetChanged();
	}

	private class ManagePhoneNumberHolder extends ViewHolder {
		private TextView nameView;
		private TextView phoneNumberView;
		private TextView textMinView;
		private TextView expirationView;

		private TextView defaultStatusView;

		private TextView problemStatusView;
		private RelativeLayout backgroundLayout;
		private RelativeLayout defaultStatusLayout;
		private RelativeLayout problemStatusLayout;
		private ImageView bottomLineView;
		private ImageView typeIconView;
		private TextView refillView;

		public ManagePhoneNumberHolder(View view) {
			super(view);
			nameView = (TextView) view.findViewById(R.id.tv_phone_name);
			phoneNumberView = (TextView) view
					.findViewById(R.id.tv_phone_number);
			expirationView = (TextView) view
					.findViewById(R.id.tv_phone_expiration);
			textMinView = (TextView) view.findViewById(R.id.tv_phone_text_min);
			refillView = (TextView) view.findViewById(R.id.tv_refill);
			typeIconView = (ImageView) view.findViewById(R.id.iv_phone_type);

			backgroundLayout = (RelativeLayout) view.findViewById(R.id.ll_bg);
			defaultStatusLayout = (RelativeLayout) view
					.findViewById(R.id.rl_status_default);
			defaultStatusView = (TextView) view
					.findViewById(R.id.tv_default_status);
			problemStatusLayout = (RelativeLayout) view
					.findViewById(R.id.rl_status_problem);
			problemStatusView = (TextView) view
					.findViewById(R.id.tv_status_problem_status);
			bottomLineView = (ImageView) view.findViewById(R.id.bottom_line);
		}

		@Override
		public void bindView(final int position, View view, ViewGroup parent) {
			PhoneBean bean = getItem(position);
			// Rows are recycled, so a row hidden earlier for a non-positive expireTime must be
			// made visible again before binding.
			view.setVisibility(View.VISIBLE);
			// The bean is stored under the layout's own id as the tag key, so it can be read back
			// with getTag using that same id.
			backgroundLayout.setTag(backgroundLayout.getId(), bean);
			backgroundLayout.setOnClickListener(clickListener);

			if (TextUtil.isEmpty(bean.displayName)) {
				nameView.setVisibility(View.GONE);
			} else {
				nameView.setVisibility(View.VISIBLE);
				nameView.setText(bean.displayName);
			}

			if (!TextUtil.isEmpty(bean.phoneNumber)) {
				// Non-US numbers show the international form and others the formatted form. An
				// empty number clears any text left over from a recycled row.
				phoneNumberView
						.setText(bean.isNonUsNumber() ? bean
								.getInternationalNumber() : bean
								.getFormattedPhoneNumber());
			} else {
				phoneNumberView.setText("");
			}

			// Rows whose filterString is "is_show_sim" skip every plan field: the refill click is
			// removed, the my-phone icon is shown, and the number line appears only when a display
			// name exists.
			if (!TextUtil.isEmpty(bean.filterString)
					&& bean.filterString.equals("is_show_sim")) {
				applyNormalState(view);
				refillView.setOnClickListener(null);
				typeIconView.setImageResource(R.drawable.icon_my_phone);
				if (TextUtil.isEmpty(bean.displayName)) {
					phoneNumberView.setVisibility(View.GONE);
				} else {
					phoneNumberView.setVisibility(View.VISIBLE);
				}
				if (queryType.equals("query_text")) {
					defaultStatusView
							.setBackgroundResource(R.drawable.icon_package_text);
				}
				refillView.setVisibility(View.GONE);
			} else {
				refillView.setVisibility(View.VISIBLE);
				// Converted to long before the sign test. A zero or negative value hides the whole
				// row and skips every plan field below.
				long expireTime = (long) bean.expireTime;
				if (expireTime <= 0) {
					view.setVisibility(View.GONE);
				} else {
					// The code reads seatCount as the minute quota and maxDevices as the message
					// quota for all three text formats.
					int minQuota = bean.seatCount;
					int messageQuota = bean.maxDevices;

					try {
						// Plans passing any of these three tests show only a minute quota. A null
						// planCode that reaches equals throws NullPointerException, which the
						// catch below prints before binding goes on with the expiry line.
						if (AndroidPaySubsManager.isCallingPlan11Sku(bean.planCode)
								|| bean.planCode
										.equals("CM_AND_NEWCALLINGPLAN_01")
								|| (AndroidPaySubsManager
										.isArGroupPackage(bean.planCode) && bean.messageQuota == -1)) {
							String planText = context
									.getString(
											R.string.private_best_notice_desc_package,
											minQuota);
							SpannableStringBuilder builder = new SpannableStringBuilder(
									planText);
							// Quotas of 10 or below turn red. For a quota of 7, indexOf finds the
							// first "7" in the text and the span covers that one character; for 10
							// it covers two characters.
							if (minQuota <= 10) {
								int startIndex = planText
										.indexOf(minQuota + "");
								builder.setSpan(
										new ForegroundColorSpan(Color.RED),
										startIndex,
										startIndex
												+ (minQuota == 10 ? 2 : 1),
										Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
							}
							textMinView.setText(builder);
						} else if (CallingPlan.isAnyPlan(bean.planCode)) {
							String planText = context
									.getString(
											R.string.Key_credit_refill_vault,
											CallingPlan
													.toWholeUnitsText(messageQuota),
											CallingPlan
													.toWholeUnitsText(minQuota));
							textMinView.setText(planText);
						} else {
							String planText = context
									.getString(
											R.string.Key_5089_number_call_plan,
											messageQuota, minQuota);
							SpannableStringBuilder builder = new SpannableStringBuilder(
									planText);
							// set minute color.
							if (minQuota <= 10) {
								// startIndex is one before the minute suffix, and the span reaches
								// back one or two characters from it. With the suffix at index 12,
								// startIndex is 11 and a quota of 8 colours index 10. A missing
								// suffix makes indexOf return -1, so the guard below skips the
								// span.
								int startIndex = planText
										.indexOf(context
												.getString(R.string.number_call_voices_suffix)) - 1;
								if (startIndex
										- (minQuota == 10 ? 2 : 1) >= 0) {
									builder.setSpan(
											new ForegroundColorSpan(Color.RED),
											startIndex
													- (minQuota == 10 ? 2 : 1),
											startIndex,
											Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
								}
							}
							// set text color.
							if (messageQuota <= 10) {
								// Same placement as the minute span, measured back from the text
								// suffix and sized by the message quota.
								int startIndex = planText
										.indexOf(context
												.getString(R.string.number_call_text_suffix)) - 1;
								if (startIndex
										- (messageQuota == 10 ? 2 : 1) >= 0) {
									builder.setSpan(
											new ForegroundColorSpan(Color.RED),
											startIndex
													- (messageQuota == 10 ? 2
															: 1),
											startIndex,
											Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
								}
							}
							textMinView.setText(builder);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Group packages show a plan label instead of a day count.
					if (AndroidPaySubsManager.isArGroupPackage(bean.planCode)) {
						expirationView.setText(AndroidPaySubsManager
								.getPlanLabel(bean.planCode, context));
					} else {
						// The day count comes from DateUtil.daysCeil. At three days or fewer, only
						// the first character of the first match of the number turns red, so for 2
						// days the span covers the first "2" in the text.
						int days = DateUtil.daysCeil(expireTime);
						String expirationText = context.getString(
								R.string.private_text_expireTime, days);

						if (days <= 3) {
							SpannableStringBuilder builder = new SpannableStringBuilder(
									expirationText);
							int startIndex = expirationText.indexOf(days + "");
							builder.setSpan(
									new ForegroundColorSpan(Color.RED),
									startIndex,
									startIndex + 1,
									Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
							expirationView.setText(builder);
						} else {
							expirationView.setText(expirationText);
						}
					}

					// Only rows with sourceType 0 set the main icon, the refill tag and listener,
					// the grey expiry colour and a status state.
					if (bean.sourceType == 0) {
						if (bean.primaryFlag) {
							typeIconView.setVisibility(View.VISIBLE);
							typeIconView
									.setImageResource(R.drawable.icon_main);
						} else {
							typeIconView.setVisibility(View.GONE);
						}
						refillView.setVisibility(View.VISIBLE);
						refillView.setTag(refillView.getId(), bean);
						refillView.setOnClickListener(clickListener);
						expirationView.setTextColor(context.getResources()
								.getColor(R.color.color_aaaaaa));
						// Suspended numbers show the problem layout. Others show the default
						// layout with a badge chosen by queryType, and any other queryType leaves
						// the badge as it was.
						if (bean.suspendFlag) {
							applyProblemState(view);
						} else {
							applyActiveState(view);
							if (queryType.equals("query_text")) {
								defaultStatusView
										.setBackgroundResource(R.drawable.icon_package_text);
							} else if (queryType.equals("query_min")) {
								defaultStatusView
										.setBackgroundResource(R.drawable.icon_package_minute);
							}
						}
					}
				}
			}

			// Default status, refill button and quota text end up hidden on every row.
			defaultStatusView.setVisibility(View.GONE);
			refillView.setVisibility(View.GONE);
			// Only the last row drops its bottom divider.
			if (position == getCount() - 1) {
				bottomLineView.setVisibility(View.GONE);
			} else {
				bottomLineView.setVisibility(View.VISIBLE);
			}

			textMinView.setVisibility(View.GONE);
		}
	}

	/**
	 * Each state helper builds a throwaway holder over the row just to look its views up again,
	 * then sets which status layout and whether the quota text is visible.
	 */
	private void applyNormalState(View view) {
		ManagePhoneNumberHolder holder = new ManagePhoneNumberHolder(view);
		holder.defaultStatusLayout.setVisibility(View.VISIBLE);
		holder.problemStatusLayout.setVisibility(View.GONE);
		holder.textMinView.setVisibility(View.GONE);
	}

	/**
	 * The problem layout takes the place of the default one, and the quota text is shown.
	 */
	private void applyProblemState(View view) {
		ManagePhoneNumberHolder holder = new ManagePhoneNumberHolder(view);
		holder.defaultStatusLayout.setVisibility(View.GONE);
		holder.problemStatusLayout.setVisibility(View.VISIBLE);
		holder.textMinView.setVisibility(View.VISIBLE);
	}

	/**
	 * Differs from the normal state only in showing the quota text.
	 */
	private void applyActiveState(View view) {
		ManagePhoneNumberHolder holder = new ManagePhoneNumberHolder(view);
		holder.defaultStatusLayout.setVisibility(View.VISIBLE);
		holder.problemStatusLayout.setVisibility(View.GONE);
		holder.textMinView.setVisibility(View.VISIBLE);
	}
}
