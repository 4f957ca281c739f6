/*
 * Keeps in-memory white and black FilterEntry lists for each owner number, plus each owner's
 * WhiteListState, behind a lazily created singleton. initWhiteBlackList creates the lists for type
 * 1 and type 2 on first access. Because of that, getEntries never returns null, and callers read
 * or add to the live lists. refresh, also reached through updateState, persists a cached
 * white-list state's flags and then saves both lists through WhiteBlackListTable. clearEntries,
 * also reached through clearChanges, empties a number's lists and resets its state.
 */
package j.a.a.g.r0.filter;

import android.content.Context;

import j.a.a.g.r0.filter.entry.FilterEntry;
import app.telvivex.db.WhiteBlackListTable;
import app.session.UserSession;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 拦截缓存
 */
public class FilterCache {

	public static FilterCache instance = null;
	/**
	 * Outer key is the owner number; inner key is the list type, 1 or 2.
	 */
	public HashMap<String, HashMap<Integer,
			ArrayList<FilterEntry>>> whiteBlackLists = new HashMap<String, HashMap<Integer,
			ArrayList<FilterEntry>>>();
	public HashMap<String, WhiteListState> whiteListFlags = new HashMap<String, WhiteListState>();

	public static synchronized FilterCache getInstance() {
		if (instance == null) {
			instance = new FilterCache();
		}
		return instance;
	}

	/**
	 * Filed under the entry's owner number; a type other than 1 or 2 only creates the empty lists.
	 */
	public void addEntry(int whiteBlackType, FilterEntry entry) {
		if (entry == null)
			return;
		String phoneNumber = entry.getPhoneNumber();
		initWhiteBlackList(phoneNumber);
		if (1 == whiteBlackType) {
			whiteBlackLists.get(phoneNumber).get(1).add(entry);
		} else if (2 == whiteBlackType) {
			whiteBlackLists.get(phoneNumber).get(2).add(entry);
		}
	}

	public void clearEntries(String phoneNumber) {
		// Clearing the inner map removes both list keys; the next access recreates them empty
		// through initWhiteBlackList.
		if (whiteBlackLists.containsKey(phoneNumber))
			whiteBlackLists.get(phoneNumber).clear();
		// Only a state that is already cached is reset: the replacement has both flags false and
		// no phone number.
		if (whiteListFlags.containsKey(phoneNumber)) {
			WhiteListState state = whiteListFlags.get(phoneNumber);
			state = new WhiteListState();
			whiteListFlags.put(phoneNumber, state);
		}
	}

	/**
	 * Any type other than 1 returns list 2. The cached list itself is returned, so the caller's
	 * edits change the cache.
	 */
	public ArrayList<FilterEntry> getEntries(int whiteBlackType, String phoneNumber) {
		initWhiteBlackList(phoneNumber);
		if (1 == whiteBlackType) {
			return whiteBlackLists.get(phoneNumber).get(1);
		} else {
			return whiteBlackLists.get(phoneNumber).get(2);
		}
	}

	/**
	 * The number's unsaved white (1) or black list changes: the cached entries.
	 */
	public ArrayList<FilterEntry> getChanges(int whiteBlackType, String phoneNumber) {
		return getEntries(whiteBlackType, phoneNumber);
	}

	public void clearChanges(String phoneNumber) {
		clearEntries(phoneNumber);
	}

	/**
	 * Stores the number's cached changes and, for the white list, its flags.
	 */
	public void updateState(String phoneNumber, int whiteBlackType) {
		refresh(phoneNumber, whiteBlackType);
	}

	public HashMap<String, WhiteListState> getWhiteListStates() {
		return whiteListFlags;
	}

	/**
	 * Each accessor calls this before get(1) or get(2), which keeps those lookups non-null;
	 * existing lists are left untouched.
	 */
	public final void initWhiteBlackList(String phoneNumber) {
		if (!whiteBlackLists.containsKey(phoneNumber)) {
			HashMap<Integer, ArrayList<FilterEntry>> whiteBlackList = new HashMap<Integer,
					ArrayList<FilterEntry>>();
			whiteBlackLists.put(phoneNumber, whiteBlackList);
		}
		if (!whiteBlackLists.get(phoneNumber).containsKey(1))
			whiteBlackLists.get(phoneNumber).put(1, new
					ArrayList<FilterEntry>());
		if (!whiteBlackLists.get(phoneNumber).containsKey(2))
			whiteBlackLists.get(phoneNumber).put(2, new ArrayList<FilterEntry>());
	}

	public void putWhiteListState(String phoneNumber, WhiteListState state) {
		whiteListFlags.put(phoneNumber, state);
	}

	public void refresh(String phoneNumber, int whiteBlackType) {
		initWhiteBlackList(phoneNumber);
		// Flags are written only for type 1 with a cached state, but both lists are saved whatever
		// the type.
		if (1 == whiteBlackType && whiteListFlags.containsKey
				(phoneNumber)) {
			Context context = UserSession.getInstance().getAppContext();
			WhiteListState state = whiteListFlags.get(phoneNumber);
			state.saveEveryoneFlag(state.isEveryoneEnabled(), context);
			state.saveSpecifyFlag(state.isSpecifyEnabled(), context);
		}
		WhiteBlackListTable.saveWhiteBlackList(whiteBlackLists.get(phoneNumber).get
				(1));
		WhiteBlackListTable.saveWhiteBlackList(whiteBlackLists.get(phoneNumber).get
				(2));
	}

}
