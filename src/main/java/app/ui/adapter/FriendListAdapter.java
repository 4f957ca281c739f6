/*
 * Backs an Android list that mixes friends, pending invites, private phone numbers, hidden contact
 * groups and fixed rows such as add buttons and a guide row. refreshItems flattens the source
 * lists into items, whose sequence codes pick each row's kind. getView inflates one shared layout,
 * hides every optional part, then hands the row to one bind method per code. Most bind methods
 * check neighbouring rows to decide on section headers, so they depend on the order refreshItems
 * builds. searchMode drops the fixed, invite and phone rows, and keyword then drives highlighting.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.billing.android.AndroidPaySubsManager;
import app.callhistory.CallRecord;
import app.contacts.Contact;
import app.crypto.CryptoManager;
import app.friends.SequencedPayload;
import app.guide.GuideManager;
import app.session.UserSession;
import app.util.ContactPhotoLoader;
import app.util.DateUtil;
import app.util.ImageLoader;
import app.util.Logger;
import app.util.PhotoLoader;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.telvivex.bean.PhoneBean;

/**
 * 自定义列表适配器
 */
public class FriendListAdapter extends BaseAdapter {
    /**
     * Source lists read by refreshItems; they are stored as given, so a later change to a caller's
     * list shows up only after refreshItems runs again.
     */
    public List<Friend> friends;
    public List<Friend> inviteFriends;
    /**
     * Rows the list shows, rebuilt by refreshItems or replaced by setItems; each row's sequence
     * selects its binder in getView, and its payload holds a Friend, Contact or PhoneBean
     * depending on that code.
     */
    public List<SequencedPayload> items;
    /**
     * Type 7 rows come from here; when it is null or empty, the phone section has only its add
     * row, with addPhoneBottom visible.
     */
    public List<PhoneBean> phoneNumbers;// 电话号码列表

    public Context context;
    /**
     * When true, refreshItems lists only friends and groups, and bindFriend and bindGroup place
     * the header and nullImage by position rather than by neighbour type.
     */
    public boolean searchMode;
    public ImageLoader imageLoader;
    public PhotoLoader photoLoader;
    public ContactPhotoLoader avatarLoader;

    /**
     * Used only to decide whether a friend's call and message frames are enabled, by checking for
     * an RSA key for that friend.
     */
    public CryptoManager friendChecker;
    /**
     * Shared listener attached to call, message, info, guide and password views; the bind methods
     * set tags on those views before attaching it.
     */
    public View.OnClickListener clickListener;
    public List<Contact> hiddenGroups;
    public List<Contact> pendingGroups = null;
    public boolean checkMode;
    public HashMap<Long, List<CallRecord>> memberMap = null;
    /**
     * Search text read by highlightKeyword; the empty default turns highlighting off.
     */
    public String keyword = "";

    /**
     * Builds the three loaders with the same placeholder drawable and fills items at once, so the
     * list has rows before any update call; phoneNumbers stays null here, so no phone rows are
     * added.
     */
    public FriendListAdapter(Context context, List<Friend> friends, List<Friend> inviteFriends,
                             List<Contact> hiddenGroups, View.OnClickListener clickListener) {
        this.context = context;
        this.friends = friends;
        this.inviteFriends = inviteFriends;
        items = new ArrayList<>();
        this.clickListener = clickListener;

        imageLoader = new ImageLoader(context, R.drawable.contact_friend_bg);
        photoLoader = new PhotoLoader(context, R.drawable.contact_friend_bg);
        avatarLoader = new ContactPhotoLoader(context, R.drawable.contact_friend_bg);
        friendChecker = new CryptoManager();
        this.hiddenGroups = hiddenGroups;
        refreshItems();
    }

    /**
     * Same as the shorter constructor but also takes phoneNumbers, assigned before refreshItems
     * because refreshItems reads it to add type 7 rows.
     */
    public FriendListAdapter(Context context, List<Friend> friends, List<Friend> inviteFriends,
                             List<Contact> hiddenGroups, View.OnClickListener clickListener, List<PhoneBean> phoneNumbers) {
        this.context = context;
        this.friends = friends;
        this.inviteFriends = inviteFriends;
        items = new ArrayList<>();
        this.clickListener = clickListener;

        imageLoader = new ImageLoader(context, R.drawable.contact_friend_bg);
        photoLoader = new PhotoLoader(context, R.drawable.contact_friend_bg);
        avatarLoader = new ContactPhotoLoader(context, R.drawable.contact_friend_bg);
        friendChecker = new CryptoManager();
        this.hiddenGroups = hiddenGroups;
        this.phoneNumbers = phoneNumbers;
        refreshItems();
    }

