/*
 * A list row for one phone number. bind fills in the formatted number, a picture chosen by area
 * code, and either the display name or a renew label. The click listener, set once in initViews,
 * reads the owning NumbersFragment's showExpireDays and currentPhone at click time. It uses them
 * to open either the renew page or the detail page for the number last passed to bind.
 */
package ws.cysano.im.ui.numbers.wdiget;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.telvivex.db.CountryCodeDatabase;
import app.telvivex.numbers.ui.NumbersFragment;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberDetailsActivity;
import ws.cysano.im.ui.subs.RenewPageActivity;

public class NumbersItemView extends FrameLayout {
	public TextView contentView;
	public TextView nameView;
	public TextView renewView;
	public ImageView headPic;
	public FragmentActivity activity;
	public PhoneBean phoneBean;
	public NumbersFragment numberItem;

	/**
	 * The fragment is stored before initViews, because the click listener created there reads it.
	 */
	public NumbersItemView(FragmentActivity activity, NumbersFragment numbersFragment) {
		super(activity);
		this.numberItem = numbersFragment;
		initViews(activity);
	}

	public final void initViews(FragmentActivity activity) {
		this.activity = activity;
		View.inflate(getContext(), R.layout.fragment_numbers_item_view, this);
		contentView = (TextView) findViewById(R.id.num_content_view);
		nameView = findViewById(R.id.num_name_tv);
		renewView = findViewById(R.id.renew_view);
		headPic = findViewById(R.id.head_pic);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (numberItem != null) {
					// The renew branch takes the product code and number from the fragment's
					// currentPhone, not from this row's phoneBean.
					if (numberItem.showExpireDays && numberItem.currentPhone != null){
						Intent intent = new Intent(activity, RenewPageActivity.class);
						intent.putExtra("renewProductId", numberItem.currentPhone.planCode);
						intent.putExtra("renewPhoneNumber",numberItem.currentPhone.phoneNumber);
						numberItem.startActivity(intent);
					}else {
						Intent intent = new Intent(activity, PrivatePhoneNumberDetailsActivity.class);
						intent.putExtra("phone_number", phoneBean.phoneNumber);
						// Started through the fragment with request code 1, so the result is
						// delivered to the fragment rather than to the activity.
						numberItem.startActivityForResult(intent, 1);
					}
				}
			}
		});
	}

	public void bind(PhoneBean phone) {
		this.phoneBean = phone;
		contentView.setText(phone.getFormattedPhoneNumber());
		int areaCode = phone.areaCode;
		// Known Canadian area codes get canada_pic; every other code gets the default picture.
		if (CountryCodeDatabase.getInstance().isKnownCanadaAreaCode(areaCode)) {
			headPic.setImageResource(R.drawable.canada_pic);
		} else {
			headPic.setImageResource(R.drawable.num_fragment_de_pic);
		}
		// This is the same fragment flag the click listener checks, so a row showing the renew
		// label opens the renew page when tapped.
		if (numberItem != null && numberItem.showExpireDays) {
			renewView.setVisibility(VISIBLE);
			nameView.setVisibility(GONE);
		}else {
			renewView.setVisibility(GONE);
			nameView.setVisibility(VISIBLE);
			nameView.setText(phone.displayName);
		}
	}
}
