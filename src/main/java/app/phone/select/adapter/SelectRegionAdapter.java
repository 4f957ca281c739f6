/*
 * Backs a region picker that shows one of two lists: a sectioned area list built by
 * setRegionItems, or a flat result list given to setItems. The recommended flag picks which list
 * getItem and getCount read. The loaded flag picks how rows bind: sectioned rows place the header,
 * category labels and area entries by position against recommendCount and areaCount, while loaded
 * rows show one formatted number each. An optional empty-view TextView is shown only for an empty
 * recommended result list.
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

public class SelectRegionAdapter extends BaseViewHolderAdapter {
	private List<RegionItem> areaItems;
	private List<RegionItem> recommendItems;

	/**
	 * Selects recommendItems over areaItems for getItem and getCount, and picks the text format of
	 * loaded rows.
	 */
	private boolean recommended;
	private int recommendCount;
	private int areaCount;
	/**
	 * False after setRegionItems and true after setItems. It switches bindView between the
	 * sectioned layout and the flat result layout.
	 */
	private boolean loaded;

	private Context context;

	private TextView emptyView;

	public static class RegionItem {
		public CodeBean code;
		public int type;

		public static int TYPE_HEADER = 1;
		public static int TYPE_ITEM = 2;
		public static int TYPE_SECTION = 3;
	}

	public SelectRegionAdapter(Context context) {
		super(context, R.layout.view_private_select_region_phone_item_new);
		this.context = context;
		areaItems = new ArrayList<SelectRegionAdapter.RegionItem>();
		recommendItems = new ArrayList<SelectRegionAdapter.RegionItem>();
	}

	@Override
	public ViewHolder createHolder(View view) {
		return new RegionItemHolder(view);
	}

	@Override
	public RegionItem getItem(int position) {
		List<RegionItem> items = recommended ? recommendItems : areaItems;
		return items.get(position);
	}

	public boolean getRecommended() {
		return recommended;
	}

	@Override
	public int getCount() {
		List<RegionItem> items = recommended ? recommendItems : areaItems;
		return items.size();
	}

	public void clear() {
		areaItems.clear();
		recommendItems.clear();
		notifyDataSetChanged();
	}

	public void setRegionItems(List<RegionItem> areaItems,
			int recommendCount, int areaCount) {
		if (this.areaItems != areaItems) {
			this.areaItems.clear();
		}
		// recommendItems is emptied because the sectioned layout, with recommended set to false,
		// reads only areaItems.
		this.recommendItems.clear();
		// The list is kept by reference, and the list passed earlier has just been cleared unless
		// it is the same list.
		this.areaItems = areaItems;
		this.recommendCount = recommendCount;
		this.areaCount = areaCount;
		recommended = false;
		loaded = false;
		updateEmptyView();
		notifyDataSetChanged();
	}

	public void setItems(List<RegionItem> items, boolean recommended) {
		// Both held lists are cleared unless one of them is the list passed in. Then items
		// replaces only the list chosen by recommended, and the other stays as the now-empty old
		// list.
		if (areaItems != items) {
			areaItems.clear();
		}
		if (recommendItems != items) {
			recommendItems.clear();
		}
		this.recommended = recommended;
		if (recommended) {
			recommendItems = items;
		} else {
			areaItems = items;
		}
		loaded = true;
		// Runs after recommended and the list are set, since it reads both.
		updateEmptyView();
		notifyDataSetChanged();
	}

	private class RegionItemHolder extends ViewHolder {
		private TextView descView;
		private TextView categoryView;
		private RelativeLayout contentLayout;
		private RelativeLayout randomLineLayout;
		private ImageView categoryBarView;
		private TextView areaCodeView;
		private TextView areaNameView;
		private TextView searchContentView;
		private ImageView nullImageView;

		public RegionItemHolder(View view) {
			super(view);
			descView = (TextView) view.findViewById(R.id.tv_desc);
			categoryView = (TextView) view.findViewById(R.id.category_tv);
			categoryBarView = (ImageView) view.findViewById(R.id.category_bar_iv);
			randomLineLayout = (RelativeLayout) view.findViewById(R.id.random_line);
			contentLayout = (RelativeLayout) view.findViewById(R.id.content_line);
			areaCodeView = (TextView) view.findViewById(R.id.area_code);
			areaNameView = (TextView) view.findViewById(R.id.area_name);
			searchContentView = (TextView) view.findViewById(R.id.search_content);
			nullImageView = (ImageView) view.findViewById(R.id.null_imageView_inner);
		}

		@Override
		public void bindView(final int position, View view, ViewGroup parent) {
			try {
				RegionItem item = getItem(position);
				CodeBean bean = item.code;
				// Every part starts hidden because rows are recycled, and each branch below turns
				// on only what it needs.
				descView.setVisibility(View.GONE);
				categoryView.setVisibility(View.GONE);
				randomLineLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.GONE);
				searchContentView.setVisibility(View.GONE);
				categoryBarView.setVisibility(View.GONE);
				nullImageView.setVisibility(View.GONE);
				if (loaded) {
					searchContentView.setVisibility(View.VISIBLE);
					nullImageView.setVisibility(View.VISIBLE);
					if (recommended) {
						// Recommended results show the local number. Other results fill
						// private_code_format with the formatted number, area code and
						// displayNumber.
						searchContentView.setText(bean.formatLocalNumber());
					} else {
						searchContentView.setText(searchContentView
								.getContext().getString(
										R.string.private_code_format,
										bean.formattedNumber,
										bean.areaCode, bean.displayNumber));
					}
				} else {
					// Layout by position, e.g. recommendCount 3 and areaCount 5: position 0 is the
					// header, 1 is labelled "Recommand", 1 to 3 are recommended areas, 4 is
					// labelled "All", and 4 to 8 are areas. Positions past recommendCount +
					// areaCount show nothing.
					if (position == 0 && RegionItem.TYPE_HEADER == item.type) {
						descView.setVisibility(View.VISIBLE);
						categoryBarView.setVisibility(View.VISIBLE);
						randomLineLayout.setVisibility(View.VISIBLE);
					} else {
						if (1 == position) {
							categoryBarView.setVisibility(View.VISIBLE);
							categoryView.setVisibility(View.VISIBLE);
							// With no recommendations, position 1 starts the "All" section
							// instead, and areas fill positions 1 to areaCount. The range check
							// below never relabels it because this branch handles position 1
							// first.
							if (recommendCount > 0) {
								categoryView.setText("Recommand");
							} else {
								categoryView.setText("All");
							}
							bindArea(bean);
						} else {
							if ((recommendCount > 1) && (position > 1)
									&& (position <= recommendCount)) {
								bindArea(bean);
							}
							if (position > recommendCount
									&& position <= recommendCount + areaCount) {
								if (position == recommendCount + 1) {
									categoryBarView
											.setVisibility(View.VISIBLE);
									categoryView.setVisibility(View.VISIBLE);
									categoryView.setText("All");
								}
								bindArea(bean);
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception while binding is logged under this tag, and the row keeps whatever
				// state it had reached.
				Logger.logInfo("PrivateSelectRegionAdapter", e.toString());
			}
		}

		/**
		 * Shows the area line with the area code as text and displayNumber as the name.
		 */
		private void bindArea(CodeBean bean) {
			contentLayout.setVisibility(View.VISIBLE);
			areaCodeView.setText(String.valueOf(bean.areaCode));
			areaNameView.setText(bean.displayNumber);
			nullImageView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Storing the view does not update it; its visibility changes on the next setRegionItems or
	 * setItems call.
	 */
	public void setEmptyView(TextView emptyView) {
		this.emptyView = emptyView;
	}

	private void updateEmptyView() {
		if (emptyView != null) {
			// Only recommended results can show the empty view, and only when their list is null
			// or empty. Any other case hides it.
			if (recommended) {
				if (recommendItems == null || recommendItems.isEmpty()) {
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
				}
			} else {
				emptyView.setVisibility(View.GONE);
			}
		}
	}
}
