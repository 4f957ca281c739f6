/*
 * Adapts a list of CodeBean entries for a list view, with two display modes chosen by the filtered
 * flag. In selection mode, entered through showSelectionMap, rows come from the keys of a
 * selection map and show a toggle whose checked state is read from that map. toggleSelection keeps
 * the chosen entry in selectedCode and marks it true in the map. The nested filter narrows the
 * shown rows by phone number substring and switches the empty-state views passed to the
 * constructor. Outside selection mode, rows come from codes and show either a masked number or
 * formatted code text.
 */
package app.phone.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.ui.dialog.BaseViewHolderAdapter;
import app.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.CodeBean;

public class CountryCodeAdapter extends BaseViewHolderAdapter implements Filterable {
    public TextView emptyView;
    public ImageView emptyIcon;
    public RelativeLayout emptyLayout;

    /**
     * Chooses the source list for getCount and getItem: filteredCodes when true, codes when false.
     * bindView also switches its row layout on it.
     */
    public boolean filtered;

    public CountryCodeFilter filter;

    public List<CodeBean> filteredCodes;
    public List<CodeBean> codes;
    /**
     * The list the filter searches. showSelectionMap sets it to the same instance as
     * filteredCodes, so an empty search hands that very list back.
     */
    public List<CodeBean> sourceCodes;

    /**
     * Holds the checked state of each entry; bindView reads it and toggleSelection writes it. It
     * has to be set through showSelectionMap before either runs in selection mode.
     */
    public LinkedHashMap<CodeBean, Boolean> selectionMap;

    /**
     * The entry currently marked true by toggleSelection, or null when nothing is chosen.
     */
    public CodeBean selectedCode;
  
    public class CountryCodeFilter extends Filter {

        /**
         * Runs on a worker thread under Filter. An empty constraint returns sourceCodes unchanged.
         * Otherwise it keeps, in source order, the non-null entries whose phoneNumber contains the
         * constraint; for example "34" keeps a phoneNumber of "123456" but drops "987".
         */
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            List<CodeBean> filteredCodes = new ArrayList<CodeBean>();

            if (TextUtils.isEmpty(constraint)) {
                filteredCodes = sourceCodes;
            } else {
                for (CodeBean code : sourceCodes) {
                    if (code == null) {
                        continue;
                    }
                    if (code.phoneNumber.contains(constraint)) {
                        filteredCodes.add(code);
                    }
                }
            }

            results.values = filteredCodes;
            results.count = filteredCodes.size();

            return results;
        }

