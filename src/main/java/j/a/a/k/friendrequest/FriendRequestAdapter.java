/*
 * Lists friend-request MessageRecords, one row per record, over the list passed to the
 * constructor. That list is kept by reference, not copied, so the count and rows follow its
 * current contents, and a null list makes getCount throw. getView recycles rows through a
 * ViewHolder kept in the view tag, hides the divider under the final row, and labels each row
 * either with the record's label or with an "ID: " line.
 */
package j.a.a.k.friendrequest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.friends.MessageRecord;
import app.session.UserSession;

import java.util.ArrayList;

import ws.cysano.burnerline.R;

public class FriendRequestAdapter extends BaseAdapter{

	public LayoutInflater mInflater;
	public UserSession app;
	public ArrayList<MessageRecord> mRequestMessageRecord;
	
	public FriendRequestAdapter(ArrayList<MessageRecord> list, Context context){
		mInflater = LayoutInflater.from(context);
		mRequestMessageRecord = list;
		app = UserSession.getInstance();
	}
	
	@Override
	public int getCount() {
		return mRequestMessageRecord.size();
	}

	@Override
	public Object getItem(int position) {
		return mRequestMessageRecord.get(position);	
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.guide_page_friend_request_item, null); 
            holder = new ViewHolder();
            holder.nameView = (TextView)convertView.findViewById(R.id.friend_request_id_textview);
            holder.dividerView = (ImageView)convertView.findViewById(R.id.divide_line_imageview);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        // Visibility is set in both branches because recycled rows keep their old state. With
        // three records, rows 0 and 1 show the divider and row 2 hides it.
        if (position == mRequestMessageRecord.size() - 1) {
        	holder.dividerView.setVisibility(View.GONE);
		} else {
			holder.dividerView.setVisibility(View.VISIBLE);
		}

		MessageRecord messRecord = mRequestMessageRecord.get(position);
		long publicUserId = messRecord.timestamp;
		String label = messRecord.label;
		
		// A zero timestamp value shows the record's label. Any other value is printed as "ID: "
		// followed by that number, so 12345 gives "ID: 12345".
		if (0==publicUserId) {
			holder.nameView.setText(label);
		} else {
			holder.nameView.setText("ID: " + publicUserId);
		}
		
		return convertView;
	}
	
	public class ViewHolder {	
		public TextView nameView;
		public ImageView dividerView;
    }

}
