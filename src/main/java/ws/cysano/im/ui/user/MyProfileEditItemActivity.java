/*
 * Edits one profile field, picked by the "from" extra: values 1 to 5 edit text fields and 6 edits
 * gender through a list. It sends the whole profile to the server and closes only after a
 * successful reply. onCreate fills the views through initViews and then initData. The title-bar
 * Save tap runs saveChanges, which writes the new value into the shared profile object and calls
 * updateProfileToServer. Replies reach the handler through the callback registered in onResume:
 * message 14 with error code 0 stores the profile locally and finishes, and message 22 closes the
 * loading dialog and may show a failure alert.
 */
package ws.cysano.im.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.session.UserSession;
import user.profile.UserProfile;
import app.ui.adapter.NotificationRingtoneListAdapter;
import app.ui.dialog.MessageDialog;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.SoftInputUtil;
import app.util.TextUtil;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

/**
 * Activity that operate profile item.
 * 
 * Include user name, state, city, company, about and gender.
 */
public class MyProfileEditItemActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Holds 1 to 6, or -1 when the extra is missing; with -1 no field is filled, and saving simply
	 * finishes because no case sets profileChanged.
	 */
	public int fromType; // judge which item to edit

	public TextView titleTextView;
	public EditText contentEditText;
	public UserSession profileManager;
	public UserProfile profile;

	public LoadingDialog loadingDialog;
	public boolean profileChanged;
	public static String TAG = "MyProfileEditItemActivity";

	public RelativeLayout genderLayout;
	public RelativeLayout contentLayout;
	public StretchListView genderListView;

	public NotificationRingtoneListAdapter genderAdapter;
	/**
	 * Static, so every instance shares it; initData resets it to the stored gender each time.
	 */
	public static int selectedGender;

	public IClientInstance clientInstance;
	public MyClientInstCallback clientCallback;
	public Jucore jucore;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returning here skips the layout and initData, so the view and data fields stay null.
		if (super.isAppInitialized() == false) {
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_profile_edit_item);
		// initViews must run first, because initData writes into the views it looks up.
		initViews();
		initData();
	}

	// automatic pop up keyboard after activity generated
	public final void scheduleShowKeyboard() {
		// open keyboard automatically after finish create activity
		final Timer timer = new Timer();
		// Runs once, 500 ms later, on the timer's own thread; timer.cancel then ends that thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// gender
				if (fromType == 6) {
					imm.hideSoftInputFromWindow(contentEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				} else {
					// toggleSoftInput flips the keyboard state, so it shows the keyboard only if
					// it is hidden at that moment.
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				timer.cancel();
			}
		}, 500);
	}

	public final void initData() {
		profileManager = UserSession.getOrCreate(this);
		profile = profileManager.getSettingsStore();
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		clientCallback = new MyClientInstCallback(this);
		Intent intent = getIntent();
		fromType = intent.getIntExtra("from", -1);

		// open keyboard automatically after finish create activity
		scheduleShowKeyboard();

		// profile.gender must hold a decimal integer string, because Integer.valueOf parses it;
		// the parsed value is also the index of the preselected row.
		genderAdapter = new NotificationRingtoneListAdapter(this, getResources().getStringArray(R.array.gender), Integer.valueOf(profile.gender));
		// start from the stored gender so saving without a selection keeps it
		selectedGender = Integer.valueOf(profile.gender);
		genderListView.setAdapter(genderAdapter);
		genderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row index becomes the gender code; tapping the third row stores 2, which is
				// saved as "2".
				selectedGender = position;
				genderAdapter.setSelectedIndex(selectedGender);
				genderAdapter.notifyDataSetChanged();
			}
		});

		switch (fromType) {
		// user nick name
		case 1:
			contentEditText.setText(profile.nickName);
			titleTextView.setText(getString(R.string.Key_5260_user_name));
			break;
		// state
		case 2:
			contentEditText.setText(profile.state);
			titleTextView.setText(R.string.my_profile_address_state);
			break;
		// city
		case 3:
			contentEditText.setText(profile.city);
			titleTextView.setText(R.string.my_profile_address_city);
			break;
		// company
		case 4:
			contentEditText.setText(profile.company);
			titleTextView.setText(R.string.my_profile_company);
			break;
		// about
		case 5:
			contentEditText.setText(profile.aboutMe);
			titleTextView.setText(getString(R.string.Key_5263_user_about));
			break;
		// gender
		case 6:
			genderLayout.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.GONE);
			titleTextView.setText(R.string.my_profile_gender);
			break;
		default:
			break;
		}

		// Places the caret after the prefilled text.
		if (contentEditText.getText().length() > 0) {
			contentEditText.setSelection(contentEditText.getText().length());
		}
		// The watcher is attached only after the prefill, so the stored value is not trimmed when
		// the screen opens.
		contentEditText.addTextChangedListener(nameWatcher);
	}

	/**
	 * The watcher is detached while it trims, and each pass drops one character until the limits
	 * hold.
	 */
	public TextWatcher nameWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			String content = s.toString();
			// Detached while trimming so setText below does not call this method again.
			contentEditText.removeTextChangedListener(this);

			/**
			 * content is limited to three lines; when over, one character is removed
			 */
			while (contentEditText.getLineCount() > 3) {

				// Each pass removes exactly one character and then measures the line count again.
				String txt = contentEditText.getText().toString();
				String subString = "";
				int selectedStart = contentEditText.getSelectionStart();
				// With a plain caret strictly inside the text, the character before the caret is
				// removed: for "abcd" with the caret at 2 this gives "acd". A selection, or a
				// caret at the start or end, drops the last character.
				if (selectedStart == contentEditText.getSelectionEnd() && selectedStart < txt.length() && selectedStart >= 1) {
					subString = txt.substring(0, selectedStart - 1) + txt.substring(selectedStart);
				} else {
					subString = txt.substring(0, txt.length() - 1);
				}
				contentEditText.setText(subString);
				// The caret moves to the end after every pass, so later passes cut from the end.
				contentEditText.setSelection(contentEditText.getText().length());
				// Keeps content in step with the field, so the length loop below starts from the
				// text that was already cut.
				content = subString;
			}

			/**
			 * content length less than or equal 40, except for about;
			 */
			while (!TextUtil.isEmpty(content.trim())
					&& TextUtil.getLength(TextUtil.normalize(content)) > 40
					&& fromType != 5) {
				// For every field but about, characters are cut from the end until
				// TextUtil.getLength of the normalized text is at most 40; text that is only
				// whitespace skips the loop.
				content = content.substring(0, content.length() - 1);
				contentEditText.setText(content);
				contentEditText.setSelection(contentEditText.getText().length());
			}
			// Reattached so the next edit is checked again.
			contentEditText.addTextChangedListener(this);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	public final void initViews() {
		// Shows the title bar's right button, which acts as Save.
		findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.common_title_right_tv)).setText(getString(R.string.save));
		titleTextView = (TextView) findViewById(R.id.common_title_tv);
		// This default title is replaced in initData for fields 2 to 6.
		titleTextView.setText(getString(R.string.Key_5260_user_name));
		contentEditText = (EditText) findViewById(R.id.my_profile_edit_fullname_textview);
		loadingDialog = new LoadingDialog(this);
		genderLayout = (RelativeLayout) findViewById(R.id.my_profile_edit_gender_rl);
		contentLayout = (RelativeLayout) findViewById(R.id.my_profile_edit_item);
		genderListView = (StretchListView) findViewById(R.id.my_profile_gender_listview);
	}

	/**
	 * A null original counts as empty, so null compared with "" is unchanged and null compared
	 * with "x" is changed; otherwise the check is a plain equals.
	 */
	public final boolean isValueChanged(String originalValue, String newValue) {
		if (originalValue == null) {
			if (newValue == null || newValue.length() == 0)
				return false;
			else
				return true;
		}

		return !originalValue.equals(newValue);
	}

	/**
	 * Writes the new value into the in-memory profile before the server answers. profileChanged
	 * stays set until a successful reply, so a second tap after a failed update sends it again.
	 * The profile is stored locally only after a successful reply.
	 */
	public final void saveChanges() {
		// Text fields are trimmed before they are compared and stored, so "  Bob " is saved as
		// "Bob".
		switch (fromType) {
		// user name
		case 1:

			if (TextUtil.isEmpty(contentEditText.getText().toString().trim())) {
				// An empty name shows alert 6 and keeps the screen open.
				showAlertDialog(6);
			} else {
				if (isValueChanged(profile.nickName, contentEditText.getText().toString().trim())) {
					profileChanged = true;
					profile.nickName = contentEditText.getText().toString().trim();
				} else if (!profileChanged) {
					finish();
				}
			}
			break;
		// state
		case 2:
			if (isValueChanged(profile.state, contentEditText.getText().toString().trim())) {
				profileChanged = true;
				profile.state = contentEditText.getText().toString().trim();
			}
			break;
		// city
		case 3:
			if (isValueChanged(profile.city, contentEditText.getText().toString().trim())) {
				profileChanged = true;
				profile.city = contentEditText.getText().toString().trim();
			}
			break;
		// company
		case 4:
			if (isValueChanged(profile.company, contentEditText.getText().toString().trim())) {
				profileChanged = true;
				profile.company = contentEditText.getText().toString().trim();
			}
			break;
		// about
		case 5:
			if (isValueChanged(profile.aboutMe, contentEditText.getText().toString().trim())) {
				profileChanged = true;
				profile.aboutMe = contentEditText.getText().toString().trim();
			}
			break;
		// gender
		case 6:
			// Gender is compared as its decimal string form.
			if (isValueChanged(profile.gender, String.valueOf(selectedGender))) {
				profileChanged = true;
				profile.gender = String.valueOf(selectedGender);
			}
			break;
		default:
			break;
		}

		// The loading dialog stays up until the handler gets a server message.
		if (profileChanged) {
			// save profile info from this activity to server
			updateProfileToServer();
			loadingDialog.show();
		} else if (fromType != 1) {
			finish();
		}
	}

	public final void showAlertDialog(final int alerterror) {
		MessageDialog messageDialog = null;
		// Only codes 5 and 6 show a dialog; any other code does nothing.
		switch (alerterror) {
		// update failed
		case 5:
			messageDialog = new MessageDialog(this);
			messageDialog.setTitle(R.string.tip);
			messageDialog.setMessage(R.string.myprofileedit_activity_update_fail);
			messageDialog.setPositiveButton(R.string.myprofileedit_activity_save_confim, null);
			messageDialog.show();
			break;
		// empty user name
		case 6:
			messageDialog = new MessageDialog(this);
			messageDialog.setTitle(R.string.tip);
			messageDialog.setMessage(R.string.profile_name_length);
			messageDialog.setPositiveButton(R.string.myprofileedit_activity_save_confim, null);
			messageDialog.show();
			break;

		default:
			break;
		}
	}

	public final void saveProfile() {
		// Runs before the profile goes to the session, and the backup-change notice follows the
		// update.
		profile.isValid(this);
		profileManager.updateProfile(profile);

		FileUtils.notifyBackupFileChangedInUIThread(MyProfileEditItemActivity.this);
	}

	public final void updateProfileToServer() {
		Logger.logDebug(TAG, "updateMyProfileToServer");
		// The whole profile is sent, not only the edited field.
		UserProfileInfo userProfile = profile.toUserProfileInfo();
		clientInstance.UpdateMyProfile(0, 0, userProfile);
	}

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message codes come from the client callback that onResume registers.
			switch (msg.what) {
			// profile update response
			case 14:
				Bundle data = msg.getData();
				if (data != null) {
					UpdateProfileResponse updateResp = (UpdateProfileResponse) data.getSerializable("updateProfileResponse");

					// The server's version code is stored first, so the local copy saved below
					// carries it; other replies do nothing in this branch.
					if (updateResp != null && updateResp.errCode == 0) {
						int profileVersion = updateResp.LatestProfileVerCode;
						profile.profileVersion = profileVersion;
						profile.isValid(MyProfileEditItemActivity.this);
						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						// Cleared before finish, so a later tap cannot resend the same change.
						profileChanged = false;
						saveProfile();
						finish();
					}
				}
				break;
			// profile update finished or failed
			case 22:
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// The failure alert appears only when the message carries OnUpdateFail set to
				// true.
				boolean forceUpdate = msg.getData().getBoolean("OnUpdateFail");
				if (forceUpdate) {
					showAlertDialog(5);
				}
				break;
			default:
				break;
			}

		}
	};

	@Override
	public void onClick(View v) {
		int i = v.getId();
		// Back hides the keyboard and closes without saving.
		if (i == R.id.common_title_back_rl) {
			SoftInputUtil.hideSoftInput(MyProfileEditItemActivity.this);
			finish();

		} else if (i == R.id.common_title_right_tv_rl) {
			saveChanges();

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The callback passes client events to this activity's handler; it is registered again
		// each time the activity resumes.
		clientCallback.registHandler(handler);
		jucore.registInstCallback(clientCallback);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
