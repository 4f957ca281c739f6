/*
 * Lists CodeBeans as phone-number rows with a city name, grouping the first five positions under a
 * recommend heading and starting an all-numbers heading at position 5. setCodeBeans replaces the
 * data and refreshes the list. The public useAlternateFormat flag switches every row between
 * international and local number formats, read fresh on each bind.
 */
package app.phone.select.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.dialog.BaseViewHolderAdapter;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.CodeBean;

public class SelectYourPhoneNumberAdapter extends BaseViewHolderAdapter {
	private List<CodeBean> codeBeans;
	private Context context;
	private boolean hasData;
	/**
	 * Read only in bindView, so a change shows after the list is next refreshed.
	 */
	public boolean useAlternateFormat = false;

	public SelectYourPhoneNumberAdapter(Context context) {
		super(context, R.layout.view_private_select_phone_item_new);
		this.context = context;
		codeBeans = new ArrayList<>();
	}

	@Override
	public ViewHolder createHolder(View view) {
		return new SelectPhoneNumberHolder(view);
	}

	@Override
	public CodeBean getItem(int position) {
		return codeBeans.get(position);
	}

	/**
	 * The earlier list is cleared unless it is passed again, and the new one is kept by reference.
	 */
	public void setCodeBeans(List<CodeBean> codeBeans) {
		if (this.codeBeans != codeBeans) {
			this.codeBeans.clear();
		}
		this.codeBeans = codeBeans;
		hasData = true;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return codeBeans.size();
	}

	class SelectPhoneNumberHolder extends ViewHolder {
		private TextView categoryView;
		private RelativeLayout categoryLayout;
		private RelativeLayout phoneLineLayout;
		private TextView cityNameView;
		private TextView phoneView;
		private ImageView recommendIconView;
		private ImageView recommendView;

		public SelectPhoneNumberHolder(View view) {
			super(view);
			categoryView = (TextView) view.findViewById(R.id.category_tv);
			phoneLineLayout = (RelativeLayout) view.findViewById(R.id.phone_line);
			cityNameView = (TextView) view.findViewById(R.id.city_name);
			phoneView = (TextView) view.findViewById(R.id.tv_phone);
			recommendIconView = (ImageView) view.findViewById(R.id.recommand_icon_iv);
			recommendView = (ImageView) view.findViewById(R.id.recommand_iv);
			categoryLayout = (RelativeLayout) view.findViewById(R.id.category_ll);
		}

		@Override
		public void bindView(int position, View view, ViewGroup parent) {
			try {
				CodeBean bean = getItem(position);
				// All heading parts start hidden because rows are recycled, and the position
				// checks below turn them back on.
				categoryLayout.setVisibility(View.GONE);
				categoryView.setVisibility(View.GONE);
				recommendIconView.setVisibility(View.GONE);
				recommendView.setVisibility(View.GONE);

				// Headings depend only on position: 0 shows the recommend heading and its image, 1
				// to 4 show none, and 5 shows the all heading. With fewer than six beans, the all
				// heading never appears.
				if (position == 0) {
					categoryLayout.setVisibility(View.VISIBLE);
					categoryView.setVisibility(View.VISIBLE);
					categoryView.setText(context.getString(R.string.new_circle_recommend));
					recommendView.setVisibility(View.VISIBLE);
				} else if (position > 0 && position < 5) {

				} else if (position == 5) {
					categoryLayout.setVisibility(View.VISIBLE);
					categoryView.setVisibility(View.VISIBLE);
					categoryView.setText(context.getString(R.string.Key_6025_all));
				}

				phoneView.setText(useAlternateFormat ? bean.getInternationalNumber() : bean.formatLocalNumber());
				cityNameView.setText(bean.cityName);
			} catch (Exception e) {
				// Exceptions are logged under this tag rather than thrown, leaving the row as far
				// as it was bound.
				Logger.logInfo("PrivateSelectYourPhoneNumberAdapter", e.toString());
			}
		}

	}

}