        /**
         * Swaps in the result list on the UI thread. Any match shows emptyView and emptyIcon and
         * hides emptyLayout. No match invalidates the data and shows emptyLayout, except when the
         * constraint is empty and sourceCodes is an empty, non-null list; in that case emptyLayout
         * stays hidden.
         */
        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            filteredCodes = (List<CodeBean>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
                emptyLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyIcon.setVisibility(View.VISIBLE);
            } else {
                notifyDataSetInvalidated();
                if (sourceCodes != null && sourceCodes.isEmpty() && TextUtils.isEmpty(constraint)) {
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                emptyView.setVisibility(View.GONE);
                emptyIcon.setVisibility(View.GONE);
            }
        }

    }

    public class CountryCodeViewHolder extends ViewHolder {

        public TextView codeView;
        public TextView phoneView;
        public ImageView nextIcon;
        public ToggleButton selectToggle;
        public RelativeLayout phoneLayout;

        public CountryCodeViewHolder(View itemView) {
            super(itemView);
            codeView = (TextView) itemView.findViewById(R.id.tv_code);
            phoneView = (TextView) itemView.findViewById(R.id.tv_phone);
            phoneLayout = (RelativeLayout) itemView.findViewById(R.id.rl_phone);

            selectToggle = (ToggleButton) itemView.findViewById(R.id.tb_select);
            nextIcon = (ImageView) itemView.findViewById(R.id.iv_next);
        }

        /**
         * Any exception while binding, such as getItem with a position outside the active list, is
         * logged under a fixed tag, and the row keeps whatever it showed before.
         */
        @Override
        public void bindView(int position, View convertView, ViewGroup parent) {
        	try{
	            CodeBean code = getItem(position);
	            // Selection mode lists the entries of the selection map with a toggle
	            if (filtered) {
	                nextIcon.setVisibility(View.GONE);
	                selectToggle.setVisibility(code.isNonUsNumber() ? View.INVISIBLE : View.VISIBLE);
	                codeView.setVisibility(View.GONE);
	                phoneLayout.setVisibility(View.VISIBLE);
	                // containsKey is checked first so that an entry absent from the map reads as
	                // unchecked, instead of unboxing a null.
	                if (selectionMap.containsKey(code) && selectionMap.get(code) == true) {
	                    selectToggle.setChecked(true);
	                } else {
	                    selectToggle.setChecked(false);
	                }
	                phoneView.setText((code.isNonUsNumber()) ? code.getInternationalNumber() : code.formatLocalNumber());
	            } else {
	                // Outside selection mode, expired entries show the masked number with the next
	                // arrow. All other entries show only codeView, built from the formatted
	                // number, area code and display number.
	                if (code.expiredFlag) {
	                    phoneLayout.setVisibility(View.VISIBLE);
	                    nextIcon.setVisibility(View.VISIBLE);
	                    selectToggle.setVisibility(View.GONE);
	                    codeView.setVisibility(View.GONE);
	                    phoneView.setText(code.getMaskedNumber());
	                } else {
	                    codeView.setText(codeView.getContext().getString(R.string.private_code_format, code.formattedNumber, code.areaCode, code.displayNumber));
	                    codeView.setVisibility(View.VISIBLE);
	                    phoneLayout.setVisibility(View.GONE);
	                }
	            }
	            // Runs after both branches, so a non-US entry's toggle ends INVISIBLE in either
	            // mode: hidden, but still taking its space.
	            if (code.isNonUsNumber()) {
	                selectToggle.setVisibility(View.INVISIBLE);
	            }
        	}catch(Exception e){
        		Logger.logInfo("PrivateSelectCodeAdapter", e.toString());
        	}
        }

    }

    @Override
    public ViewHolder createHolder(View view) {
        return new CountryCodeViewHolder(view);
    }

    public CountryCodeAdapter(Context context, TextView emptyView, ImageView emptyIcon, RelativeLayout emptyLayout) {
        super(context, R.layout.view_private_country_code_item);
        this.emptyView = emptyView;
        this.emptyIcon = emptyIcon;
        this.emptyLayout = emptyLayout;

        codes = new ArrayList<CodeBean>();
        filteredCodes = new ArrayList<CodeBean>();
    }

    /**
     * Created once on the first request and reused, so every caller shares the same filter
     * instance.
     */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new CountryCodeFilter();
        }

        return filter;
    }

    @Override
    public int getCount() {
        return isFiltered() ? filteredCodes.size() : codes.size();
    }

    @Override
    public CodeBean getItem(int position) {
        return isFiltered() ? filteredCodes.get(position) : codes.get(position);
    }

    public CodeBean getSelectedCode() {
        return selectedCode;
    }

    public boolean isFiltered() {
        return filtered;
    }

    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
    }

    /**
     * Enters selection mode. Rows become the map's keys in insertion order, copied into a new list
     * that also serves as the filter's source.
     */
    public void showSelectionMap(LinkedHashMap<CodeBean, Boolean> selectionMap) {
        this.selectionMap = selectionMap;
        this.filtered = true;
        this.filteredCodes = new ArrayList<CodeBean>(selectionMap.keySet());
        this.sourceCodes = this.filteredCodes;
        this.notifyDataSetChanged();
    }

    /**
     * Clears the previous choice in the map, then either deselects, when the same entry (by
     * equals) is tapped again, or marks the new one. Example: with A chosen, tapping B leaves A
     * false and B true; tapping B again leaves B false and selectedCode null.
     */
    public void toggleSelection(int position) {
        if (selectedCode != null) {
            selectionMap.put(selectedCode, false);
        }
        if (selectedCode != null && selectedCode.equals(getItem(position))) {
            selectedCode = null;
        } else {
            selectedCode = getItem(position);
            selectionMap.put(selectedCode, true);
        }
        notifyDataSetChanged();
    }

}
