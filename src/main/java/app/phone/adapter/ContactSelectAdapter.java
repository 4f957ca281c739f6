/*
 * Drives a selectable contact list in which each row shows a photo, the display name, the first
 * phone number with a localized type label, and a check icon. Check state is kept per contact id
 * in checkedByIdMap rather than per row, so it stays with the contact as rows are recycled or
 * reordered. Local contacts share one category header at position 0. Other contacts get a category
 * header at startIndex and a letter section header wherever the letter changes. The constructor
 * and updateContacts build alphaIndexer, which maps each letter to its first position, and hand it
 * to the alphabetic bar. Tapping a row flips its check state, and getSelectedContacts collects the
 * checked contacts.
 */
package app.phone.adapter;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.choosefriend.ContactListAdapter.ContactItem;
import app.contacts.Contact;
import app.contacts.PhoneNumber2;
import app.contacts.search.ContactSearchUtils;
import app.util.ContactPhotoLoader;
import app.util.ImageLoader;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;

public class ContactSelectAdapter extends BaseAdapter implements AbsListView.OnScrollListener{
    /**
     * The backing list. getCount and getItem tolerate null, but initCheckedMap and buildAlphaIndex
     * need it non-null.
     */
    public ArrayList<ContactItem> contacts;
    /**
     * Loads photos for non-local contacts. It is the only loader paused and resumed by scrolling.
     */
    public ContactPhotoLoader imageLoader;
    /**
     * Loads avatars for local contacts through its disk cache.
     */
    public ImageLoader avatarLoader;
    public Context context;
    /**
     * Maps an index letter to the first position at or after startIndex that has it. It is filled
     * only by buildAlphaIndex.
     */
    public HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
    /**
     * Keyed by contactId and rebuilt only by initCheckedMap. Ids missing from the map read as
     * unchecked in isChecked.
     */
    public HashMap<Integer, Boolean> checkedByIdMap;
    
    /** The start position of the regular contact. */
    public int startIndex;
    
    /**
     * The number argument becomes startIndex. The letter index is built only when at least one row
     * sits at or after it; with 3 contacts and number 3, no index is built.
     */
    public ContactSelectAdapter(Context context,
            ArrayList<ContactItem> contacts, int number, QuickAlphabeticBar alphabeticBar) {
        this.contacts = contacts;
        imageLoader = new ContactPhotoLoader(context, R.drawable.friend);
        avatarLoader = new ImageLoader(context, R.drawable.friend);
        this.context = context;
        startIndex = number;
        
        // Must run before any row is bound, because isChecked reads the map unguarded.
        initCheckedMap();
        
        // Build the all letter index
        if (startIndex < contacts.size()) {
            buildAlphaIndex(alphabeticBar);
        }
    }

    /**
     * Returns the upper-cased first non-blank character when it is an ASCII letter, otherwise "#".
     * For example, " zoe" gives "Z", "1abc" gives "#" and null gives "#". Section headers use this
     * method, while buildAlphaIndex uses ContactSearchUtils.getIndexLetter.
     */
    public String getIndexLetter(String str) {
        if (str == null) {
            return "#";
        }
        if (str.trim().length() == 0) {
            return "#";
        }
        char c = str.trim().substring(0, 1).charAt(0);
        Pattern pattern = Pattern.compile("^[A-Za-z]+$");
        if (pattern.matcher(c + "").matches()) {
            return (c + "").toUpperCase();
        }
        else {
            return "#";
        }
    }
    
