/*
 * Holds a friend's extended profile on top of the base Friend fields. It moves that profile
 * between a database cursor (readFromCursor2, which decrypts the stored text), a server
 * UserProfileInfo (updateFromProfile), and both the database and the session's in-memory
 * FriendList2. writeDb inserts a new detail row and updateDb updates an existing one. The two
 * constructors seed the base identity fields from a Friend or a group member before any details
 * are filled in. After either write, the session list holds this object in place of any earlier
 * entry with the same kID, and the list is re-sorted.
 */
package app.friends;

import android.content.Context;
import android.database.Cursor;

import app.session.UserSession;
import app.circle.msg.GroupMemberInfo;
import app.crypto2.LocalCrypto;
import j.a.a.g.model.CountryList;
import app.telvivex.db.FriendDetailDao;
import app.telvivex.db.FriendTable;
import app.util.Logger;
import app.util.TextCodec;
import app.util.TextUtil;

import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.model.friends.Friend;

public class FriendDetail extends Friend {
	
	public int countryId;
	public String countryName;
	public int gender;
	public String city;
	public String state;
	public String email;
	public String birthday;
	public String company;
	public String aboutMe;
	public String school;
	/**
	 * Copied verbatim from the data1 column and not decrypted, unlike the text fields.
	 */
	public String rawData;

	public void saveDetail(Context ctx) {
		FriendDetailDao.loadDetail(this, ctx);
	}
	
	public FriendDetail() {
	}
	
	/**
	 * Call this only after authorityId is set, because it is passed to decryptText for each
	 * encrypted column. An empty column leaves the matching field untouched rather than clearing
	 * it.
	 */
	public void readFromCursor2(Cursor cursor) {
		countryId = cursor.getInt(cursor.getColumnIndex("countryId"));
		gender = cursor.getInt(cursor.getColumnIndex("gender"));
		String city = cursor.getString(cursor.getColumnIndex("city"));
		String state = cursor.getString(cursor.getColumnIndex("state"));
		String email = cursor.getString(cursor.getColumnIndex("email"));
		String birthday = cursor.getString(cursor.getColumnIndex("birthday"));
		String company = cursor.getString(cursor.getColumnIndex("company"));
		String aboutMe = cursor.getString(cursor.getColumnIndex("aboutMe"));
		String countryName = cursor.getString(cursor.getColumnIndex("countryName"));
		String metaData = cursor.getString(cursor.getColumnIndex("data1"));

		LocalCrypto localCrypto = new LocalCrypto();
		if(!TextUtil.isEmpty(city))
			this.city = localCrypto.decryptText(city, authorityId);
		if(!TextUtil.isEmpty(state))
			this.state = localCrypto.decryptText(state, authorityId);
		if(!TextUtil.isEmpty(email))
			this.email = localCrypto.decryptText(email, authorityId);
		if(!TextUtil.isEmpty(birthday))
			this.birthday = localCrypto.decryptText(birthday, authorityId);
		if(!TextUtil.isEmpty(company))
			this.company = localCrypto.decryptText(company, authorityId);
		if(!TextUtil.isEmpty(aboutMe))
			this.aboutMe = localCrypto.decryptText(aboutMe, authorityId);

		// the stored value may be the literal text "null"
		if(!TextUtil.isEmpty(countryName) && !countryName.equals("null")) {
			this.countryName = countryName;
		}

		if(!TextUtil.isEmpty(metaData)) {
			rawData = metaData;
		}
	}
	
	/**
	 * Each field other than gender and profileVersionCode is overwritten only when the profile
	 * value is non-empty, so a blank server value never erases a stored one. Gender and
	 * profileVersionCode are always taken.
	 */
	public void updateFromProfile(UserProfileInfo profile, Context ctx) {
		String locatedCountry = profile.address_country;
		CountryList ctryList = new CountryList(ctx);
		
		if(TextUtil.isEmpty(profile.fullName)){
			Logger.logDebug("FriendName", "readDetailFromServerCallback name is null -userId"+profile.publicUserId);
		}
		
		// Renames whenever the current name is empty or differs: nickName "Ann" with fullName
		// "Anna" becomes "Anna". Equal names skip this block and keep the sort key. The
		// empty-fullName case above is only logged, and this branch still runs.
		if (TextUtil.isEmpty(this.nickName)
				|| !this.nickName.equals(profile.fullName)) {
			Logger.logDebug("FriendName", "update with profile.fullName");
			this.nickName = profile.fullName;
			
			// The sort key follows the nickname only while no reserveName is set.
			if(TextUtil.isEmpty(this.reserveName)){
				this.sortKey = TextCodec.encodeOrPlaceholder(this.nickName);
			}
		}
		
		// An empty country clears countryName to "" but leaves countryId at its earlier value.
		if (!TextUtil.isEmpty(locatedCountry)) {
			countryName = locatedCountry;
			countryId = ctryList.findIdByName(locatedCountry);
		} else {
			countryName = "";
		}
		
		if (!TextUtil.isEmpty(profile.address_city))
			this.city = profile.address_city;
		if (!TextUtil.isEmpty(profile.address_state))
			this.state = profile.address_state;
		this.gender = profile.enum_gender_type;
		if (!TextUtil.isEmpty(profile.email))
			this.email = profile.email;
		if (!TextUtil.isEmpty(profile.phone)) {
			this.number = profile.phone;
		}
		if (!TextUtil.isEmpty(profile.birthday))
			this.birthday = profile.birthday;
		if (!TextUtil.isEmpty(profile.company))
			this.company = profile.company;
		if (!TextUtil.isEmpty(profile.aboutme))
			this.aboutMe = profile.aboutme;
		if (!TextUtil.isEmpty(profile.school))
			this.school = profile.school;
		this.profileVersionCode = profile.profileVersionCode;
	}
	
	@Override
	public boolean updateDb(Context context) {
		// Updates the existing detail row, whereas writeDb inserts one. Both then update the
		// friend row and refresh the cache the same way.
		FriendDetailDao.updateDetail(this, context);
		FriendTable.updateFriend(this, context);

		// Remove before adding: FriendList2.add skips any friend whose kID is already listed, so
		// without removeById the old object would stay in the cache.
		FriendList2 ownFriends = UserSession.getInstance().getOwnFriends();
		ownFriends.removeById(this.kID);
		ownFriends.addToCache(this);
		ownFriends.sortList();
		return true;
	}
	
	@Override
	public boolean writeDb(Context context) {
		FriendDetailDao.insertDetail(this, context);
		FriendTable.updateFriend(this, context);

		FriendList2 ownFriends = UserSession.getInstance().getOwnFriends();
		ownFriends.removeById(this.kID);
		ownFriends.addToCache(this);
		ownFriends.sortList();
		return true;
	}
	
	/**
	 * Copies only the base identity fields. Detail fields keep their defaults until read from a
	 * cursor or a profile.
	 */
	public FriendDetail(Friend friend) {
		super();
		this.kID = friend.kID;
		this.userId = friend.userId;
		this.number = friend.number;
		this.nickName = friend.nickName;
		this.reserveName = friend.reserveName;
		this.sortKey = friend.sortKey;
		this.phoId = friend.phoId;
		this.authorityId = friend.authorityId;
		this.profileVersionCode = friend.profileVersionCode;		
		this.isNew = friend.isNew;
	}
	
	public FriendDetail(GroupMemberInfo member) {
		super();
		this.kID = member.ownerId;
		this.userId = member.userId;
		this.number = member.avatarUrl;
		this.nickName = member.displayName;
		this.reserveName = member.nickname;
		this.phoId = member.lastResult;
		this.authorityId = member.role;
	}

}
