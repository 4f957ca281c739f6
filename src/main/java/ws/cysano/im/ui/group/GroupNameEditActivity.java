/*
 * Renames an existing group. The current name is loaded from the session group list using the
 * circleId extra and edited in a text field. On save it is checked for length and uniqueness, then
 * sent as an update request through the client instance. The client callback is registered, and
 * given this activity's handler, in onResume, and it is unregistered in onPause. The progress
 * dialog shown on save stays up until one of three things happens: the name is found unchanged,
 * the check rejects it, or the handler receives a response or a timeout.
 */
package ws.cysano.im.ui.group;

import android.content.Intent;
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

import app.session.UserSession;
import app.circle.msg.GroupManager;
import app.friends.GroupInfo;
import app.friends.GroupList;
import app.ui.dialog.MessageDialog;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.view.BaseActivity;

public class GroupNameEditActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
    public EditText nameEditText;
    public ImageView clearImageView;
    /**
     * Trimmed name captured at save time. The response handler writes this value into the group,
     * so it must be set before UpdateGroupName is called.
     */
    public String editedName;
    public GroupInfo currentGroup;
    public Jucore jucore;
    public LoadingDialog progressDialog;
    public IClientInstanceBase clientInstance;
    public MyClientInstCallback clientCallback;
    public GroupList groupList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.group_name_edit);
        setCommonTitle(getString(R.string.friends_circleedit));
        findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.common_title_right_tv)).setText(getString(R.string.save));
        initViews();
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The callback is registered first and then handed this activity's handler, which handles
        // message codes 11 and 16 below.
        jucore.registInstCallback(clientCallback);
        clientCallback.registHandler(handler);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume.
        jucore.unRegistInstCallback();
    }

    public final void initViews() {
        nameEditText = (EditText) findViewById(R.id.group_name_edit_edittext);
        // The activity itself is the watcher, so afterTextChanged toggles the clear icon on every
        // edit. That includes the setText calls in initData and in the clear branch.
        nameEditText.addTextChangedListener(this);

        clearImageView = (ImageView) findViewById(R.id.group_name_edit_cancel_img);
        clearImageView.setOnClickListener(this);
    }

    public final void initData() {
        // The default of -1 applies when the extra is absent. currentGroup is dereferenced right
        // after the lookup, so the intent is expected to carry a circleId that exists in the
        // session group list.
        long circleId = getIntent().getLongExtra("circleId", -1);

        jucore = Jucore.getInstance();
        clientCallback = new MyClientInstCallback(this);
        clientInstance = Jucore.getInstance().getClientInstance();
        progressDialog = new LoadingDialog(this);
        groupList = UserSession.getInstance().getGroupList();
        currentGroup = groupList.findById(circleId);
        nameEditText.setText(currentGroup.groupName);
        // Places the cursor after the last character of the loaded name.
        nameEditText.setSelection(currentGroup.groupName.length());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;

            case R.id.common_title_right_tv_rl:
                // Shown before validation. Each branch of checkAndUpdateName that sends no request
                // dismisses it; otherwise the handler dismisses it on reply or timeout.
                progressDialog.show();
                // Trimmed, so surrounding spaces neither count toward the length limit nor take
                // part in the duplicate comparison.
                editedName = nameEditText.getText().toString().trim();
                checkAndUpdateName(currentGroup, editedName);
                break;

            case R.id.group_name_edit_cancel_img:
                // Setting null empties the field, which also runs afterTextChanged.
                nameEditText.setText(null);
                clearImageView.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    public final void checkAndUpdateName(GroupInfo group, String name) {
        // An unchanged name closes the screen without any request. The comparison is exact and
        // case-sensitive, so changing only the letter case counts as a new name.
        if (group.groupName.equals(name)) {
            // nothing changed
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            finish();
        } else {
            // Accepts 1 to 41 characters. A 41-character name passes, while 42 characters or an
            // empty field shows the length warning.
            if (name.length() < 1 || name.length() >= 42) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Prompt group name is too long or too short
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.circle_namelength);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
            } else {
                // whether the input group name is unique or not
                boolean flag = true;
                // Scans every group in the session list and skips the group being edited by
                // localId, so keeping its own name is not a duplicate. Any other group with
                // exactly the same name blocks the save.
                for (GroupInfo group2 : groupList) {
                    if (group2.localId != group.localId && group2.groupName.equals(name)) {
                        flag = false;
                        break;
                    }
                    
                }
                if (flag) {
                    Logger.logDebug("GroupNameEditActivity", "clientInstance.UpdateGroupName");
                    // Nothing local changes here. The group is updated only when the handler
                    // receives code 11, and the progress dialog stays up until code 11 or 16
                    // arrives.
                    clientInstance.UpdateGroupName(0, 0, group.circleId, name);
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Prompt the group name already exists
                    MessageDialog dialog = new MessageDialog(this);
                    dialog.setTitle(R.string.warning);
                    dialog.setMessage(R.string.circle_nameequals);
                    dialog.setSingleButton(R.string.ok, null);
                    dialog.show();
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Whitespace-only text counts as empty, so for example three spaces hide the clear icon.
        String text = s.toString().trim();
        if (TextUtil.isEmpty(text)) {
            clearImageView.setVisibility(View.GONE);
        } else {
            clearImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread creating it, here the
     * main thread during activity construction, so the view and dialog calls below run there.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // update group name response
                case 11: {
                    Logger.logDebug("GroupNameEditActivity", "WHAT_OnUpdateGroupNameResponse");

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    Bundle data = msg.getData();
                    long circleId = data.getLong("circleId");
                    // A circleId of 0, or one matching the edited group, updates the local copy:
                    // the name, the role set to the current user id, a list refresh and a group
                    // reset. A reply for another circle skips this but still closes the screen
                    // with RESULT_OK.
                    if (circleId == 0 || circleId == currentGroup.circleId) {
                        currentGroup.groupName = editedName;
                        currentGroup.role = UserSession.getInstance().getCurrentUserId();
                        groupList.refreshGroup(currentGroup);
                        GroupManager.sendGroupReset(currentGroup.circleId);
                    }

                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                }

                // response timeout
                case 16:
                    Logger.logDebug("GroupNameEditActivity", "WHAT_Response_Timeout");

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // The screen stays open with the edited text after this dialog, so save can be
                    // pressed again.
                    MessageDialog dialog = new MessageDialog(GroupNameEditActivity.this);
                    dialog.setTitle(R.string.timeout_title);
                    dialog.setMessage(R.string.timeout_content);
                    dialog.setSingleButton(R.string.ok, null);
                    dialog.show();
                    break;

                default:
                    break;
            }

        }

    };

}