    /**
     * Rebuilds items in a fixed order. Outside search mode, with guides on, one invite, two
     * friends, one phone and one group, the codes are 102, 101, 2, 1, 1, 99, 7, 103, 6, 100; in
     * search mode the same data gives 1, 1, 6. The bind methods rely on this order when they check
     * the previous row's code. It does not notify the list, so the view is refreshed separately.
     */
    public final void refreshItems() {
        // Cleared in place, so a list handed in through setItems is emptied as well when this
        // runs.
        items.clear();

        // Added only outside search mode, matching getView, which binds type 102 only then.
        if (!searchMode && GuideManager.shouldShowGuides(context)) {
            // Fixed rows carry an empty Friend only so every row has a payload; the binders for
            // these codes read nothing from it.
            SequencedPayload setGuideBean = new SequencedPayload();
            setGuideBean.sequence = 102;
            Friend friends = new Friend();
            setGuideBean.payload = friends;
            items.add(setGuideBean);
        }
        // In search mode only friends and groups are listed.
        if (!searchMode) {
            // My Circle
            SequencedPayload myCircleBean = new SequencedPayload();
            myCircleBean.sequence = 101;
            Friend myCircleFriend = new Friend();
            myCircleBean.payload = myCircleFriend;
            items.add(myCircleBean);
        }

        // Invites sit between the 101 row and the friends, so when invites exist the friends
        // header is drawn on the first invite rather than on the first friend.
        if (inviteFriends != null && inviteFriends.size() > 0 && !searchMode) {
            for (Friend friend : inviteFriends) {
                SequencedPayload inviteFriendBean = new SequencedPayload();
                inviteFriendBean.sequence = 2;// 对邀请的好友列表进行标记
                inviteFriendBean.payload = friend;
                items.add(inviteFriendBean);
            }
        }

        if (friends != null && friends.size() > 0) {
            for (Friend friend : friends) {
                SequencedPayload friendBean = new SequencedPayload();
                friendBean.sequence = 1;// type 1: my friend list
                friendBean.payload = friend;
                items.add(friendBean);
            }
        }
        // Type 99 closes the friends section; its binder draws the friends header itself when no
        // invite or friend rows sit between it and the 101 row.
        if (!searchMode) { // 非搜索状态下才显示加号布局
            SequencedPayload addFriendBean = new SequencedPayload();
            addFriendBean.sequence = 99;
            Friend addFriend = new Friend();
            addFriendBean.payload = addFriend;
            items.add(addFriendBean);
        }
        if (phoneNumbers != null && phoneNumbers.size() > 0 && !searchMode) {
            for (PhoneBean phoneBean : phoneNumbers) {
                SequencedPayload payload = new SequencedPayload();
                payload.sequence = 7; //藏号类型
                payload.payload = phoneBean;
                items.add(payload);
            }
        }
        if (!searchMode) {
            SequencedPayload addPhoneNumberBean = new SequencedPayload();
            addPhoneNumberBean.sequence = 103;
            Friend addPhoneNumberFriend = new Friend();
            addPhoneNumberBean.payload = addPhoneNumberFriend;
            items.add(addPhoneNumberBean);
        }

        // Groups are added in both modes, so in search mode with no friends a group is the first
        // row and draws its own header.
        if (hiddenGroups != null && hiddenGroups.size() > 0) {
            for (Contact group : hiddenGroups) {
                SequencedPayload hiddenGroupBean = new SequencedPayload();
                hiddenGroupBean.sequence = 6;// type 6: group
                hiddenGroupBean.payload = group;
                items.add(hiddenGroupBean);
            }
        }

        if (!searchMode) { // 非搜索状态下才显示加号布局
            SequencedPayload addFriendBean = new SequencedPayload();
            addFriendBean.sequence = 100;
            Friend addFriend = new Friend();
            addFriendBean.payload = addFriend;
            items.add(addFriendBean);
        }
    }

    /**
     * Fills the name and avatar of a group row. Search mode highlights displayName while normal
     * mode shows getName(context), so the two modes can show different text for the same group.
     */
    public final void bindGroupContent(Contact group, int position, final ViewHolder holder) {
        String groupName = group.getName(context);
        if (searchMode) {
            highlightKeyword(holder.nameText, group.displayName);
        } else {
            holder.nameText.setText(groupName);
        }

        // A group with a photo has its background cleared before the cached image is set; a group
        // with photoId 0 keeps whatever background the view already has.
        if (group.photoId != 0) {
            holder.avatarImage.setBackgroundDrawable(null);
        }

        imageLoader.setImageFromCache(holder.avatarImage, group);

    }

    public boolean isCheckMode() {
        return checkMode;
    }

    /**
     * Pauses only photoLoader and avatarLoader; imageLoader, used for group and hidden contact
     * avatars, is not affected.
     */
    public void pauseImages() {
        if (photoLoader != null)
            photoLoader.pause();
        if (avatarLoader != null)
            avatarLoader.pause();
    }

    public void release() {

    }

    /**
     * Counterpart of pauseImages, resuming the same two loaders.
     */
    public void resumeImages() {
        if (photoLoader != null)
            photoLoader.resume();
        if (avatarLoader != null)
            avatarLoader.resume();
    }

    /**
     * Stores the caller's list itself and sets searchMode without rebuilding or notifying; null
     * becomes an empty list so getCount returns 0. A later refreshItems clears and refills that
     * same list.
     */
    public void setItems(List<SequencedPayload> items, boolean searchMode) {
        if (items == null)
            this.items = new ArrayList<>();
        else
            this.items = items;

        this.searchMode = searchMode;
    }

    @Override
    public int getCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // List.get throws for an index outside items, so the bind methods check bounds before
        // reading neighbour rows.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a row's id changes whenever rows are added or removed
        // above it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every row kind uses the same friends_child_item layout, so one ViewHolder holds every
        // view any kind needs; recycled views get it back from the view tag.
        View myFriendView = convertView;
        ViewHolder holder;

