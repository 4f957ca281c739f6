/*
 * Lets the user rename one private phone number, and stores the new name only after the server
 * confirms it. onCreate uses the "phone_number" extra to look up that number's PhoneBean for the
 * current user, fills the edit box with it and registers updateReceiver. Saving sends the trimmed
 * name through TelviVexUtil.updateTelviVexSetting with cookie 20 and command 2 while a progress
 * dialog shows. The reply comes back as a SET_PRIVATE_NUMBER_PARAM broadcast, which the receiver
 * matches on that cookie before it stores the name in phoneBean and the local table and closes the
 * screen.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.phone.number.PhoneBeanHandler;
import app.phone.number.TelviVexSetterImpl;
import app.ui.dialog.MessageDialog;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.PhoneBean;

public class PrivateModifyPhoneNameActivity extends BasePrivateActivity implements View.OnClickListener, TextWatcher {
	public static String TAG = "PrivateModifyPhoneNameActivity";
	public ImageView cancelImage;
	public EditText phoneNameEdit;
	public TextView titleRightText;
	public PhoneBean phoneBean;
	public PhoneBeanHandler phoneNameHelper;
	
    /**
     * Handles the server reply to the rename request. A broadcast whose cmdCookie is not 20, the
     * value savePhoneName sends, is ignored; a missing extra reads as -1 and is ignored too. This
     * keeps replies to other requests from closing this screen. On success the bean is written
     * back to the table and the screen finishes; on failure a toast is shown and the screen stays
     * open. In both cases the progress dialog is hidden.
     */
    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(intent.getAction())) {
                int requst = intent.getIntExtra("cmdCookie", -1);
                if (requst != 20)
                    return;
                int command_tag = intent.getIntExtra("command_tag", 0);
                boolean isOk = intent.getBooleanExtra("param_staus", false);
                if (isOk) {
                    if (command_tag == 2) {
                    	// The name is read again from the edit box rather than from the broadcast,
                    	// trimmed the same way savePhoneName trimmed it. The refresh broadcast is
                    	// limited to this app's package.
                    	phoneBean.displayName = phoneNameEdit.getText().toString().trim();
                    	Intent refresh = new Intent("ws.cysano.im.model.constant.ACTION_UPDATE_PSTN_CALL_HISTORY");
                    	refresh.setPackage(getPackageName());
                        sendBroadcast(refresh);
                    }
                    TelviVexTableOperation.updatePhoneItem(String.valueOf(UserSession.getInstance().getCurrentUserId()),
                    		phoneBean, phoneBean.primaryFlag);
                    PrivateModifyPhoneNameActivity.this.finish();
                }else{
                    Toast.makeText(context, R.string.private_toast_server_failure, Toast.LENGTH_LONG).show();
                }
                hideDialog();
            }
        }
    };

    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            default:
                break;
            }
        }
    };
    
	/**
	 * Paired with unregisterReceiverSafely in onDestroy.
	 */
	private void registerUpdateReceiver(){
		IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
		super.registerReceiverSafely(updateReceiver, filter);
	}
	
	public final void initViews() {
		View titleRightLayout = findViewById(R.id.common_title_right_tv_rl);
		titleRightLayout.setVisibility(View.VISIBLE);
		titleRightText = (TextView) findViewById(R.id.common_title_right_tv);
		titleRightText.setText(R.string.save);
		
		phoneNameEdit = (EditText) findViewById(R.id.phone_name_edit_edittext);
		cancelImage = (ImageView) findViewById(R.id.phone_name_edit_cancel_img);
		
		phoneNameEdit.addTextChangedListener(this);
		cancelImage.setOnClickListener(this);
	}
	
	/**
	 * Must run after initViews because it writes into phoneNameEdit. When no active number
	 * matches, it logs and finishes, returning before phoneNameHelper is set. A non-empty stored
	 * name is shown with the cursor placed after its last character.
	 */
	public final void initServices() {
		String phoneNumber = getIntent().getStringExtra("phone_number");
		phoneBean = TelviVexTableOperation.queryActivePhoneBean(String.valueOf(UserSession.getInstance().getCurrentUserId()), phoneNumber);
		if(phoneBean == null){
			Logger.logInfo(TAG, "没查找到号码, phone:" + getIntent().getStringExtra("phone_number"));
			finish();
			return;
		}
		if (!TextUtil.isEmpty(phoneBean.displayName)) {
			phoneNameEdit.setText(phoneBean.displayName);
			phoneNameEdit.setSelection(phoneBean.displayName.length());
			phoneNameEdit.requestFocus();
		}
		phoneNameHelper = new TelviVexSetterImpl();
	}
	
	/**
	 * Trims the text and takes one of three paths. Example: old "Work" and text " Home " give
	 * "Home", which differs, so the dialog shows and the request goes out with cookie 20 and
	 * command 2. Text equal to the old name, or an empty old name, closes the screen without a
	 * request. Text "   " trims to empty and only shows a warning dialog. If the request throws,
	 * the error is logged and the progress dialog is hidden.
	 */
	public final void savePhoneName(String phoneNameOld, EditText phoneNameEdit) {
		String phoneNameNew = phoneNameEdit.getText().toString().trim();
		if (!TextUtil.isEmpty(phoneNameNew)) {
			if (!TextUtil.isEmpty(phoneNameOld) && !phoneNameOld.equals(phoneNameNew)) {
				showDialog();
				try {
					TelviVexUtil.updateTelviVexSetting(phoneBean, phoneNameNew, 20L, 2);
				} catch (final Exception e) {
					e.printStackTrace();
					Logger.logError(TAG, e.getMessage());
					hideDialog();
				}
				showNetworkErrorDialog();
			} else {
				finish();
			}
		} else {
			MessageDialog emailWarnMdialog = new MessageDialog(this);
			emailWarnMdialog.setTitle(R.string.warning);
			emailWarnMdialog.setMessage(R.string.Key_5080_number_name_empty);
			emailWarnMdialog.setSingleButton(R.string.ok, null);
			emailWarnMdialog.show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The clear icon is shown only when the trimmed text is non-empty, so a field holding only
	 * spaces hides it.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		String editContent = s.toString().trim();
		if (TextUtil.isEmpty(editContent)) {
			cancelImage.setVisibility(View.GONE);
		} else {
			cancelImage.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_right_tv_rl:
			TelviVexUtil.hideKeyboard(this, v);
			// The bean's current displayName is passed as the old name for the comparison.
			savePhoneName(phoneBean.displayName, phoneNameEdit);
			break;
		case R.id.common_title_back_rl:
			TelviVexUtil.hideKeyboard(this, v);
			finish();
			break;
		case R.id.phone_name_edit_cancel_img:
			phoneNameEdit.setText("");
			cancelImage.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_modify_phone_name);
		setCommonTitle(getString(R.string.private_text_name));
		initViews();
		initServices();
		registerUpdateReceiver();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    super.unregisterReceiverSafely(updateReceiver);
	}
}
