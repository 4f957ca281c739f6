/*
 * Backs a list screen for choosing where to send something. It draws a flat list of ContactItem
 * rows, where itemType picks one of five row kinds: 1 friend, 2 and 3 contacts, 4 group, and 5 a
 * typed-number search row. It routes a tap to the next screen based on the row kind and the
 * activity's source screen name. Section headers appear only on the row whose position equals an
 * offset summed from the counts passed to the constructor or updateData, so those counts must
 * match the order of items. Photo loading pauses on fling and resumes when scrolling goes idle. A
 * contact tap leaves its choice in selectedGroup and selectedPhoneIndex.
 */
package app.choosefriend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.friends.GroupInfo;
import app.contacts.Contact;
import app.contacts.PhoneNumber2;
import app.choosefriend.ContactListAdapter.ContactItem;
import app.contacts.search.ContactSearchUtils;
import app.ui.dialog.MessageDialog;
import app.briveto.codec.PhoneNumberUtils;
import app.util.BitmapUtils;
import app.util.ContactPhotoLoader;
import app.util.ImageLoader;
import app.util.PhotoLoader;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.albums.ShareActivity;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.ui.note.NewNoteActivity;
import ws.cysano.im.ui.private_document.PrivateDocShareActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberSelectToUseForRestActivity;
import ws.cysano.im.ui.telvivex.PrivateSelectPhoneNumberActivity;

/**
 * 
 * This class acts as an Adapter from Java List to Android ListView object.
 * 
 */