        if (myFriendView == null) {
            holder = new ViewHolder();
            myFriendView = LayoutInflater.from(this.context).inflate(R.layout.friends_child_item, null);
            holder.myFriendLayout = (RelativeLayout) myFriendView.findViewById(R.id.myfriend_relative);
            holder.childLayout = (RelativeLayout) myFriendView.findViewById(R.id.friends_child_relative);
            holder.myFriendText = (TextView) myFriendView.findViewById(R.id.myfriend_textView);
            holder.nameText = (TextView) myFriendView.findViewById(R.id.friends_child_item_name_textview);
            holder.inviteLayout = (LinearLayout) myFriendView.findViewById(R.id.friends_child_item_invite_ll);
            holder.inviteNameText = (TextView) myFriendView.findViewById(R.id.friends_invite_item_name_textview);
            holder.callImage = (ImageView) myFriendView.findViewById(R.id.friends_child_item_call_imageView);
            holder.messageImage = (ImageView) myFriendView.findViewById(R.id.friends_child_item_message_imageView);
            holder.avatarImage = (ImageView) myFriendView.findViewById(R.id.friends_child_item_imageView);
            holder.rightLayout = (RelativeLayout) myFriendView.findViewById(R.id.friends_child_right_relativelayout);
            holder.acceptLayout = (RelativeLayout) myFriendView.findViewById(R.id.friends_child_item_accept_relativelayout);
            holder.privateGuideLayout = (FrameLayout) myFriendView.findViewById(
                    R.id.friends_private_contact_guide_framelayout);
            holder.nullImage = (ImageView) myFriendView.findViewById(R.id.null_imageView);
            holder.newCircleText = (TextView) myFriendView.findViewById(R.id.friends_me_head_new_circle_textview);
            holder.itemFrame = (FrameLayout) myFriendView.findViewById(R.id.friends_child_item_framelayout);
            holder.checkInfoButton = (Button) myFriendView.findViewById(R.id.friends_child_item_check_info);
            holder.callFrame = (FrameLayout) myFriendView.findViewById(R.id.friends_child_item_call_framelayout);
            holder.messageFrame = (FrameLayout) myFriendView.findViewById(R.id.friends_child_item_message_framelayout);
            holder.addFriendBottom = (RelativeLayout) myFriendView.findViewById(R.id.add_friend_bottom_relativeLayout);
            holder.addPrivateContactBottom = (RelativeLayout) myFriendView
                    .findViewById(R.id.add_private_contact_bottom_relativeLayout);
            holder.setPasswordLayout = (RelativeLayout) myFriendView
                    .findViewById(R.id.set_master_password_relative);
            holder.phoneRightLayout = (RelativeLayout) myFriendView.findViewById(R.id.phone_number_right_relativelayout);
            holder.daysText = (TextView) myFriendView.findViewById(R.id.phone_number_days_texts_textview);
            holder.addPhoneBottom = (RelativeLayout) myFriendView.findViewById(R.id.add_phone_number_bottom_relativeLayout);
            holder.phoneCellLayout = (RelativeLayout) myFriendView.findViewById(R.id.phone_number_cell_relative);
            holder.textRelative = (RelativeLayout) myFriendView.findViewById(R.id.friends_textview_relative);
            holder.phoneNameText = (TextView) myFriendView.findViewById(R.id.phone_number_name_textview);
            myFriendView.setTag(holder);
        } else {
            holder = (ViewHolder) myFriendView.getTag();
        }
        // Each part that one row kind shows and another hides is reset here before binding,
        // because a recycled view may last have been bound as a different kind; a binder then only
        // turns on what it uses.
        holder.childLayout.setBackgroundResource(R.drawable.chat_listitem_background);
        SequencedPayload friendBean = (SequencedPayload) getItem(position);
        holder.addFriendBottom.setVisibility(View.GONE);
        holder.addPrivateContactBottom.setVisibility(View.GONE);
        holder.inviteLayout.setVisibility(View.GONE);
        holder.nameText.setVisibility(View.VISIBLE);
        holder.acceptLayout.setVisibility(View.GONE);
        holder.nullImage.setVisibility(View.VISIBLE);
        holder.rightLayout.setVisibility(View.GONE);
        holder.newCircleText.setVisibility(View.GONE);
        holder.avatarImage.setTag(null);
        holder.childLayout.setVisibility(View.VISIBLE);
        holder.setPasswordLayout.setVisibility(View.GONE);
        holder.phoneRightLayout.setVisibility(View.GONE);
        holder.avatarImage.setVisibility(View.VISIBLE);
        holder.addPhoneBottom.setVisibility(View.GONE);
        holder.textRelative.setVisibility(View.VISIBLE);
        holder.phoneCellLayout.setVisibility(View.GONE);