    /**
     * Reuses a recycled row as is. On first inflation it looks up every child view once and stores
     * the holder as the row's tag, which getView reads back.
     */
    public final View inflateItemView(View view) {
        ContactViewHolder holder;
        if (view == null) {
            holder = new ContactViewHolder();
            LayoutInflater factory = LayoutInflater.from(context);
            view = factory.inflate(R.layout.select_contacts_item, null);
            holder.sectionLayout = (RelativeLayout) view.findViewById(R.id.select_contacts_item_top_relative);
            holder.sectionText = (TextView) view.findViewById(R.id.select_contacts_item_top_textView);
            holder.checkBox = (ImageView) view.findViewById(R.id.select_contacts_item_select_checkbox);
            // Keeps the check icon from taking focus from the row it sits in.
            holder.checkBox.setFocusable(false);
            holder.nameText = (TextView) view.findViewById(R.id.select_contacts_item_name_textView);
            holder.emailText = (TextView) view.findViewById(R.id.select_contacts_item_email_textView);
            holder.headImage = (ImageView) view.findViewById(R.id.select_contacts_item_head_imageView);
            holder.dividerImage = (ImageView) view.findViewById(R.id.select_contacts_item_line_imageView);
            holder.categoryBar = (RelativeLayout) view.findViewById(R.id.item_category_bar);
            holder.categoryText = (TextView) view.findViewById(R.id.item_category_textView);
            holder.badgeImage = (ImageView) view.findViewById(R.id.small_badge_imageView);
            
            view.setTag(holder);
        } else {
            holder = (ContactViewHolder) view.getTag();
        }
        
        return view;
    }
    
    @Override
    public int getCount() {
        if (contacts == null) {
            return 0;
        }

        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        if (contacts == null) {
            return null;
        }

        // Out-of-range positions yield null, and bindItem skips binding on null.
        if (position <= -1 || position >= contacts.size()) {
            return null;
        }

        return contacts.get(position);
    }

    public boolean isChecked(ContactItem contactItem) {
        Boolean checked = checkedByIdMap.get(contactItem.contactId);
        if (checked == null) {
            return false;
        } else {
            return checked.booleanValue();
        }
    }
    
    @Override
    public long getItemId(int position) {
        if (contacts == null) {
            return -1;
        }

        if (position <= -1 || position >= contacts.size()) {
            return -1;
        }

        // The id is the position itself, not the contact id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = inflateItemView(convertView);
        bindItem(position, convertView, (ContactViewHolder) convertView.getTag());
        return convertView;
    }

    public final void bindItem(int position, View convertView, ContactViewHolder holder) {
        ContactItem item = (ContactItem)getItem(position);
        if (item == null) {
            return;
        }

        // A single listener instance serves every row, so the bound item is stored on the check
        // icon for the listener to find the contact.
        holder.checkBox.setTag(item);
        convertView.setOnClickListener(checkClickListener);

        // Local rows get a disk-cached avatar, the hidden-contacts header only at position 0, no
        // letter header, and an always-visible divider.
        if (item.contact.local) {
            avatarLoader.setImageWithDiskCache(holder.headImage, item.contactId);
            setCategoryHeader(position, 0, R.string.contacts_hidden_contacts, holder);
            holder.sectionLayout.setVisibility(View.GONE);
            holder.dividerImage.setVisibility(View.VISIBLE);
        } else {
            imageLoader.requestPhoto(holder.headImage, item.contactId);
            setCategoryHeader(position, startIndex, R.string.pull_in_contacts_visible, holder);
            bindSectionHeader(item, position, holder);
        }

        // Each contact here needs at least one number; an empty list throws
        // IndexOutOfBoundsException.
        PhoneNumber2 firstNumber = item.contact.numbers.get(0);
        String typeLabel = getPhoneTypeLabel(firstNumber.typeCode, context);
        holder.emailText.setText(typeLabel + ":" + firstNumber.number);
        holder.nameText.setText(item.contact.displayName);
        boolean isChecked = isChecked(item);
        setCheckBackground(holder.checkBox, isChecked);
    }