public class MsgChooseFriendAdapter extends BaseAdapter implements
        OnScrollListener {
    /**
     * Owning screen; supplies intents, results, strings, album data and the source screen name
     * that steers tap routing.
     */
    public MsgChooseFriendActivity activity;
    /**
     * Rows being shown, replaced wholesale by updateData; when null, getCount reports 0 and
     * getItem returns null.
     */
    public ArrayList<ContactItem> items;
    /**
     * Loads type 3 contact photos by photoId; paused and resumed with scrolling together with
     * contactLoader.
     */
    public ContactPhotoLoader imageLoader;
    /**
     * Loads type 2 contact images keyed by contactId, using its disk cache.
     */
    public ImageLoader circleLoader;
    /**
     * Loads friend avatars by phoId for type 1 rows.
     */
    public PhotoLoader contactLoader;
    /**
     * Maps an index letter to the first position carrying that letter, counting only from
     * firstItemIndex onward; handed to the alphabet bar.
     */
    public HashMap<String, Integer> alphaIndexMap = new HashMap<String, Integer>();
    // 在List A-Z
    public int firstItemIndex;
    /**
     * Set from friendBeginIndex; added to indexOffset to place the group header.
     */
    public int friendCount;
    /**
     * Added after friendCount to place the type 2 header, and again in the type 3 header sum.
     */
    public int hiddenContactCount;
    // 搜索的关键字
    public String searchKey = "";
    /**
     * When true, bindView sends names through highlightText instead of setting plain text.
     */
    public boolean isHighlight = false;
    /**
     * Owner id, passed as a decimal string to every TelviVexTableOperation query here.
     */
    public int ownerId;
    // 用户选择的电话号码
    public int selectedPhoneIndex;
    // 用户选择的联系人
    public Contact selectedGroup;
    /**
     * Base position for every section header; stays 0 until updateData sets it.
     */
    public int indexOffset = 0;
    /**
     * Zero sends contact taps to PrivateSelectPhoneNumberActivity and closes the screen; any other
     * value opens the number picker for a result with request code 2.
     */
    public int sectionType;
    /**
     * Zero makes launchPhoneSearch show the no-number dialog instead of opening the number picker.
     */
    public int mode;

    /**
     * Stores the counts that later place the headers. It builds the alphabet map only when at
     * least one row lies at or after contactBeginIndex. For example, with 10 items and
     * contactBeginIndex 4, rows 4 to 9 are indexed; with contactBeginIndex 10 the map stays empty.
     * items must be non-null here, since its size is read.
     */
    public MsgChooseFriendAdapter(MsgChooseFriendActivity activity,
            ArrayList<ContactItem> items, int friendBeginIndex,
            int contactBeginIndex, int hiddenContactNumber,
            QuickAlphabeticBar alphaIndexer, int ownerId, int sectionType) {
        this.activity = activity;
        this.items = items;
        contactLoader = new PhotoLoader(activity, R.drawable.contact_friend_bg);
        imageLoader = new ContactPhotoLoader(activity,
                R.drawable.contact_friend_bg);
        circleLoader = new ImageLoader(activity, R.drawable.contact_friend_bg);
        this.friendCount = friendBeginIndex;
        this.firstItemIndex = contactBeginIndex;
        this.hiddenContactCount = hiddenContactNumber;
        this.ownerId = ownerId;
        this.sectionType = sectionType;

        // alphabetIndex
        if (contactBeginIndex < items.size()) {
            buildAlphaIndex(alphaIndexer);
        }
    }

    /**
     * Tears down the photo loaders for good, while stopLoading only pauses them so they can carry
     * on later.
     */
    public void recycleImages() {
        if (imageLoader != null) {
            imageLoader.shutdown();
        }
        if (contactLoader != null) {
            contactLoader.release();
        }
    }

    /** Pauses the photo loaders while the screen is stopped. */
    public void stopLoading() {
        if (imageLoader != null) {
            imageLoader.pause();
        }
        if (contactLoader != null) {
            contactLoader.pause();
        }
    }

    /**
     * 创建快速查找的hashMap;
     */
    public final void buildAlphaIndex(QuickAlphabeticBar alphaIndexer) {
        // Without a bar there is nothing to feed, so the map is left as it is.
        if (alphaIndexer == null)
            return;

        // 生成快速查找字母索引
        int count = items.size();
        // Only rows from firstItemIndex onward get letters. For example, rows 4 "Adam", 5 "Alice"
        // and 6 "Bob" give A→4 and B→6.
        for (int i = firstItemIndex; i < count; i++) {
            // Rows with no contact, such as friend or group entries, are skipped.
            if (items != null && items.get(i) != null
                    && items.get(i).contact != null) {
                String ch = ContactSearchUtils
                        .getIndexLetter(items.get(i).contact.sortKey);
                // The first position seen for a letter wins, so the bar jumps to the top of that
                // letter's run.
                if (!alphaIndexMap.containsKey(ch)) {
                    alphaIndexMap.put(ch, i);
                }
            }
        }

        // 快速查找
        alphaIndexer.setAlphaIndexer(alphaIndexMap);
    }

    public int getCount() {
        // 联系人大小
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    /**
     * Out-of-range positions give null; bindView relies on this for its look-ahead past the end
     * and leaves a null row unbound.
     */
    public Object getItem(int position) {
        // 某个联系人
        if (items == null) {
            return null;
        }
        if (position > -1 && position < items.size()) {
            return items.get(position);
        }

        return null;
    }

    /**
     * The position doubles as the id, with -1 for anything out of range.
     */
    public long getItemId(int position) {
        if (items == null) {
            return -1;
        }

        if (position > -1 && position < items.size()) {
            return position;
        }

        return -1;
    }

    /**
     * getHolderView resets the reused row before bindView fills it, so a recycled row never keeps
     * the previous row's arrow, text or avatar tag.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = getHolderView(convertView);
        ViewHolder holder = (ViewHolder) itemView.getTag();
        bindView(position, itemView, holder);
        return itemView;
    }

    /**
     * Index into the tapped contact's numbers, set by the phone dialog or forced to 0 in the
     * single-number picker path.
     */
    public int getSelectedPhoneIndex() {
        return selectedPhoneIndex;
    }

    /**
     * Contact from the last type 2 or 3 tap, recorded before any dialog opens.
     */
    public Contact getSelectedGroup() {
        return selectedGroup;
    }

    /**
     * One shared listener for every row; it reads the row's ContactItem from the view tag that
     * bindView sets on itemLayout.
     */
    public OnClickListener itemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            ContactItem item = (ContactItem) v.getTag();
            switch (item.itemType) {
            case 1: {
                String source = activity.getSourceActivity();

                // With no source screen, a friend tap opens a one-to-one chat (groupType 0) on top
                // of a cleared task and closes the chooser.
                if (activity.getSourceActivity() == null) {
                    Friend friend = item.friend;
                    if (friend != null) {
                        long userId = friend.userId;
                        Intent nativeIntent = new Intent(activity,
                                ChatListViewActivity.class);
                        nativeIntent.putExtra("groupType", 0);
                        nativeIntent.putExtra("groupId", "" + friend.userId);
                        nativeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        nativeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(nativeIntent);
                        activity.finish();
                    }
                } else if (!"ShareActivity".equals(source)
                        && !"AlbumCameraActivity".equals(source)
                        && !"PasswordDetalisActivity".equals(source)
                        && !"NewNoteActivity".equals(source)
                        && !"PrivateDocShareActivity".equals(source)
                        && !"ChatActivity".equals(source)) {
                    // Here the source is none of the share-like screens. Only ChatListViewActivity
                    // acts, by forwarding messages to the friend; any other source leaves the
                    // screen open and does nothing.
                    if ("ChatListViewActivity".equals(source)) {
                        Friend friend = item.friend;
                        activity.forwardMessages(friend.userId, 0);
                        activity.finish();
                    }
                } else {
                    // Share-like sources get a result intent carrying groupType 0 and the friend
                    // id; ShareActivity is only the initial target class.
                    Intent betweenIntent = new Intent(activity,
                            ShareActivity.class);
                    Friend friend = item.friend;
                    if (friend != null) {
                        betweenIntent.putExtra("groupType", 0);
                        betweenIntent.putExtra("groupId", "" + friend.userId);

                        // ChatActivity is served differently: the intent is retargeted to
                        // ChatListViewActivity, the album data is attached with albumType "5", and
                        // it is started rather than returned.
                        if ("ChatActivity".equals(source)) {
                            betweenIntent.setClass(activity,
                                    ChatListViewActivity.class);
                            betweenIntent.putExtra("albumType", "5");
                            betweenIntent.putParcelableArrayListExtra("datas",
                                    activity.getAlbumDatas());
                            activity.startActivity(betweenIntent);
                            activity.finish();

                        } else {
                            // The other share-like sources receive the intent as RESULT_OK and the
                            // chooser closes.
                            activity.setResult(Activity.RESULT_OK,
                                    betweenIntent);
                            activity.finish();
                        }
                    } else {
                        // A friend row with no friend object shows a warning and keeps the chooser
                        // open.
                        MessageDialog dialog = new MessageDialog(activity);
                        dialog.setTitle(R.string.warning);
                        dialog.setMessage(R.string.choose_friend_tip);
                        dialog.setSingleButton(R.string.ok,
                                null);
                        dialog.show();
                    }
                }
                break;
            }
            // Type 3 and type 2 rows differ only in the isShowSim flag, which is false here.
            case 3: {
                Contact contact = item.contact;
                selectedGroup = contact;
                showPhoneDialog(contact, false);
                break;
            }
            // Hidden contacts (type 2) ask the picker to show SIM options.
            case 2: {
                Contact contact = item.contact;
                selectedGroup = contact;
                showPhoneDialog(contact, true);
                break;
            }
            // Group taps always send groupType 3 with the circle id and name; the chooser closes
            // after whichever branch runs.
            case 4: {
                GroupInfo group = item.detail;

                String source = activity.getSourceActivity();

                // These four sources take the group back as an activity result.
                if (source != null && (source.equals("ShareActivity")
                        || source.equals("AlbumCameraActivity")
                        || source.equals("PasswordDetalisActivity")
                        || source.equals("ChatActivity"))) {
                    Intent betweenIntent = new Intent(activity,
                            ShareActivity.class);
                    betweenIntent.putExtra("groupType", 3);
                    betweenIntent.putExtra("groupId", ""
                            + group.circleId);
                    betweenIntent.putExtra("groupName",
                            group.groupName);
                    activity.setResult(Activity.RESULT_OK, betweenIntent);
                } else if (source != null && source.equals("NewNoteActivity")) {
                    // NewNoteActivity gets the same result extras; only the intent's target class
                    // differs.
                    Intent betweenIntent = new Intent(activity,
                            NewNoteActivity.class);
                    betweenIntent.putExtra("groupType", 3);
                    betweenIntent.putExtra("groupId", ""
                            + group.circleId);
                    betweenIntent.putExtra("groupName",
                            group.groupName);
                    activity.setResult(Activity.RESULT_OK, betweenIntent);
                } else if (source != null
                        && source.equals("ChatListViewActivity")) {
                    // A chat list source forwards straight to the group by circle id, with no
                    // result set.
                    activity.forwardToGroup(group.circleId);
                } else if (source != null
                        && source.equals("PrivateDocShareActivity")) {
                    // The private document share screen receives the group as a result, like the
                    // branches above.
                    Intent betweenIntent = new Intent(activity,
                            PrivateDocShareActivity.class);
                    betweenIntent.putExtra("groupType", 3);
                    betweenIntent.putExtra("groupId", ""
                            + group.circleId);
                    betweenIntent.putExtra("groupName",
                            group.groupName);
                    activity.setResult(Activity.RESULT_OK, betweenIntent);
                }
                // 跳转到列表
                else {
                    // With no or unknown source, the group chat opens directly, with the group
                    // owner taken from the session's own user id.
                    Intent nativeIntent = new Intent(activity,
                            ChatListViewActivity.class);
                    nativeIntent.putExtra("from", false);
                    nativeIntent.putExtra("groupType", 3);
                    nativeIntent.putExtra("groupId", ""
                            + group.circleId);
                    nativeIntent.putExtra("groupName",
                            group.groupName);
                    nativeIntent.putExtra("groupOwnerId",
                            UserSession.getInstance().getSettingsStore()
                                    .userId);
                    nativeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    nativeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(nativeIntent);
                }

                // Runs for every group branch, so result-based callers get their RESULT_OK on
                // close.
                activity.finish();
                break;
            }
            // The search row needs a typed key; an empty key shows the same warning as a friend
            // row with no friend.
            case 5: {
                if (!TextUtil.isEmpty(searchKey)) {
                    launchPhoneSearch();

                } else {
                    MessageDialog dialog = new MessageDialog(activity);
                    dialog.setTitle(R.string.warning);
                    dialog.setMessage(R.string.choose_friend_tip);
                    dialog.setSingleButton(R.string.ok,
                            null);
                    dialog.show();
                }
                break;
            }
            // Unknown item types are ignored and the tap does nothing.
            default:
                break;
            }

        }
    };

    /**
     * With more than one number, it shows a pick list of labelled numbers plus Cancel. Otherwise
     * it goes straight on; a single number is taken as index 0 in the picker path.
     */
    public final void showPhoneDialog(Contact contact, final boolean isShowSim) {
        if (contact.numbers.size() > 1) {
            // 如果联系人有超过一个手机号码，则提示用户选择
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            List<String> items = new ArrayList<String>();
            for (int i = 0; i < contact.numbers.size(); i++) {
                PhoneNumber2 pn = contact.numbers.get(i);
                // Each entry reads as "label:number", using getPhoneLabel for the type.
                items.add(getPhoneLabel(pn.typeCode, activity) + ":" + pn.number);
            }
            // 添加"取消", 注意！！！调整这里的顺序，记得调整后面的onclick方法的逻辑
            int last = items.size() + 1;
            // Sized for the numbers plus Cancel, so toArray fills it without growing.
            String[] results = new String[last];
            items.add(activity.getString(R.string.cancel));
            items.toArray(results);
            builder.setItems(results, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel closes the dialog and leaves selectedPhoneIndex unchanged.
                    if (which == last - 1) {
                        // 取消按钮选中, 直接返回
                        return;
                    }

                    // The list order matches contact.numbers, so which indexes that list directly.
                    selectedPhoneIndex = which;
                    // Section 0 opens PrivateSelectPhoneNumberActivity with no extras and closes
                    // the chooser; the selection stays only in this adapter.
                    if (sectionType == 0) {
                        Intent intent = new Intent(activity,
                                PrivateSelectPhoneNumberActivity.class);
                        activity.startActivity(intent);
                        activity.finish();

                    } else {
                        // Other sections open the number picker for a result (request code 2),
                        // passing the owner's stored phone entries and the SIM flag.
                        Intent intent = new Intent(activity,
                                PrivatePhoneNumberSelectToUseForRestActivity.class);
                        intent.putExtra("from", "ChooseFriendActivity");
                        intent.putExtra("is_show_sim", isShowSim);
                        intent.putExtra("title", "query_text");
                        intent.putParcelableArrayListExtra(
                                "phone_list",
                                TelviVexTableOperation
                                        .getAllPhoneBeansForUser(
                                                ownerId + "",
                                                "query_text"));

                        activity.startActivityForResult(intent, 2);
                    }

                }
            });
            builder.create().show();

        } else if (sectionType == 0) {
            // 只有一个号码
            Intent intent = new Intent(activity,
                    PrivateSelectPhoneNumberActivity.class);
            // Same section 0 path as in the dialog, taken when the contact has one number or none.
            activity.startActivity(intent);
            activity.finish();
        } else {
            // 只有一个号码
            Intent intent = new Intent(activity,
                    PrivatePhoneNumberSelectToUseForRestActivity.class);
            // Same picker launch as the dialog path, but with the index fixed at 0 because there
            // is nothing to choose.
            intent.putExtra("from", "ChooseFriendActivity");
            intent.putExtra("is_show_sim", isShowSim);
            selectedPhoneIndex = 0;
            intent.putExtra("title", "query_text");
            intent.putParcelableArrayListExtra(
                    "phone_list",
                    TelviVexTableOperation.getAllPhoneBeansForUser(ownerId
                            + "", "query_text"));
            activity.startActivityForResult(intent, 2);
        }
    }

    /**
     * Turns a phone type code into a localized label. Only codes 1–10, 14 and 19 have their own
     * text; every other code, for example 17, falls back to the mobile label, just like code 2.
     */
    public final String getPhoneLabel(int typeCode, Context context) {
        String type;
        switch (typeCode) {
        case 1:
            type = context.getResources().getString(
                    R.string.number_tip_familyphone);
            break;
        case 2:
            type = context.getResources().getString(R.string.number_tip_mobile);
            break;
        case 3:
            type = context.getResources().getString(
                    R.string.number_tip_workphone);
            break;
        case 4:
            type = context.getResources()
                    .getString(R.string.number_tip_workfax);
            break;
        case 5:
            type = context.getResources().getString(
                    R.string.number_tip_familyfax);
            break;
        case 6:
            type = context.getResources().getString(R.string.number_tip_pager);
            break;
        case 7:
            type = context.getResources().getString(
                    R.string.number_tip_otherphone);
            break;
        case 8:
            type = context.getResources()
                    .getString(R.string.number_tip_callback);
            break;
        case 9:
            type = context.getResources().getString(
                    R.string.number_tip_carphone);
            break;
        case 10:
            type = context.getResources().getString(
                    R.string.number_tip_companymain);
            break;
        case 14:
            type = context.getResources().getString(R.string.number_tip_radio);
            break;
        case 19:
            type = context.getResources().getString(
                    R.string.number_tip_assistant);
            break;
        default:
            type = context.getResources().getString(R.string.number_tip_mobile);
            break;
        }

        return type;
    }

    /**
     * Inflates a row on first use and stores its views in a ViewHolder tag. In both cases it
     * clears per-row state that bindView may not reset for every item type.
     */
    public final View getHolderView(View convertView) {
        ViewHolder holder;
        View view = convertView;
        if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(activity).inflate(
                    R.layout.choose_all_contacts_adapter_item, null);

            holder.nameText = (TextView) view
                    .findViewById(R.id.choose_friend_item_friend_name_textview);
            holder.nullMsgIcon = (ImageView) view
                    .findViewById(R.id.iv_null_msg_choose_friend);
            holder.headImage = (ImageView) view
                    .findViewById(R.id.choose_friend_item_head_imageView);
            holder.headLayout = (RelativeLayout) view
                    .findViewById(R.id.head_image_layout);
            holder.categoryBar = (RelativeLayout) view
                    .findViewById(R.id.item_category_bar);
            holder.categoryText = (TextView) view
                    .findViewById(R.id.item_category_textView);
            holder.itemLayout = (RelativeLayout) view
                    .findViewById(R.id.choose_friend_item_relativelayout);
            holder.rightIcon = (ImageView) view
                    .findViewById(R.id.iv_msg_choose_contact_right);
            holder.enterText = (TextView) view
                    .findViewById(R.id.iv_msg_choose_contact_enter_textview);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A previous binding may have hidden the header bar; it is shown again and
            // setCategoryVisibility then decides for this position.
            holder.categoryBar.setVisibility(View.VISIBLE);
        }
        // Friend rows tag the image with their avatar id for contactLoader, so the stale tag is
        // dropped before rebinding.
        holder.headImage.setTag(null);
        // The arrow and the enter text belong only to the search row, which turns them back on.
        holder.rightIcon.setVisibility(View.GONE);
        holder.enterText.setVisibility(View.GONE);

        return view;
    }

    // 模型数据
    public static class ViewHolder {
        public ImageView headImage;
        public TextView nameText;
        /**
         * Shown between consecutive rows of the same kind and hidden on the last row of a run.
         */
        public ImageView nullMsgIcon;
        public RelativeLayout headLayout;
        public RelativeLayout itemLayout;
        public RelativeLayout categoryBar;
        public TextView categoryText;
        public ImageView rightIcon;
        public TextView enterText;
    }

    /**
     * 绑定数据到View, 填充每一个item
     */
    public final void bindView(int position, View view, ViewHolder holder) {
        // 设置好友或则群组或则关键字
        ContactItem item = (ContactItem) getItem(position);
        ContactItem showNextItem = null;
        // The next row decides nullMsgIcon: it stays visible only when the next row has the same
        // itemType, so the last row of a section hides it. With 5 items, rows 0–3 look ahead,
        // while row 4 gets null and hides the icon.
        if (position + 1 < items.size()) {
            showNextItem = (ContactItem) getItem(position + 1);
        }

        // Cleared first so a row bound to a null item is not left clickable with an old item's
        // tag.
        holder.itemLayout.setOnClickListener(null);
        // A null item leaves the row in the reset state from getHolderView.
        if (item != null) {
            // 设置好友列表为可见
            holder.nullMsgIcon.setVisibility(View.VISIBLE);
            holder.headLayout.setVisibility(View.VISIBLE);

            // The search row paints the name blue, so the colour is reset to black for every other
            // kind.
            holder.nameText.setTextColor(activity.getResources().getColor(
                    R.color.contact_text_color_black));

            // 如果是好友,来显示
            showNameIfFriend(item.itemType, holder);

            holder.itemLayout.setTag(item);
            holder.itemLayout.setOnClickListener(itemClickListener);

            // 设置好友内容
            switch (item.itemType) {
            // The search row always shows the phone-number header, hides the avatar and reads To
            // "key" in blue.
            case 5: {
                holder.rightIcon.setVisibility(View.VISIBLE);
                holder.enterText.setVisibility(View.VISIBLE);
                holder.nullMsgIcon.setVisibility(View.GONE);
                // 显示手机号码拨号
                holder.categoryBar.setVisibility(View.VISIBLE);
                holder.categoryText.setText(activity
                        .getString(R.string.Key_6079_phone_number));

                holder.headLayout.setVisibility(View.GONE);
                holder.nameText.setText("To \"" + searchKey
                        + "\"");
                holder.nameText.setTextColor(activity.getResources().getColor(
                        R.color.color_3095fc));
                break;
            }
            case 1: {
                Friend friend = item.friend;

                // The friends header sits at indexOffset; with indexOffset 0, row 0 gets it.
                setCategoryVisibility(position, indexOffset,
                        R.string.cysano_friend, holder);

                // An avatar id of 0 shows the placeholder directly; any other id is tagged on the
                // view and fetched by contactLoader.
                long avatarId = friend.phoId;

                // 没有头像
                if (avatarId == 0) {
                    holder.headImage.setImageResource(R.drawable.contact_friend_bg);
                } else {
                    holder.headImage.setTag(avatarId);
                    contactLoader.display(holder.headImage, friend.phoId);
                }

                // highlightText sets the text itself, including the plain name when there is no
                // match.
                if (isHighlight == true) {
                    highlightText(holder.nameText, friend.getName());
                } else {
                    holder.nameText.setText(friend.getName());
                }

                if (showNextItem != null
                        && showNextItem.itemType == 1) {
                    holder.nullMsgIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.nullMsgIcon.setVisibility(View.GONE);
                }

                break;
            }
            case 4: {
                GroupInfo circle = item.detail;

                // A group photo, when present, is rounded before display; otherwise the generic
                // circle image is used.
                Bitmap bitmap = circle.getPhoto();
                if (isHighlight == true) {
                    highlightText(holder.nameText, circle.groupName);
                } else {
                    holder.nameText.setText(circle.groupName);
                }

                if (bitmap != null) {
                    bitmap = BitmapUtils.toRoundedBitmap(bitmap, 2000);
                    holder.headImage.setImageBitmap(bitmap);
                } else {
                    holder.headImage.setImageResource(R.drawable.circle);
                }

                // The groups header follows the friends. With indexOffset 0 and friendCount 3, it
                // lands on row 3.
                setCategoryVisibility(position, indexOffset + friendCount,
                        R.string.my_circles, holder);

                if (showNextItem != null
                        && showNextItem.itemType == 4) {
                    holder.nullMsgIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.nullMsgIcon.setVisibility(View.GONE);
                }

                break;
            }
            case 3: {
                Contact contact = item.contact;

                // The type 3 header sits after all four counts. With offsets 0, 3, 2 and
                // firstItemIndex 4, it lands on row 9.
                setCategoryVisibility(position, indexOffset + friendCount
                        + hiddenContactCount + firstItemIndex,
                        R.string.pull_in_contacts_visible, holder);

                // Type 3 photos come from imageLoader by the contact's photo id.
                imageLoader.requestPhoto(holder.headImage, contact.photoId);

                if (isHighlight == true) {
                    highlightText(holder.nameText, contact.getDisplayName());
                } else {
                    holder.nameText.setText(contact.getDisplayName());
                }

                PhoneNumber2 phone2 = contact.numbers.get(0);

                if (showNextItem != null
                        && showNextItem.itemType == 3) {
                    holder.nullMsgIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.nullMsgIcon.setVisibility(View.GONE);
                }

                break;
            }

            case 2: {
                Contact contact = item.contact;

                // The type 2 header follows friends and the hidden-contact count. With offsets 0,
                // 3 and 2, it lands on row 5.
                setCategoryVisibility(position, indexOffset + friendCount
                        + hiddenContactCount, R.string.contacts_hidden_contacts,
                        holder);

                // Type 2 images come from circleLoader, keyed by contact id rather than photo id.
                circleLoader.setImageWithDiskCache(holder.headImage,
                        contact.contactId);

                if (isHighlight == true) {
                    highlightText(holder.nameText, contact.getDisplayName());
                } else {
                    holder.nameText.setText(contact.getDisplayName());
                }

                PhoneNumber2 phone2 = contact.numbers.get(0);

                if (showNextItem != null
                        && showNextItem.itemType == 2) {
                    holder.nullMsgIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.nullMsgIcon.setVisibility(View.GONE);
                }

                break;
            }

            default:
                break;
            }

        }
    }

    /**
     * Only friend rows force the name visible; other kinds leave its visibility as it is.
     */
    public final void showNameIfFriend(int itemType, ViewHolder holder) {
        if (itemType == 1) {
            holder.nameText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The title shows only on the row whose position equals the section start passed in; every
     * other row hides the bar, so a wrong offset drops or moves the header.
     */
    public final void setCategoryVisibility(int position, int contactBeginItem,
            int title, ViewHolder holder2) {
        // 分组的第一项显示标题
        if (position == contactBeginItem) {
            holder2.categoryBar.setVisibility(View.VISIBLE);
            holder2.categoryText.setText(title);
        } else {
            holder2.categoryBar.setVisibility(View.GONE);
        }
    }

    /**
     * Loading resumes when the list stops and pauses during a fling; touch scrolling changes
     * neither.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            resumeLoading();
        } else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            pauseLoading();
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // do nothing
    }

    /**
     * Pauses the same two loaders as stopLoading; circleLoader is not paused.
     */
    public void pauseLoading() {
        if (imageLoader != null) {
            imageLoader.pause();
        }

        if (contactLoader != null) {
            contactLoader.pause();
        }
    }

    public void resumeLoading() {
        if (imageLoader != null) {
            imageLoader.resume();
        }

        if (contactLoader != null) {
            contactLoader.resume();
        }
    }

    // 打开另一个activity进入搜索
    public final void launchPhoneSearch() {
        // The key is reduced to digits before use. Mode 0 shows the no-number dialog instead;
        // otherwise the digits are stored on the activity and passed to the picker with the
        // owner's flagged phone entries, for a result with request code 2.
        String phone = this.searchKey;
        if (!TextUtil.isEmpty(phone)) {
            phone = PhoneNumberUtils.keepDigits(phone);
            if (mode == 0) {
                showNoNumberDialog();
            } else {
                activity.typedPhone = phone;
                Intent intent = new Intent(activity,
                        PrivatePhoneNumberSelectToUseForRestActivity.class);
                intent.putExtra("from", "ChooseFriendActivity");
                intent.putExtra("is_show_sim", false);
                intent.putExtra("title", "query_text");
                intent.putExtra("search_input_phone_number",
                        phone);
                intent.putParcelableArrayListExtra(
                        "phone_list",
                        TelviVexTableOperation.getPhoneBeansForUserFlagged(
                                ownerId + "",
                                "query_text",
                                true));
                activity.startActivityForResult(intent, 2);
            }
        }
    }

    /**
     * Takes effect on the next bind; it does not redraw by itself.
     */
    public void setHighlightEnabled(boolean b) {
        isHighlight = b;
    }

    /**
     * Replaces the rows and maps indexFr, indexCon, indexCate and indexWholeAreaOffset onto the
     * four header offsets before redrawing. The alphabet map is not rebuilt here.
     */
    public void updateData(ArrayList<ContactItem> list, int indexFr,
            int indexCon, int indexCate, int indexWholeAreaOffset) {
        this.items = list;
        this.friendCount = indexFr;
        this.firstItemIndex = indexCon;
        this.hiddenContactCount = indexCate;
        this.indexOffset = indexWholeAreaOffset;

        notifyDataSetChanged();
    }

    /**
     * Read by the search row text, by highlighting and by launchPhoneSearch; it does not trigger a
     * redraw by itself.
     */
    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * If the owner already has an active number, it shows an informational dialog with OK only.
     * Otherwise it offers to get one, which opens PrivateSelectPhoneNumberActivity while leaving
     * the chooser open.
     */
    public void showNoNumberDialog() {

        if (TelviVexTableOperation.hasActiveTelviVex("" + ownerId)) {
            MessageDialog dialog = new MessageDialog(activity);
            dialog.setTitle(R.string.choose_friend_tip_no_buy_dialog_title);
            dialog.setMessage(R.string.choose_friend_tip_buy_dialog_content);
            dialog.setSingleButton(R.string.ok,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                        }
                    });
            dialog.show();

        } else {
            MessageDialog dialog = new MessageDialog(activity);
            dialog.setTitle(R.string.choose_friend_tip_no_buy_dialog_title);
            dialog.setMessage(R.string.key_get_new_number_tip);
            dialog.setPositiveButton(R.string.cancel,
                    null);
            dialog.setNegativeButton(R.string.Key_6331_get_now,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity,
                                    PrivateSelectPhoneNumberActivity.class);
                            activity.startActivity(intent);
                        }
                    });
            dialog.show();
        }
    }

    /**
     * 高亮
     */
    public final void highlightText(TextView nameText, String contactsName) {

        // Returns without touching the TextView when highlighting is off or the key is empty.
        if (isHighlight == false || TextUtil.isEmpty(searchKey)) {
            return;
        }

        // 匹配名称
        String filterName = searchKey.toLowerCase();
        String nameHighLight = contactsName.toLowerCase();
        int indexName = nameHighLight.indexOf(filterName);
        SpannableString homeHead = new SpannableString(contactsName);

        if (-1 != indexName) {
            ForegroundColorSpan hlSpan = new ForegroundColorSpan(activity
                    .getResources().getColor(R.color.color_3095fc));

            homeHead.setSpan(hlSpan, indexName, indexName + searchKey.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Set even without a match, so the plain name still shows.
        nameText.setText(homeHead);
    }

}
