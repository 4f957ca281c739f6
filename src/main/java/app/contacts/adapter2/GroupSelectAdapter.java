package app.contacts.adapter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.friends.GroupInfo;
import app.friends.GroupList;
import app.util.BitmapUtils;

import ws.cysano.burnerline.R;

public class GroupSelectAdapter extends BaseAdapter {

    private Context context;
    private GroupList groups;
    /**
     * Reassigned on every getView call and used only within that call.
     */
    private GroupSelectViewHolder holder;

    public GroupSelectAdapter(Context context, GroupList groups){
        this.context = context;
        this.groups = groups;
    }

    public void setGroups(GroupList groups) {
		this.groups = groups;
		this.notifyDataSetChanged();
	}



	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		// Always null, with an id of 0; callers must read groups directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if(v == null){
			v = LayoutInflater.from(context).inflate(R.layout.groupselect_item, null);
			holder = new GroupSelectViewHolder();
			holder.imageView = (ImageView)v.findViewById(R.id.group_listview_item_imageView);
			holder.nameText = (TextView)v.findViewById(R.id.group_listview_item_textview);
			holder.arrowIcon = (ImageView)v.findViewById(R.id.group_listview_item_arrows_imageview);
			v.setTag(holder);
		}else{
			holder = (GroupSelectViewHolder)v.getTag();
		}
		GroupInfo group = groups.get(position);
		Bitmap bitmap = group.getPhoto();
		// When a group has no photo the image view is cleared.
		if(bitmap != null){
			Bitmap toSave = BitmapUtils.toRoundedBitmap(bitmap, 2000);
			holder.imageView.setImageBitmap(toSave);;
		}else{
			holder.imageView.setImageDrawable(null);
		}
		holder.nameText.setText(group.groupName);
		return v;
	}


	class GroupSelectViewHolder{
		TextView nameText;
		ImageView imageView;
		ImageView arrowIcon;
	}
}
