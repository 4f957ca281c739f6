/*
 * Backs a ListView in which contacts are shown with a name, an avatar and a check icon. Each row's
 * icon depends on checkedIds, which maps a row position to a contact id. A row whose position is
 * in the map shows the "on" icon. When exactly five positions are in the map, the other rows show
 * circle_check_3. The scroll callbacks are empty.
 */
package app.contacts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.contacts.Contact;
import app.contacts.ContactList;
import app.util.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import ws.cysano.burnerline.R;

public class ContactEditAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

  /**
   * Keyed by row position, so an entry belongs to whatever contact sits at that position.
   */
  public Map<Integer, Long> checkedIds = new HashMap<Integer, Long>();
  public ContactList contacts;
  public Context context;
  public ImageLoader imageLoader;

  public ContactEditAdapter(Context context, ContactList contacts) {
    this.context = context;
    this.contacts = contacts;
    imageLoader = new ImageLoader(context, R.drawable.friend);
  }

  public int getCount() {
    // A null contact list gives zero rows instead of throwing.
    return contacts == null ? 0 : contacts.size();
  }

  public Object getItem(int position) {
    return contacts.get(position);
  }

  public long getItemId(int position) {
    return position;
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    Contact contact = (Contact) getItem(position);
    ViewHolder holder;

    View view;
    if (convertView == null) {
      holder = new ViewHolder();

      // Rows are inflated without a parent and reused via the holder kept in the tag.
      view = LayoutInflater.from(context).inflate(R.layout.new_edit_contacts_item, null);
      holder.checkImage = (ImageView) view.findViewById(R.id.check_image);
      holder.nameText = (TextView) view.findViewById(R.id.name_text_view);
      holder.headImage = (ImageView) view.findViewById(R.id.create_contact_headview);
      holder.line1 = (ImageView) view.findViewById(R.id.line_1);
      holder.line2 = (ImageView) view.findViewById(R.id.line_2);
      view.setTag(holder);
    } else {
      view = convertView;
      holder = (ViewHolder) view.getTag();
    }

    // The divider line1 shows only on the first row; it is reset on every bind because views are
    // recycled.
    if (position == 0) {
      holder.line1.setVisibility(View.VISIBLE);
    } else {
      holder.line1.setVisibility(View.GONE);
    }
    holder.nameText.setText(contact.getName(context));
    // The holder records the id of the contact that the recycled view now shows.
    holder.contactId = contact.contactId;
    // Checked rows show the "on" icon; once five are checked the others get a different icon.
    if (checkedIds.get(position) != null) {
      holder.checkImage.setBackgroundResource(R.drawable.circle_check_on);
    } else {
      if (checkedIds.size() == 5) {
        holder.checkImage.setBackgroundResource(R.drawable.circle_check_3);
      } else {
        holder.checkImage.setBackgroundResource(R.drawable.circle_check);
      }
    }
    // The avatar is loaded by contact id through the disk cache, with the friend drawable given in
    // the constructor as the default.
    imageLoader.setImageWithDiskCache(holder.headImage, contact.contactId);
    return view;
  }

  /**
   * Both scroll callbacks are empty, so scrolling does not change loading.
   */
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                       int totalItemCount) {
  }

  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  public class ViewHolder {
    public ImageView checkImage;
    public TextView nameText;
    public ImageView headImage;
    public ImageView line1;
    public ImageView line2;
    public long contactId;
  }
}
