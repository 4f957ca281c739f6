/*
 * Helpers for creating a group and for keyword search over contacts and friends. createGroup
 * builds an AddGroupCmd whose only member is the current user, logs its fields and sends it
 * through the Jucore client. The search methods share one matching scheme: the keyword is
 * upper-cased, the candidate name is split on spaces, and a hit is a substring of the name text,
 * of the joined words or of the word initials. Matches are appended to a result list supplied by
 * the caller, which these methods never clear.
 */
package j.a.a.k.m.groupsearch;

import app.contacts.Contact;
import app.contacts.adapter2.ContactListAdapter2.ContactItem;
import app.contacts.search.ContactSearchUtils;
import app.crypto.CryptoManager;
import app.session.FileLog;
import app.session.UserSession;
import user.profile.UserProfile;
import app.util.TextCodec;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.model.friends.Friend;

public class GroupSearchUtils {

	/**
	 * create new group
	 */
	public static void createGroup(String folderName) {
        // The creator is added as the single member, with nickname, public id and user id taken
        // from the stored profile.
        Vector<GroupContact> userToAdd = new Vector<GroupContact>();
        UserProfile settings = UserSession.getInstance().getSettingsStore();
        GroupContact owner = new GroupContact();
        owner.displayName = settings.nickName;
        owner.publicUserId = settings.publicUserId;
        owner.userID = settings.userId;
        userToAdd.add(owner);
        String publicKey = new CryptoManager().getMyPubKeyString();
        AddGroupCmd req = new AddGroupCmd();
        req.enum_group_type = 1;
        req.groupName = folderName;
        req.publicKey = publicKey;
        req.userToAdd = userToAdd;
        req.bAddtoFriendList = true;
		// The fields are joined with ";;;" into one log line, and the member list appears only as
		// its size.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("cmd.enum_group_type = ").append(req.enum_group_type).append(";;;");
		stringBuilder.append("cmd.groupName = ").append(req.groupName).append(";;;");
		stringBuilder.append("cmd.publicKey = ").append(req.publicKey).append(";;;");
		stringBuilder.append("cmd.bAddtoFriendList = ").append(req.bAddtoFriendList).append(";;;");
		stringBuilder.append("cmd.userToAdd size = ").append(req.userToAdd.size()).append(";;;");
		FileLog.write(stringBuilder.toString());
        // Sent with a command cookie and tag obtained from CmdCookieAndTag.
        Jucore.getInstance().getClientInstance().AddGroup(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), req);
	}
	
	/**
	 * search contact by phone number & name
	 */
	public static int[] searchContacts(ArrayList<ContactItem> resultList, String keyword, ArrayList<ContactItem> contactList) {
		// Returns null instead of counts when any argument is null. A null keyword could not be
		// upper-cased below.
		if (contactList == null || keyword == null || resultList == null) {
			return null;
		}
		
		boolean isFoundName = false;
		boolean isFoundPhone = false;
		// int idx[0] for Name Search result count 
		// int idx[1] for Phone number search result count
		int[] idx = {0, 0};
		String keywordUpper = keyword.toUpperCase();
		for (ContactItem contactItem : contactList) {
			if (contactItem != null) {
				// Type 1 items are friends matched by name, and types 2 and 3 are contacts matched
				// by name and phone number. Only types 1 and 2 add to the counts, and other types
				// are skipped.
				switch (contactItem.type) {
				case 1://by name
					isFoundName = matchesNameEntry(resultList, contactItem, keywordUpper);
					if (isFoundName) {
						idx[0]++;
					}
					break;
				case 2:
					isFoundPhone = matchesPhoneEntry(resultList, contactItem, keywordUpper);
					if (isFoundPhone) {
                        idx[1]++;
                    }
					break;
				case 3://by phone number, not counted
					isFoundPhone = matchesPhoneEntry(resultList, contactItem, keywordUpper);
					break;
				default:
					break;
				}
			}
		}
		return idx;
	}
	
	/**
	 * The keyword must already be upper case. For example, sortKey "john smith" splits into JOHN
	 * and SMITH, which gives initials "JS" and joined text "JOHNSMITH", so "JS", "HNS" and "SMI"
	 * all match. The initials test runs first. The other tests check the display name, the sort
	 * key, the joined words and, through ContactSearchUtils, the contact's phone numbers. A match
	 * adds the item once and returns true.
	 */
	public static boolean matchesPhoneEntry(ArrayList<ContactItem> resultList, ContactItem contactItem, String keyword) {
		Contact contact = contactItem.contactInfo;
		String[] nameArray = contact.sortKey.toUpperCase().split(" ");
		String firstCapitalName = "";
		String capitalConcatName = "";
        for(int i = 0;i < nameArray.length; i++){
            // Words for which TextUtil.isEmpty holds, such as the empty pieces left by repeated
            // spaces, add nothing to either string.
            if (!TextUtil.isEmpty(nameArray[i])) {
				firstCapitalName = firstCapitalName + nameArray[i].charAt(0);
				capitalConcatName = capitalConcatName + nameArray[i];
			}
        }
        if (firstCapitalName.contains(keyword)) {
            resultList.add(contactItem);
            return true;
        }
        if (contact.displayName.toUpperCase().contains(keyword)
        	|| contact.sortKey.toUpperCase().contains(keyword)
        	|| capitalConcatName.contains(keyword)
        	|| ContactSearchUtils.containsPhoneNumber(contact, keyword)) {
        	resultList.add(contactItem);
        	return true;
        }

		return false;
	}
	
	public static boolean matchesNameEntry(ArrayList<ContactItem> resultList, ContactItem contactItem, String keyword) {
		// Runs the same initials and joined-word tests as matchesPhoneEntry, but on the friend's
		// name after TextCodec.encode and upper-casing. The raw name is also checked as it is,
		// without upper-casing.
		String name = contactItem.friend.getName();
		String nameConverted = TextCodec.encode(name);
		nameConverted = nameConverted.toUpperCase();
		String[] nameArray = nameConverted.split(" ");
		String firstCapitalName = "";
		String capitalConcatName = ""; 
        for(int i = 0;i < nameArray.length; i++){
        	if (!TextUtil.isEmpty(nameArray[i])) {
        		firstCapitalName = firstCapitalName + nameArray[i].charAt(0);
        		capitalConcatName = capitalConcatName + nameArray[i];
        	}
        }
        if (firstCapitalName.contains(keyword)) {
        	resultList.add(contactItem);
            return true;
        }
        if (contactItem.friend.getName().contains(keyword)
        	|| nameConverted.contains(keyword)
        	|| capitalConcatName.contains(keyword)) {
        	resultList.add(contactItem);
        	return true;
        }
        
        return false;
	}
	
	/**
	 * src search is a container,keyword would search src, copy the items to result depending 
	 */
	public static void filterFriends(ArrayList<Friend> result, ArrayList<Friend> src, String keyword) {
		// A null source or an empty keyword leaves result untouched.
		if (src==null ||  TextUtil.isEmpty(keyword)) {
			return;
		}
		String keywordUpper = keyword.toUpperCase();
		for (Friend friend : src) {
			String name = friend.getName();
			String nameConverted = TextCodec.encode(name);
			nameConverted = nameConverted.toUpperCase();
			String[] nameArray = nameConverted.split(" ");
			String firstCapitalName = "";
			String capitalConcatName = "";
			/**
			 * judge if name contains keywords: a single word, the joined words or the initials all match
			 */
			for(int i = 0;i < nameArray.length; i++){
				if (!TextUtil.isEmpty(nameArray[i])) {
					firstCapitalName = firstCapitalName + nameArray[i].charAt(0);
					capitalConcatName = capitalConcatName + nameArray[i];
				}
			}
			// A friend is added only once, by the first test that matches, because the tests are
			// joined with ||.
			if (firstCapitalName.contains(keywordUpper)				
				|| friend.getName().contains(keywordUpper)
				|| nameConverted.contains(keywordUpper)
				|| capitalConcatName.contains(keywordUpper)
			) {
				result.add(friend);
			}
	    }
	}
}