    /**
     * Maps Phone.TYPE_* codes to localized labels. TYPE_MOBILE and any unlisted code both get the
     * mobile label.
     */
    public final String getPhoneTypeLabel(int type, Context context) {
        String typeStr;
        switch (type) {
        case Phone.TYPE_HOME:
            typeStr = context.getResources().getString(R.string.number_tip_familyphone);
            break;
        case Phone.TYPE_FAX_WORK:
            typeStr = context.getResources().getString(R.string.number_tip_workfax);
            break;
        case Phone.TYPE_FAX_HOME:
            typeStr = context.getResources().getString(R.string.number_tip_familyfax);
            break;
        case Phone.TYPE_PAGER:
            typeStr = context.getResources().getString(R.string.number_tip_pager);
            break;
        case Phone.TYPE_OTHER:
            typeStr = context.getResources().getString(R.string.number_tip_otherphone);
            break;
        case Phone.TYPE_CALLBACK:
            typeStr = context.getResources().getString(R.string.number_tip_callback);
            break;
        case Phone.TYPE_CAR:
            typeStr = context.getResources().getString(R.string.number_tip_carphone);
            break;
        case Phone.TYPE_COMPANY_MAIN:
            typeStr = context.getResources().getString(R.string.number_tip_companymain);
            break;
        case Phone.TYPE_ASSISTANT:
            typeStr = context.getResources().getString(R.string.number_tip_assistant);
            break;
        case Phone.TYPE_RADIO:
            typeStr = context.getResources().getString(R.string.number_tip_radio);
            break;
        case Phone.TYPE_WORK:
            typeStr = context.getResources().getString(R.string.number_tip_workphone);
            break;
        case Phone.TYPE_MOBILE:
            typeStr = context.getResources().getString(R.string.number_tip_mobile);
            break;
        default:
            typeStr = context.getResources().getString(R.string.number_tip_mobile);
        }

        return typeStr;
    }

    /**
     * Every current contact id starts unchecked, and rows sharing an id collapse to a single
     * entry.
     */
    public final void initCheckedMap() {
        checkedByIdMap = new HashMap<Integer, Boolean>();
        for (int i = 0; i < contacts.size(); i++) {
            checkedByIdMap.put(contacts.get(i).contactId, false);
        }
    }

