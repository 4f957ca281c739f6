/*
 * Base adapter that inflates each row layout once and reuses it. A new row gets a holder from
 * createHolder, and the holder stores itself as the view's tag. A recycled row gets its holder
 * back from that tag before bindView fills it. Subclasses supply getCount, getItem and
 * createHolder.
 */
package app.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * base ListView BaseAdapter with
 * the ViewHolder Pattern for efficiency;
 */
public abstract class BaseViewHolderAdapter<T> extends BaseAdapter {
	public LayoutInflater inflater;
	public int layoutId;
	public Context context;
	
	public BaseViewHolderAdapter(Context context, int layoutId) {
		inflater = LayoutInflater.from(context);
		this.layoutId = layoutId;
		this.context = context;
	}
	
	public abstract ViewHolder createHolder(View view);
	
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(layoutId, null);
			holder = createHolder(convertView);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.bindView(position, convertView, parent);
		return convertView;
	}
	

	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	
	public abstract class ViewHolder {
		/**
		 * Subclass holders must call this constructor, because getView reads the holder back from
		 * the tag for recycled rows.
		 */
		public ViewHolder(View view) {
			view.setTag(this);
		}
		
		public abstract void bindView(int position, View convertView,
				ViewGroup parent);
	}
}
