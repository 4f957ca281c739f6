/*
 * Filters a mixed list of SequencedPayload entries by keyword, where sequence 1 carries a Friend
 * and sequence 6 a Contact; entries with any other sequence are never added. Both kinds use the
 * same scheme as the contact filters: the upper-cased sort key is split on spaces into initials
 * and joined words, then name fields are tried, plus phone numbers for contacts. Matches are
 * appended to filteredFriends in the order of rawFriends.
 */
package app.contacts.search;

import android.os.Build;

import app.contacts.Contact;
import app.contacts.PhoneNumber2;
import app.friends.SequencedPayload;
import app.util.TextUtil;

import java.util.List;

import ws.cysano.im.model.friends.Friend;

public class FriendSearchUtils {

    // true on API levels above 17
    public static boolean useNativePinyin = false;

    static {
        int ver = Integer.parseInt(Build.VERSION.SDK);
        if (ver > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            useNativePinyin = true;
        }
    }
    
    public static void filterFriends(List<SequencedPayload> filteredFriends,
    		String keyword,	List<SequencedPayload> rawFriends) {
        if (null == rawFriends || null == keyword) {
            return;
        }

        String upperKeyword = keyword.toUpperCase();
        for (SequencedPayload s : rawFriends) {
        	
        	String pinyinName = null;
        	String zm = "";
            String quanpin = "";
            // A null sortKey leaves pinyinName null and zm and quanpin empty, so only the name
            // fields can match.
            if (s.sequence == 1) {
                Friend friend = (Friend)s.payload;
                
                if(friend.sortKey != null) {
                    pinyinName = friend.sortKey.toUpperCase();
                    
                    String[] nameParts = pinyinName.split(" ");

                    for (int i = 0; i < nameParts.length; i++) {
                        if (TextUtil.isEmpty(nameParts[i])) {
                            continue;
                        }
                        zm += nameParts[i].charAt(0);
                        quanpin += nameParts[i];
                    }
                }
                
                // Friends also match on reserveName when it is not empty. The sortKey test here
                // uses the sort key as stored, not upper-cased, against the upper-cased keyword.
                if (pinyinName != null && zm.contains(upperKeyword)) { // initials of the sort key
                	filteredFriends.add(s);
                } else if (friend.nickName.contains(keyword) ||
                		friend.sortKey != null && friend.sortKey.contains(upperKeyword) ||
                		quanpin.contains(upperKeyword) ||
                		!TextUtil.isEmpty(friend.reserveName) && friend.reserveName.contains(keyword)) { // name or full sort key
                	filteredFriends.add(s);
                }
            } else if (s.sequence == 6) {
                Contact contact = (Contact)s.payload;
                
                if(contact.sortKey != null) {
                    pinyinName = contact.sortKey.toUpperCase();
                    
                    String[] nameParts = pinyinName.split(" ");

                    for (int i = 0; i < nameParts.length; i++) {
                        if (TextUtil.isEmpty(nameParts[i])) {
                            continue;
                        }
                        zm += nameParts[i].charAt(0);
                        quanpin += nameParts[i];
                    }
                }
                
                if (pinyinName != null && zm.contains(upperKeyword)) { // initials of the sort key
                	filteredFriends.add(s);
                } else if (contact.displayName.contains(keyword) ||
                		pinyinName != null && pinyinName.contains(upperKeyword) ||
                		quanpin.contains(upperKeyword) ||
                		containsPhoneNumber(contact, keyword)) { // name, full sort key or number
                	filteredFriends.add(s);
                }
            }
            
            
        }
    }
    
    /**
     * Runs the same substring test as ContactSearchUtils.containsPhoneNumber and stops at the
     * first number that contains the keyword.
     */
    public static boolean containsPhoneNumber(Contact contact, String keyword) {
        for (PhoneNumber2 number : contact.numbers) {
            if (number.number.contains(keyword)) {
                return true;
            }
        }

        return false;
    }


}