        // Fixed row codes are bound only outside search mode, so a list from setItems that holds
        // them while searchMode is true falls through to the debug log and keeps only the reset
        // state.
        if (friendBean.sequence == 101 && !searchMode) {// my circle
            bindMyCircle(holder, position); // myCircle
        } else if (friendBean.sequence == 2) {// 邀请的好友
            Friend inviteFriend = (Friend) friendBean.payload;
            holder.childLayout.setBackgroundResource(R.drawable.chat_listitem_background);
            // An invite row whose Friend lacks the isInviteFriend flag is left as the reset above
            // made it.
            if (inviteFriend.isInviteFriend) {
                bindInviteFriend(inviteFriend, holder, position);
            }
        } else if (friendBean.sequence == 1) {// 具体的好友列表（包括联系人和头部）
            Friend friend = (Friend) friendBean.payload;
            // For friend rows userId holds kID; invite rows put the friend's userId in the same
            // field instead.
            holder.userId = friend.kID; // friend
            bindFriend(friend, holder, position); // friend head or myfriends
            // receive new friend
            if (friend.isNew == 1) { // 1：新好友 0：不是
                holder.childLayout.setBackgroundResource(R.drawable.chat_listitem_new_background);
            } else {
                holder.childLayout.setBackgroundResource(R.drawable.chat_listitem_background);
            }
        } else if (friendBean.sequence == 99 && !searchMode) {//加好友按钮
            bindAddFriend((Friend) friendBean.payload, holder, position); //add friend
        } else if (friendBean.sequence == 6) {//6 ： group
            Contact group = (Contact) friendBean.payload;
            holder.groupId = group.modifyTime;
            holder.groupType = group.contactId;
            bindGroup(group, holder, position); // group
        } else if (friendBean.sequence == 100 && !searchMode) {//100：加隐私联系人 显示加号结束
            bindAddPrivateContact((Friend) friendBean.payload, holder, position); // AddPrivateContact
        } else if (friendBean.sequence == 3) {// private contacts
            Contact hiddenContact = (Contact) friendBean.payload;
            holder.childLayout.setBackgroundResource(R.drawable.chat_listitem_background);
            bindHiddenContact(hiddenContact, holder, position);
        } else if (102 == friendBean.sequence && !searchMode) { // set master password
            bindMasterPasswordEntry(holder);
        } else if (7 == friendBean.sequence && !searchMode) {//藏号
            PhoneBean bean = (PhoneBean) friendBean.payload;
            holder.phoneCellLayout.setTag(bean);
            bindPhoneNumber(bean, position, holder);
        } else if (103 == friendBean.sequence && !searchMode) {//103：加号码 显示加号
            bindAddPhoneNumber((Friend) friendBean.payload, position, holder);
        } else {
            Logger.logDebug("FriendAdapter", "other type  friendBean.type =" + friendBean.sequence);
        }

