/*
 * Lists codes in two modes chosen by the filtered flag. Unfiltered mode shows allCodes, given
 * through setCodes, as formatted code text or as a masked number for expired codes. Filtered mode
 * shows the keys of checkedMap, given through setCheckedMap, as phone numbers with a select toggle
 * mirroring the map's Boolean. selectItem keeps at most one code marked true in the map, via
 * selectedCode. CountryCodeViewHolder binds each row on the base adapter's view-holder layout.
 */
package app.phone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.ui.dialog.BaseViewHolderAdapter;
import app.util.Logger;
import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.CodeBean;

public class CountryCodeAdapter2 extends BaseViewHolderAdapter {
    public Context context5;
    public List<CodeBean> allCodes;
    public List<CodeBean> filteredCodes;
    /**
     * Chooses which list getItem and getCount read. setCodes sets it false and setCheckedMap sets
     * it true.
     */
    public boolean filtered;
    /**
     * The caller's map, held by reference, so selectItem and clearSelection change it in place.
     * Its insertion order gives the filtered row order.
     */
    public LinkedHashMap<CodeBean, Boolean> checkedMap;
    public CodeBean selectedCode;

    public CountryCodeAdapter2(Context context) {
        super(context, R.layout.view_private_country_code_item_new);
        this.context5 = context;
        allCodes = new ArrayList<CodeBean>();
        filteredCodes = new ArrayList<CodeBean>();
    }

    @Override
    public ViewHolder createHolder(View parent) {
        return new CountryCodeViewHolder(parent);
    }

    @Override
    public CodeBean getItem(int position) {
        // No bounds check, so an index outside the current mode's list throws.
        return filtered ? filteredCodes.get(position) : allCodes.get(position);
    }

    public CodeBean getSelectedCode() {
        return selectedCode;
    }

    /**
     * The filtered flag and selectedCode are reset only when a checkedMap exists. The map itself
     * is emptied in place.
     */
    public void clearSelection() {
        allCodes.clear();
        filteredCodes.clear();

        if (checkedMap != null) {
            checkedMap.clear();
            filtered = false;
            if (selectedCode != null) {
                selectedCode = null;
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filtered ? filteredCodes.size() : allCodes.size();
    }

    /**
     * Does not refresh the list; a caller changing modes must call notifyDataSetChanged.
     */
    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
    }

    /**
     * The given list is copied into allCodes, so the caller's list is left untouched, and the
     * adapter returns to unfiltered mode.
     */
    public void setCodes(List<CodeBean> codes) {
        allCodes.clear();
        allCodes = new ArrayList<CodeBean>(codes);
        filtered = false;
        notifyDataSetChanged();
    }

    /**
     * filteredCodes is a snapshot of the keys in map order, so keys added to the map later appear
     * only after another call.
     */
    public void setCheckedMap(LinkedHashMap<CodeBean, Boolean> checkedMap) {
        this.checkedMap = checkedMap;
        filtered = true;
        filteredCodes.clear();
        filteredCodes.addAll(checkedMap.keySet());
        notifyDataSetChanged();
    }

    public class CountryCodeViewHolder extends ViewHolder {
        public TextView codeText;
        public RelativeLayout phoneLayout;
        public TextView phoneText;
        public TextView cityText;
        public ToggleButton selectToggle;
        public ImageView nextArrow;
        public ImageView nullImage;

        public CountryCodeViewHolder(View parent) {
            super(parent);
            codeText = (TextView) parent.findViewById(R.id.tv_code);
            phoneText = (TextView) parent.findViewById(R.id.tv_phone);
            phoneLayout = (RelativeLayout) parent.findViewById(R.id.rl_phone);
            selectToggle = (ToggleButton) parent.findViewById(R.id.tb_select);
            nextArrow = (ImageView) parent.findViewById(R.id.iv_next);
            cityText = (TextView) parent.findViewById(R.id.tv_city_name);
            nullImage = (ImageView) parent.findViewById(R.id.null_imageView);
        }

        @Override
        public void bindView(final int position, final View parent,
                             final ViewGroup root) {
            try {
                CodeBean codeBean = getItem(position);
                parent.setBackgroundResource(R.color.white);

                // In filtered mode an expired code shows the arrow and hides the toggle, INVISIBLE
                // for non-US numbers and GONE otherwise.
                if (filtered) {

                    if (codeBean.expiredFlag) {
                        nextArrow.setVisibility(View.VISIBLE);
                        selectToggle
                                .setVisibility(codeBean.isNonUsNumber() ? View.INVISIBLE
                                        : View.GONE);
                    } else {
                        selectToggle.setVisibility(View.VISIBLE);
                    }

                    codeText.setVisibility(View.GONE);
                    phoneLayout.setVisibility(View.VISIBLE);

                    // A missing key and a false value both leave the toggle unchecked.
                    if (checkedMap.containsKey(codeBean)) {
                        if (checkedMap.get(codeBean)) {
                            selectToggle.setChecked(true);
                        } else {
                            selectToggle.setChecked(false);
                        }
                    } else {
                        selectToggle.setChecked(false);
                    }

                    // Non-US numbers show their international form and others their local format.
                    phoneText
                            .setText(codeBean.isNonUsNumber() ? codeBean
                                    .getInternationalNumber() : codeBean
                                    .formatLocalNumber());

                    if (!codeBean.isNonUsNumber()) {
                        cityText.setVisibility(View.VISIBLE);
                    }

                    cityText.setText(codeBean.cityName);

                    nullImage.setVisibility(View.VISIBLE);
                } else {
                    // In unfiltered mode an expired code shows its masked number with the arrow;
                    // any other code shows the formatted code text alone.
                    if (codeBean.expiredFlag) {
                        phoneLayout.setVisibility(View.VISIBLE);
                        nextArrow.setVisibility(View.VISIBLE);
                        selectToggle.setVisibility(View.GONE);
                        codeText.setVisibility(View.GONE);
                        cityText.setVisibility(View.GONE);
                        phoneText.setText(codeBean.getMaskedNumber());
                    } else {
                        codeText.setText(codeText
                                .getContext()
                                .getString(R.string.private_code_format,
                                        codeBean.formattedNumber,
                                        codeBean.areaCode, codeBean.displayNumber));
                        codeText.setVisibility(View.VISIBLE);
                        phoneLayout.setVisibility(View.GONE);
                        cityText.setVisibility(View.GONE);
                    }
                }

                // Applied after both branches, so a non-US number always has an INVISIBLE toggle
                // that still takes up its space.
                if (codeBean.isNonUsNumber()) {
                    selectToggle.setVisibility(View.INVISIBLE);
                }
            } catch (Exception ex) {
                Logger.logInfo("PrivateSelectCodeAdapter", ex.toString());
            }
        }
    }

    public boolean isFiltered() {
        return filtered;
    }

    /**
     * Needs checkedMap to be set. The index refers to the current mode's list. Selecting index 2
     * after index 0 stores false for item 0 and true for item 2.
     */
    public void selectItem(int selectedIndex) {
        if (selectedCode != null) {
            checkedMap.put(selectedCode, false);
        }

        selectedCode = getItem(selectedIndex);
        checkedMap.put(selectedCode, true);

        notifyDataSetChanged();
    }

}
