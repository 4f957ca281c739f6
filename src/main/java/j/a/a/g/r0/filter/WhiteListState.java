/*
 * Holds one owner number's two white-list switches and reads or writes them as preference flags,
 * keyed by a fixed prefix plus that number. The two-argument constructor loads both flags. The
 * setters change only the in-memory values, while the save methods persist the value passed in.
 */
package j.a.a.g.r0.filter;

import android.content.Context;

import app.telvivex.db.PreferenceStore;

public class WhiteListState {
	public String phoneNumber;
	public Context context;

	public boolean everyoneEnabled;
	public boolean specifyNumberEnabled;

	/**
	 * Leaves phoneNumber null and both flags false; keys built from it end in "null", from Java
	 * string concatenation.
	 */
	public WhiteListState() {

	}

	public WhiteListState(Context context, String phoneNumber) {
		this.context = context;
		// Must be set before the reads, because both preference keys are built from it.
		this.phoneNumber = phoneNumber;
		this.everyoneEnabled = this.readEveryoneFlag(context);
		this.specifyNumberEnabled = this.readSpecifyFlag(context);
	}

	public boolean readEveryoneFlag(Context context) {
		return PreferenceStore.getFlag("pn_white_list_everyone" + phoneNumber, context);
	}

	public boolean readSpecifyFlag(Context context) {
		return PreferenceStore.getFlag("pn_white_list_specify_phone_number" + phoneNumber,
				context);
	}

	public boolean isEveryoneEnabled() {
		return everyoneEnabled;
	}

	public boolean isSpecifyEnabled() {
		return specifyNumberEnabled;
	}

	public void saveEveryoneFlag(boolean flag, Context context) {
		PreferenceStore.putBoolean2("pn_white_list_everyone" + phoneNumber, flag, context);
	}

	public void saveSpecifyFlag(boolean flag, Context context) {
		PreferenceStore.putBoolean2("pn_white_list_specify_phone_number" + phoneNumber, flag,
				context);
	}

	public void setEveryoneEnabled(boolean everyoneEnabled) {
		this.everyoneEnabled = everyoneEnabled;
	}

	public void setSpecifyEnabled(boolean specifyNumberEnabled) {
		this.specifyNumberEnabled = specifyNumberEnabled;
	}

}