        return myFriendView;
    }

    /**
     * Swaps in new friend, invite and group lists and rebuilds items, keeping the current
     * phoneNumbers; like refreshItems it does not notify the list.
     */
    public void updateData(List<Friend> friends, List<Friend> invites, boolean searchMode, List<Contact> hiddenGroups) {
        this.friends = friends;
        this.inviteFriends = invites;
        this.searchMode = searchMode;
        this.hiddenGroups = hiddenGroups;
        refreshItems();
    }

    /**
     * 更新数据时同时更新电话号码列表
     */
    public void updateDataWithPhones(List<Friend> friends, List<Friend> invites, boolean searchMode,
                                     List<Contact> hiddenGroups, List<PhoneBean> phones) {
        // Same as updateData but also replaces phoneNumbers before the rebuild, which refreshItems
        // needs in order to produce the new phone rows.
        this.friends = friends;
        this.inviteFriends = invites;
        this.searchMode = searchMode;
        this.hiddenGroups = hiddenGroups;
        this.phoneNumbers = phones;
        refreshItems();
    }

    public void setCheckMode(boolean mode) {
        this.checkMode = mode;
        // Unlike the update methods, this notifies the list at once, which makes visible rows go
        // through getView again.
        notifyDataSetChanged();
    }

    /**
     * 设置文本左侧缩进
     */
    public final void setIndent(TextView view, int indent) {
        // Replaces the view's layout params entirely: wrap_content both ways, the given left
        // margin in pixels and left alignment to the parent, so any other rule from the layout
        // file is dropped. Callers pass pixel sizes from space_10 for the add-phone row and
        // space_15 for phone rows.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(indent, 0, 0, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        view.setLayoutParams(layoutParams);
    }

    public void setKeyword(String keyword) {
        // Nothing is redrawn here; the new keyword takes effect the next time rows bind.
        this.keyword = keyword;
    }

    /**
     * set add friend entry
     */
    public final void bindAddFriend(Friend addFriend, ViewHolder holder, int position) {
        // The previous row decides the header: only when it is the 101 row, meaning no invite or
        // friend rows exist, does this row carry the friends header. With rows 101, 99 the header
        // is shown; with 101, 2, 99 it is not, because the invite row already drew it.
        SequencedPayload friendEntry = null;

        if (position - 1 >= 0) {
            friendEntry = (SequencedPayload) getItem(position - 1);
        }

        holder.newCircleText.setVisibility(View.GONE);
        holder.nameText.setText(context.getResources().getString(R.string.friends_add_friends));

        holder.rightLayout.setVisibility(View.GONE);

        if (friendEntry != null && friendEntry.sequence == 101 && !searchMode) {
            holder.myFriendLayout.setVisibility(View.VISIBLE);
            holder.myFriendText.setText(context.getString(R.string.cysano_friend));
        } else {
            holder.myFriendLayout.setVisibility(View.GONE);
        }

        // The bottom block appears only when both friend and invite lists are null or empty, the
        // same case in which this row also shows the header.
        if ((friends == null || friends.size() == 0) && (inviteFriends == null || inviteFriends.size() == 0)) {
            holder.addFriendBottom.setVisibility(View.VISIBLE);
        }
        holder.avatarImage.setImageResource(R.drawable.contact_add_friend_head);
        holder.nullImage.setVisibility(View.GONE);
    }

    /**
     * set add phone number entry
     */
    public final void bindAddPhoneNumber(Friend addFriend, int position, ViewHolder holder) {
        // Switches the row to the phone cell layout, which getView hid, and hides the normal text
        // block.
        holder.phoneCellLayout.setVisibility(View.VISIBLE);
        holder.textRelative.setVisibility(View.GONE);
        SequencedPayload friendEntry = null;
        if (position - 1 >= 0) {
            friendEntry = (SequencedPayload) getItem(position - 1);
        }
        // The phone header goes on this row only when no phone row precedes it; otherwise the
        // first phone row already drew it. Search mode also hides it, though refreshItems never
        // adds this row then.
        if ((friendEntry != null && friendEntry.sequence == 7 && phoneNumbers != null) || searchMode) {
            holder.myFriendLayout.setVisibility(View.GONE);
        } else {
            holder.myFriendLayout.setVisibility(View.VISIBLE);
            holder.myFriendText.setText(context.getString(R.string.Key_6901));
        }
        // With no phone numbers the bottom block is shown as well, so the empty section still
        // offers its add row.
        if (phoneNumbers == null || phoneNumbers.size() == 0) {
            holder.addPhoneBottom.setVisibility(View.VISIBLE);
        }

        // 设置文本左侧缩进
        int Indent = context.getResources().getDimensionPixelSize(R.dimen.space_10);
        setIndent(holder.phoneNameText, Indent);
        holder.itemFrame.setVisibility(View.GONE);

        holder.avatarImage.setImageResource(R.drawable.icon_addnumber);
        holder.phoneNameText.setText(context.getResources().getString(R.string.Key_6902));
        holder.rightLayout.setVisibility(View.GONE);
        holder.newCircleText.setVisibility(View.GONE);
        holder.nullImage.setVisibility(View.GONE);
    }

    /**
     * set add private contact entry
     */
    public final void bindAddPrivateContact(Friend addFriend, ViewHolder holder, final int position) {
        SequencedPayload friendEntry = null;
        if (position - 1 >= 0) {
            friendEntry = (SequencedPayload) getItem(position - 1);
        }
        //判断上一个布局是不是隐藏联系人好友的组
        if ((friendEntry != null && friendEntry.sequence == 6 && hiddenGroups != null) || searchMode) {
            holder.myFriendLayout.setVisibility(View.GONE);
        } else {
            holder.myFriendLayout.setVisibility(View.VISIBLE);
            holder.myFriendText.setText(context.getString(R.string.contacts_hidden_contacts));
        }
        if (hiddenGroups.size() == 0) {

            holder.addPrivateContactBottom.setVisibility(View.VISIBLE);
        }
        // Unlike the other add rows, this one turns on acceptLayout and the guide layout, and the
        // guide layout gets clickListener so its taps reach the shared listener.
        holder.acceptLayout.setVisibility(View.VISIBLE);
        holder.privateGuideLayout.setVisibility(View.VISIBLE);
        holder.itemFrame.setVisibility(View.GONE);
        holder.avatarImage.setImageResource(R.drawable.contact_add_friend_head);
        holder.nameText.setText(context.getResources().getString(R.string.ncontact_create_contact));

        holder.rightLayout.setVisibility(View.GONE);
        holder.newCircleText.setVisibility(View.GONE);
        holder.nullImage.setVisibility(View.GONE);
        holder.privateGuideLayout.setOnClickListener(clickListener);
    }

    /**
     * myCircle
     */
    public final void bindMyCircle(ViewHolder holder, int position) {
        holder.myFriendLayout.setVisibility(View.GONE);
        holder.newCircleText.setVisibility(View.VISIBLE);
        holder.rightLayout.setVisibility(View.GONE);
        // The group list is read from the UserSession singleton on every bind, so the new-content
        // marker reflects its state when the row is drawn.
        boolean mycircleIsNew = UserSession.getInstance().getGroupList().hasNewContent();

        holder.nameText.setText(context.getResources().getString(R.string.new_my_circle));
        holder.avatarImage.setImageResource(R.drawable.circle);
        holder.nullImage.setVisibility(View.GONE);
        if (mycircleIsNew) {
            holder.newCircleText.setVisibility(View.VISIBLE);
        } else {
            holder.newCircleText.setVisibility(View.GONE);
        }
    }

    /**
     * hidden contact data
     */
    public final void bindHiddenContact(Contact hiddenContact, ViewHolder holder, int position) {
        // Hidden contact rows show the call and message icons but, unlike friend rows, get no
        // listeners or tags here.
        holder.acceptLayout.setVisibility(View.GONE);
        holder.rightLayout.setVisibility(View.VISIBLE);
        SequencedPayload friendEntry = null;
        if (position - 1 >= 0) {
            friendEntry = (SequencedPayload) getItem(position - 1);
        }
        SequencedPayload nextFriendEntry = null;
        if (position + 1 < getCount()) {
            nextFriendEntry = (SequencedPayload) getItem(position + 1);
        }

        // A header is drawn only on the first of a run of type 3 rows, found by the previous row's
        // code.
        if (friendEntry != null && friendEntry.sequence == 3) {
            holder.myFriendLayout.setVisibility(View.GONE);
        } else {
            holder.myFriendLayout.setVisibility(View.VISIBLE);
            holder.myFriendText.setText(R.string.friend_hidden_contacts);
        }

        holder.callImage.setVisibility(View.VISIBLE);
        holder.messageImage.setVisibility(View.VISIBLE);

        // An empty name shows the no_name string and is never highlighted; other names are
        // highlighted only in search mode.
        if (TextUtil.isEmpty(hiddenContact.displayName)) {
            holder.nameText.setText(R.string.no_name);
        } else if (searchMode) {
            highlightKeyword(holder.nameText, hiddenContact.displayName);
        } else {
            holder.nameText.setText(hiddenContact.displayName);
        }
        // The avatar is looked up by contactId through imageLoader's disk cache, not through
        // photoLoader.
        imageLoader.setImageWithDiskCache(holder.avatarImage, hiddenContact.contactId);
    }

    /**
     * friend data
     */
    public final void bindFriend(Friend friend, ViewHolder holder, int position) {
        holder.rightLayout.setVisibility(View.VISIBLE);
        holder.newCircleText.setVisibility(View.GONE);
        SequencedPayload friendEntry = null;
        if (position - 1 >= 0) {
            friendEntry = (SequencedPayload) getItem(position - 1);
        }
        SequencedPayload nextFriendEntry = null;
        if (position + 1 < getCount()) {
            nextFriendEntry = (SequencedPayload) getItem(position + 1);
        }
        // Header rule: in search mode only the row at position 0 gets it, since friends come first
        // there; otherwise only a friend right after the 101 row. With 101, 1, 1 the first friend
        // has the header and the second does not.
        if ((searchMode && friendEntry == null) || (friendEntry != null && friendEntry.sequence == 101 && !searchMode)) {
            holder.myFriendLayout.setVisibility(View.VISIBLE);
            holder.myFriendText.setText(context.getString(R.string.cysano_friend));
        } else {
            holder.myFriendLayout.setVisibility(View.GONE);
        }

        // In search mode nullImage is hidden on the last friend row, meaning the next row is
        // missing or not type 1, such as the first group.
        if (searchMode && (nextFriendEntry == null || (nextFriendEntry != null && nextFriendEntry.sequence != 1))) {
            holder.nullImage.setVisibility(View.GONE);
        }
        holder.callImage.setVisibility(View.VISIBLE);
        holder.messageImage.setVisibility(View.VISIBLE);

        if (searchMode) {
            highlightKeyword(holder.nameText, friend.getName());
        } else {
            holder.nameText.setText(friend.getName());
        }
        // The avatar's tag is the photo id; getView resets it to null, so other row kinds never
        // carry a stale id.
        holder.avatarImage.setTag(friend.phoId);
        photoLoader.display(holder.avatarImage, friend.phoId);

        // Call and message frames carry the friend's kID as the plain tag and 1 under
        // tag_friend_adapter_type, so the shared listener receives both the id and the row kind.
        if (clickListener != null) {
            holder.callFrame.setOnClickListener(clickListener);
            holder.callFrame.setTag(friend.kID);
            holder.callFrame.setTag(R.id.tag_friend_adapter_type, 1);
            holder.messageFrame.setOnClickListener(clickListener);
            holder.messageFrame.setTag(friend.kID);
            holder.messageFrame.setTag(R.id.tag_friend_adapter_type, 1);

            // Both branches set the same icons; only the enabled state differs, true only when
            // friendChecker has an RSA key for the friend's userId. Without a listener none of
            // this runs, and recycled frames keep their earlier state.
            if (friendChecker.hasRSAKey(friend.userId)) {
                holder.callFrame.setEnabled(true);
                holder.messageFrame.setEnabled(true);
                holder.callImage.setBackgroundResource(R.drawable.contact_friend_call);
                holder.messageImage.setBackgroundResource(R.drawable.contact_friend_msg);
            } else {
                holder.callFrame.setEnabled(false);
                holder.messageFrame.setEnabled(false);
                holder.callImage.setBackgroundResource(R.drawable.contact_friend_call);
                holder.messageImage.setBackgroundResource(R.drawable.contact_friend_msg);
            }
        }
    }

    /**
     * set invite friend data
     */
    public final void bindInviteFriend(Friend inviteFriend, ViewHolder holder, int position) {
        // Invite rows show inviteLayout with its own name text instead of nameText.
        holder.nameText.setVisibility(View.GONE);
        holder.inviteLayout.setVisibility(View.VISIBLE);
        getCount();
        SequencedPayload friendEntry = null;
        if (position - 1 >= 0) {
            friendEntry = (SequencedPayload) getItem(position - 1);
        }
        SequencedPayload nextFriendEntry = null;
        if (position + 1 < getCount()) {
            nextFriendEntry = (SequencedPayload) getItem(position + 1);
        }

        // The previous row's payload is cast to Friend; in refreshItems order an invite follows
        // only the 101 row or another invite, both holding Friend payloads, so the first invite
        // gets the friends header.
        if (friendEntry != null && ((Friend) friendEntry.payload).isInviteFriend) {
            holder.myFriendLayout.setVisibility(View.GONE);
        } else {
            holder.myFriendLayout.setVisibility(View.VISIBLE);
            holder.myFriendText.setText(context.getString(R.string.cysano_friend));
        }
        holder.privateGuideLayout.setVisibility(View.GONE);
        holder.acceptLayout.setVisibility(View.VISIBLE);
        holder.itemFrame.setVisibility(View.VISIBLE);
        holder.rightLayout.setVisibility(View.GONE);

        // A nameless invite shows the profile-id tip string followed by its kID, so kID 12345
        // appears as the tip text with 12345 appended.
        if (!TextUtil.isEmpty(inviteFriend.getName())) {
            holder.inviteNameText.setText(inviteFriend.getName());
        } else {
            holder.inviteNameText.setText(context.getString(R.string.my_profile_kexin_id_tip)
                    + String.valueOf(inviteFriend.kID));
        }

        // Photo id 0 means no photo, so the placeholder is set directly instead of going through
        // photoLoader.
        if (inviteFriend.phoId == 0) {
            holder.avatarImage.setImageResource(R.drawable.contact_friend_bg);
        } else {
            photoLoader.display(holder.avatarImage, inviteFriend.phoId);
        }
        holder.userId = inviteFriend.userId;
        // The info button and the item frame are tagged with userId, whereas friend rows tag their
        // frames with kID.
        if (clickListener != null) {
            holder.checkInfoButton.setOnClickListener(clickListener);
            holder.checkInfoButton.setTag(inviteFriend.userId);
            holder.itemFrame.setOnClickListener(clickListener);
            holder.itemFrame.setTag(inviteFriend.userId);
        }
    }

    /**
     * 设置要高亮显示的内容
     */
    public final void highlightKeyword(TextView textView, String text) {
        // Outside search mode or with an empty keyword the text is set without highlighting.
        // Matching ignores case and only the first occurrence is coloured.
        if (searchMode && !TextUtil.isEmpty(keyword)) {
            // Example: keyword "an" and text "Daniel" become "an" and "daniel", indexOf returns 1,
            // and characters 1 to 3 of the original text, "an", are coloured blue.
            String loKeyword = keyword.toLowerCase();
            String loName = text.toLowerCase();
            int i = loName.indexOf(loKeyword);
            SpannableString spanStr = new SpannableString(text);
            if (-1 != i) {
                ForegroundColorSpan colorStr = new ForegroundColorSpan(context.getResources().getColor(
                        R.color.text_color_blue));
                spanStr.setSpan(colorStr, i, i + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(spanStr);
        } else {
            textView.setText(text);
        }
    }

    /**
     * add private number
     */
    public final void bindPhoneNumber(final PhoneBean bean, final int position,
                   final ViewHolder holder) {
        // Phone rows use phoneCellLayout and phoneRightLayout and hide the avatar and the normal
        // text block; getView resets all of these before the next bind.
        holder.phoneRightLayout.setVisibility(View.VISIBLE);
        holder.avatarImage.setVisibility(View.GONE);
        holder.phoneCellLayout.setVisibility(View.VISIBLE);
        holder.textRelative.setVisibility(View.GONE);

        int left = context.getResources().getDimensionPixelSize(R.dimen.space_15);
        // 设置文本左侧缩进
        setIndent(holder.phoneNameText, left);

        SequencedPayload friendEntry = null;
        if (position - 1 >= 0) {
            friendEntry = (SequencedPayload) getItem(position - 1);
        }
        SequencedPayload nextFriendEntry = null;
        if (position + 1 <= items.size() - 1) {
            nextFriendEntry = (SequencedPayload) getItem(position + 1);
        }
        // The phone header sits only on the first of consecutive type 7 rows; in refreshItems
        // order that row follows the 99 row.
        if (friendEntry != null && friendEntry.sequence == 7) {
            holder.myFriendLayout.setVisibility(View.GONE);
        } else {
            holder.myFriendLayout.setVisibility(View.VISIBLE);
            holder.myFriendText.setText(context.getString(R.string.Key_6901));
        }

        // Numbers for which isNonUsNumber is true use the international form, others the formatted
        // form; a blank number clears the text so a recycled row shows nothing stale.
        if (!TextUtil.isEmpty(bean.phoneNumber)) {
            if (bean.isNonUsNumber()) {
                // 国际号码
                holder.phoneNameText.setText(bean.getInternationalNumber());
            } else {
                // 美国号码
                holder.phoneNameText.setText(bean.getFormattedPhoneNumber());
            }
        } else {
            holder.phoneNameText.setText("");
        }

        // Plans accepted by isArGroupPackage hide the days text entirely; every other plan shows
        // an expired notice, a day count or a count built from maxDevices.
        if (AndroidPaySubsManager.isArGroupPackage(bean.planCode)){
            holder.daysText.setVisibility(View.GONE);
        } else {
            holder.daysText.setVisibility(View.VISIBLE);
            // 剩余天数
            long expireTime = (long) bean.expireTime;
            int Text_colors = bean.maxDevices;
            // A zero or negative expireTime counts as expired, shows the red expired string and
            // skips the day calculation.
            if (expireTime <= 0) {
                holder.daysText.setTextColor(context.getResources().getColor(R.color.red));
                holder.daysText.setText(context.getString(R.string.private_phone_expired));
            } else {
                int days = DateUtil.daysCeil(expireTime);
                // The day count is shown when fewer than 7 days remain, when maxDevices is 50 or
                // more, or for either plan check; otherwise maxDevices plus a suffix is shown in
                // red. Example: 3 days gives red text with 3; 10 days with maxDevices 60 gives
                // gray text with 10; 10 days with maxDevices 20 on another plan gives red text 20
                // plus the suffix.
                if (days < 7 || Text_colors >= 50 || AndroidPaySubsManager.isCallingPlan11Sku(bean.planCode) || "CM_AND_NEWCALLINGPLAN_01".equals(bean.planCode)) {
                    // Inside the branch 7 days or fewer is red; exactly 7 reaches here only
                    // through the maxDevices or plan checks.
                    if (days <= 7) {
                        holder.daysText.setTextColor(context.getResources().getColor(R.color.red));
                        holder.daysText.setText(context.getString(R.string.Key_6926, days));
                    } else {
                        holder.daysText.setTextColor(context.getResources().getColor(R.color.contact_text_color_gray));
                        holder.daysText.setText(context.getString(R.string.Key_6926, days));
                    }
                } else {
                    holder.daysText.setTextColor(context.getResources().getColor(R.color.red));
                    holder.daysText.setText(Text_colors + " " + context.getString(R.string.number_call_text_suffix));
                }
            }
        }
    }

    /**
     * group data
     */
    public final void bindGroup(Contact group, ViewHolder holder, int position) {
        holder.newCircleText.setVisibility(View.GONE);
        holder.acceptLayout.setVisibility(View.GONE);
        holder.rightLayout.setVisibility(View.GONE);
        holder.childLayout.setVisibility(View.VISIBLE);

        SequencedPayload friendEntry = null;
        SequencedPayload nextFriendEntry = null;
        if (position - 1 >= 0) {
            friendEntry = (SequencedPayload) getItem(position - 1);
        }
        if (position + 1 <= items.size() - 1) {
            nextFriendEntry = (SequencedPayload) getItem(position + 1);
        }
        // A header is drawn on the first group row, found by the previous row not being type 6; in
        // search mode with no friends that row is position 0.
        if (friendEntry != null && friendEntry.sequence == 6) {
            holder.myFriendLayout.setVisibility(View.GONE);
        } else {
            holder.myFriendLayout.setVisibility(View.VISIBLE);
            holder.myFriendText.setText(context.getString(R.string.contacts_hidden_contacts));
        }
        // In search mode nullImage is hidden only on the very last row, since groups end the
        // search list.
        if (searchMode && nextFriendEntry == null) {
            holder.nullImage.setVisibility(View.GONE);
        }

        bindGroupContent(group, position, holder);

    }

    /**
     * set master password entry
     */
    public final void bindMasterPasswordEntry(ViewHolder holder) {
        // This row hides the whole child layout and shows only setPasswordLayout, and only while
        // UserSession.isLocked is false; when locked the row shows nothing, because getView
        // already hid the password layout.
        holder.myFriendLayout.setVisibility(View.GONE);
        holder.childLayout.setVisibility(View.GONE);
        if (!UserSession.isLocked) {
            holder.setPasswordLayout.setVisibility(View.VISIBLE);
            holder.setPasswordLayout.setOnClickListener(clickListener);
        }
    }

    public void releaseImages() {
        // Ends the two loaders used for friend photos and contact avatars, releasing photoLoader
        // and shutting down avatarLoader; imageLoader is left alone.
        if (photoLoader != null)
            photoLoader.release();
        if (avatarLoader != null)
            avatarLoader.shutdown();
    }

    /**
     * One holder per inflated row view, kept as its tag; it references every view any row kind
     * uses, plus ids copied from the bound item.
     */
    public class ViewHolder {
        public long userId;
        public RelativeLayout addFriendBottom;// my friends bottom
        public RelativeLayout addPrivateContactBottom;
        public RelativeLayout myFriendLayout;
        public RelativeLayout childLayout;
        public TextView myFriendText;
        public TextView nameText;
        public LinearLayout inviteLayout;
        public TextView inviteNameText;
        public ImageView messageImage;
        public ImageView callImage;
        public ImageView avatarImage;
        public ImageView nullImage;
        public RelativeLayout rightLayout;
        public RelativeLayout acceptLayout;
        public RelativeLayout setPasswordLayout;
        public FrameLayout privateGuideLayout;
        public FrameLayout itemFrame;
        public TextView newCircleText;// my circle new content
        // group var
        public long groupId;
        public long groupType;

        public Button checkInfoButton;
        public FrameLayout callFrame;
        public FrameLayout messageFrame;

        public RelativeLayout addPhoneBottom;
        // 藏号布局
        public RelativeLayout phoneCellLayout;
        // 文字布局
        public RelativeLayout textRelative;
        // 藏号右侧布局
        public RelativeLayout phoneRightLayout;
        // 用户号码（带格式）
        public TextView phoneNameText;
        // 剩余天数
        public TextView daysText;
    }
}