    /**
     * Finds the check icon inside the tapped row, reads the contact from its tag, flips the stored
     * state, and repaints only that icon without a full data refresh.
     */
    public View.OnClickListener checkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ImageView checkIcon = (ImageView) v.findViewById(R.id.select_contacts_item_select_checkbox);
            ContactItem contactItem = (ContactItem) checkIcon.getTag();
            boolean checked = !isChecked(contactItem);
            checkedByIdMap.put(contactItem.contactId, checked);
            setCheckBackground(checkIcon, checked);
        }
    };

    public void pauseImageLoading() {
        imageLoader.pause();
    }

    public void resumeImageLoading() {
        imageLoader.resume();
    }

    /**
     * Shows the category bar only on the row whose position equals the given start. The parameter
     * shadows the field of the same name.
     */
    public final void setCategoryHeader(int position, int startIndex, int titleId,
            ContactViewHolder holder) {
        if (position == startIndex) {
            holder.categoryBar.setVisibility(View.VISIBLE);
            holder.categoryText.setText(titleId);
        } else {
            holder.categoryBar.setVisibility(View.GONE);
        }
    }

    public void setCheckBackground(ImageView mCheckBox, boolean isChecked) {
        if (isChecked) {
            mCheckBox.setBackgroundResource(R.drawable.circle_check_on);
        } else {
            mCheckBox.setBackgroundResource(R.drawable.circle_check);
        }
    }

    /**
     * Unlike the constructor, this rebuilds the index even when no row sits at or after
     * startIndex; the loop then runs zero times and the bar gets an empty map. checkedByIdMap is
     * left as is, so selections carry over by id.
     */
    public void updateContacts(ArrayList<ContactItem> list, int number, 
            QuickAlphabeticBar alphabeticBar) {
        contacts = list;
        startIndex = number;
        this.notifyDataSetChanged();
        
        // Clear & rebuild the all letter index
        alphaIndexer.clear();
        buildAlphaIndex(alphabeticBar);
    }
    
    /**
     * For each checked id it scans the whole list. The result order follows HashMap iteration, not
     * list order. Checked ids no longer in the list add nothing, and an id on several rows adds
     * each of them.
     */
    public ArrayList<Contact> getSelectedContacts() {
        ArrayList<Contact> list = new ArrayList<Contact>();
        Set<Map.Entry<Integer, Boolean>> entrys = checkedByIdMap.entrySet();
        for (Map.Entry<Integer, Boolean> entry : entrys) {
            if (entry.getValue()) {
                // The Integer key is widened to long, and the int contactId widens to match it in
                // the comparison.
                long key = entry.getKey();
                for (int i = 0; i < contacts.size(); i++) {
                    if (contacts.get(i).contactId == key) {
                        list.add(contacts.get(i).contact);
                    }
                }
            }
        }

        return list;
    }

    /**
     * A letter header shows when the previous row's letter differs. The first regular row compares
     * against " ", which getIndexLetter never returns, so it always gets a header. The divider shows when
     * the next row has the same letter or when there is no next row.
     */
    public final void bindSectionHeader(ContactItem itemData,
            int position, ContactViewHolder holder) {
        String indexLetter = getIndexLetter(itemData.contact.sortKey);
        String precLetter = null;
        int precPostion = position - 1;
        if (precPostion >= 0 && precPostion >= startIndex) {
            ContactItem precItemData = contacts.get(precPostion);
            precLetter = getIndexLetter(precItemData.contact.sortKey);
        } else {
            precLetter = " ";
        }

        String nextLetter = null;
        int nextPostion = position + 1;
        if (nextPostion < this.getCount()) {
            ContactItem nextItemData = contacts.get(nextPostion);
            nextLetter = this.getIndexLetter(nextItemData.contact.sortKey);
        }

        if (!precLetter.equals(indexLetter)) {
            holder.sectionLayout.setVisibility(View.VISIBLE);
            holder.sectionText.setText(indexLetter);
        } else {
            holder.sectionLayout.setVisibility(View.GONE);
        }

        // With regular rows lettered A, A, B, the first A shows its divider, the second A hides
        // it, and B shows it because no row follows.
        if (TextUtil.isEmpty(nextLetter) || indexLetter.equals(nextLetter)) {
            holder.dividerImage.setVisibility(View.VISIBLE);
        } else {
            holder.dividerImage.setVisibility(View.GONE);
        }
    }

    /**
     * Child views looked up once per inflated row and reused on every bind.
     */
    public static class ContactViewHolder {
        public TextView sectionText;
        public RelativeLayout sectionLayout;
        public ImageView checkBox;
        public ImageView headImage;
        public TextView nameText;
        public TextView emailText;
        public ImageView dividerImage;
        public RelativeLayout categoryBar;
        public TextView categoryText;
        public ImageView badgeImage;
    }
    
    /**
     * SCROLL_STATE_TOUCH_SCROLL leaves the loader in whatever state it already had.
     */
    @Override  
    public void onScrollStateChanged(AbsListView view, int scrollState) {  
          
    	if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){  
    		resumeImageLoading();
    	}else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING){
    		pauseImageLoading();
    	}
    }  
      
    @Override  
    public void onScroll(AbsListView view, int firstVisibleItem,  
              int visibleItemCount, int totalItemCount) {
    	
    }  
    
    // Maps each index letter to the position of the first regular contact that has it
    public final void buildAlphaIndex(QuickAlphabeticBar alphabeticBar) {
        // Without a bar nothing is built, and alphaIndexer keeps its current contents, which are
        // empty after updateContacts has cleared it.
        if (alphabeticBar == null) {
            return;
        }
        int size = this.contacts.size();
        for (int i = startIndex; i < size; i++) {
            if (contacts != null && contacts.get(i) != null) {
                String contactName = ContactSearchUtils.getIndexLetter(contacts
                        .get(i).contact.sortKey);
                // The first position wins. With "Anna" at 5 and "Adam" at 7, A maps to 5.
                if (!alphaIndexer.containsKey(contactName)) {
                    alphaIndexer.put(contactName, i);
                }
            }
        }
        // The same map object is passed on every call, so clearing and rebuilding it in
        // updateContacts changes what the bar already holds.
        alphabeticBar.setAlphaIndexer(alphaIndexer);
    }

}
