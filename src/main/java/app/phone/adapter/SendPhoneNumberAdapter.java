/*
 * Lists PhoneBeans as rows showing a name, a formatted number and one extra line whose content
 * depends on a mode: hidden, remaining minutes, or remaining texts or an unlimited label.
 * setPhoneBeans replaces the data and refreshes the list, while setMode only stores the mode for
 * the next bind.
 */
package app.phone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.billing.android.AndroidPaySubsManager;
import app.ui.dialog.BaseViewHolderAdapter;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.PhoneBean;

public class SendPhoneNumberAdapter extends BaseViewHolderAdapter {
	private List<PhoneBean> phoneBeans = new ArrayList<PhoneBean>();
	/**
	 * 0 hides the extra line, 1 shows minutes from seatCount, and 2 shows texts from maxDevices.
	 * Any other value leaves the line as the number check set it.
	 */
	private int mode = 0;

	public void setPhoneBeans(List<PhoneBean> phoneBeans) {
		// The old list is cleared unless the same list is passed again. The caller's list is then
		// kept by reference, so the caller and the adapter share it afterwards.
		if (this.phoneBeans != phoneBeans) {
			this.phoneBeans.clear();
		}
		this.phoneBeans = phoneBeans;
		notifyDataSetChanged();
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public SendPhoneNumberAdapter(Context context) {
		super(context, R.layout.view_private_send_phone_number_item);
	}

	@Override
	public ViewHolder createHolder(View view) {
		return new SendPhoneNumberHolder(view);
	}

	@Override
	public PhoneBean getItem(int index) {
		return phoneBeans.get(index);
	}

	@Override
	public int getCount() {
		return phoneBeans.size();
	}

	public class SendPhoneNumberHolder extends ViewHolder {
		private TextView nameView;
		private TextView phoneView;
		private TextView validView;

		public SendPhoneNumberHolder(View view) {
			super(view);
			nameView = (TextView) view.findViewById(R.id.tv_name);
			phoneView = (TextView) view.findViewById(R.id.tv_phone);
			validView = (TextView) view.findViewById(R.id.tv_valid);
		}

		@Override
		public void bindView(int position, View view, ViewGroup parent) {
			PhoneBean phoneBean = SendPhoneNumberAdapter.this.getItem(position);
			nameView.setText(phoneBean.displayName);
			phoneView.setText(phoneBean.getFormattedPhoneNumber());
			// The visibility set here stands only for modes other than 0.
			if (TextUtil.isEmpty(phoneBean.phoneNumber)) {
				validView.setVisibility(View.GONE);
			} else {
				validView.setVisibility(View.VISIBLE);
			}

			switch (mode) {
			case 0:
				validView.setVisibility(View.GONE);
				break;
			case 1:
				validView.setText(context.getString(
						R.string.private_text_remain_mins,
						phoneBean.seatCount));
				break;
			case 2:
				// Beans with an empty plan code show the remaining-texts count.
				if (TextUtil.isEmpty(phoneBean.planCode)) {
					validView.setText(context.getString(
							R.string.private_text_remain_texts,
							phoneBean.maxDevices));
				} else if (AndroidPaySubsManager.isCallingPlan11Sku(phoneBean.planCode)
						|| phoneBean.planCode.equals("CM_AND_NEWCALLINGPLAN_01")
						|| (AndroidPaySubsManager.isArGroupPackage(phoneBean.planCode) && phoneBean.messageQuota == -1)) {
					// The same three plan tests that give the minute-only text in the management
					// list mark a plan as unlimited here.
					validView.setText(R.string.private_text_unlimited);
				} else {
					validView.setText(context.getString(
							R.string.private_text_remain_texts,
							phoneBean.maxDevices));
				}
				break;
			}
		}

	}
}
