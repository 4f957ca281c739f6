/*
 * Collects a name for a new group. The next button is enabled only while the trimmed text is 1 to
 * 42 characters, and names already used by any group in the session list are rejected. A valid
 * name is passed, with the GroupPresetType extra, to GroupAddMemberWhenCreateActivity, which is
 * started for a result. When that returns RESULT_OK, this screen finishes and opens
 * GroupDetailActivity for the returned circle id.
 */
package ws.cysano.im.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import app.analytics.AnalyticsReporter;
import app.session.UserSession;
import app.friends.GroupInfo;
import app.friends.GroupList;
import app.ui.dialog.MessageDialog;
import app.util.ClickDebounce;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class GroupNewActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Matched in onActivityResult to recognise the return from the member-adding screen.
     */
    public final int requestCode = 1;
    public EditText nameEditText;
    public Button okButton;
    public GroupList groupList;
    public String groupName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.group_new);
        setCommonTitle(getString(R.string.friends_create_circle));
        // initViews must run first because it attaches the watcher. That way a valid default name
        // set in initData enables the button at once.
        initViews();
        initData();
    }


    public final void initViews() {
        okButton = (Button) findViewById(R.id.group_new_ok_btn);
        okButton.setOnClickListener(this);

        nameEditText = (EditText) findViewById(R.id.group_new_edittext);
        nameEditText.addTextChangedListener(nameWatcher);

        // Stays disabled until the watcher sees a valid name.
        okButton.setEnabled(false);
        okButton.setClickable(false);
    }

    public final void initData() {
        Intent intent = getIntent();
        String defaultName = intent.getStringExtra("DefaultName");
        if (!TextUtil.isEmpty(defaultName)) {
            nameEditText.setText(defaultName);
            nameEditText.setSelection(defaultName.length());
        }

        groupList = UserSession.getInstance().getGroupList();
    }

    public TextWatcher nameWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String name = editable.toString().trim();
            // Same range as checkNameAndNext: 1 to 42 characters after trimming. A 42-character
            // name enables the button and a 43-character one disables it.
            if (name.length() < 1 || name.length() > 42) {
                // disable "next" button
                okButton.setEnabled(false);
                okButton.setClickable(false);
            } else {
                // enable "next" button
                okButton.setEnabled(true);
                okButton.setClickable(true);
            }
        }

    };

    @Override
    public void onClick(View view) {
        // Returns before any branch when ClickDebounce reports a fast double click, so that tap
        // does nothing.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;

            case R.id.group_new_ok_btn:
                // Trimmed, like the watcher, so leading and trailing spaces neither count toward
                // the 42 limit nor take part in the duplicate check.
                groupName = nameEditText.getText().toString().trim();
                checkNameAndNext(groupName);
                //go to the next page
                AnalyticsReporter.sendLogEvent(this, "Friends", "新建圈子-下一步", null, 0);
                break;

            default:
                break;
        }

    }

    public final void checkNameAndNext(String name) {
        // Checked again here even though the watcher keeps the button disabled outside this range.
        if (name.length() < 1 || name.length() > 42) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.warning);
            dialog.setMessageLeftAligned();
            dialog.setMessage(R.string.circle_namelength);
            dialog.setSingleButton(R.string.ok, null);
            dialog.show();
            return;
        }
        // whether the input group name is unique or not
        for (GroupInfo group : groupList) {
            // Exact, case-sensitive match against every group. Unlike renaming, there is no
            // existing group to exclude.
            if (group.groupName.equals(name)) {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.circle_nameequals);
                dialog.setMessageLeftAligned();
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                return;
            }
        }

        // pass ok then go to GroupAddMemberWhenCreateActivity
        Intent intent = new Intent(this, GroupAddMemberWhenCreateActivity.class);
        // Uses the groupName field, which onClick set to the same trimmed value that was passed in
        // as name.
        intent.putExtra("NewGroupName", groupName);

        // Forwarded unchanged from the caller's intent. It is 0 when this screen was opened
        // without it.
        int type = getIntent().getIntExtra("GroupPresetType", 0);
        intent.putExtra("GroupPresetType", type);

        startActivityForResult(intent, requestCode);

    }

    @Override
    public void onActivityResult(int request, int resultCode, Intent intent) {
        if (request == requestCode && resultCode == RESULT_OK) {
            // success add friend to new-create group
            // remove this activity from stack and go to GroupDetailActivity
            finish();// remove this activity from stack
            // Only a non-null result intent opens the detail screen. A missing NewCircleID extra
            // gives circle id 0.
            if (null != intent) {
                long circleId = intent.getLongExtra("NewCircleID", 0);
                Intent intent2 = new Intent(this, GroupDetailActivity.class);
                intent2.putExtra("circleId", circleId);
                startActivity(intent2);
            }
        }
        super.onActivityResult(request, resultCode, intent);
    }

}
