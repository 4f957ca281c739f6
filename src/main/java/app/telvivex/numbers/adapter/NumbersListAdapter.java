/*
 * Feeds PhoneBean items into a RecyclerView, one NumbersItemView per row. onCreateViewHolder
 * builds a new NumbersItemView with the activity and fragment and wraps it in a RowViewHolder.
 * onBindViewHolder unwraps that holder and hands the item at the position, taken from getItems(),
 * to the view's bind.
 */
package app.telvivex.numbers.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.BaseListAdapter;
import app.ui.adapter.RowViewHolder;
import app.telvivex.numbers.ui.NumbersFragment;

import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.numbers.wdiget.NumbersItemView;

public class NumbersListAdapter extends BaseListAdapter<PhoneBean> {

    public FragmentActivity activity;
    public NumbersFragment fragment;

    public NumbersListAdapter(FragmentActivity activity, NumbersFragment fragment) {
        super(activity);
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        // A null holder or a holder whose root is not a NumbersItemView is skipped and stays
        // unbound.
        if (vh == null) {
            return;
        }
        if (vh instanceof RowViewHolder) {
            RowViewHolder viewHolder = (RowViewHolder) vh;
            View view = viewHolder.rootView;
            if (view instanceof NumbersItemView) {
                NumbersItemView numbersItemView = (NumbersItemView) view;
                numbersItemView.bind(getItems().get(position));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type gets the same row view, since viewType is ignored.
        RowViewHolder vh = new RowViewHolder(new NumbersItemView(activity, fragment));
        return vh;
    }
}
