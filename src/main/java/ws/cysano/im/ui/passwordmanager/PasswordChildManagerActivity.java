/*
 * Lists the password entries inside one folder, the PasswordItem passed as "item", and lets the
 * user open, add or act on them. initData reads that item and loads rows through refreshList.
 * refreshList queries PasswordTableOperation by the current user id, category and itemId, then
 * switches between the list and empty layouts. Opening an entry and adding one both use request
 * code 3, so onActivityResult reloads the list when they return OK. finish always sets an OK
 * result, so the calling screen gets one on every exit.
 */
package ws.cysano.im.ui.passwordmanager;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.session.UserSession;
import app.guide.GuideManager;
import app.telvivex.db.PasswordTableOperation;
import app.ui.dialog.ListMenuDialog;
import app.ui.passwordlist.PasswordItemAdapter;
import app.premium.util.PremiumFeatures;
import app.util.ClickDebounce;
import app.util.Logger;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;
import ws.cysano.im.ui.view.BaseActivity;

public class PasswordChildManagerActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    public TextView titleView;
    public LinearLayout emptyLayout;
    public LinearLayout listLayout;

    public ListView listView;
    public PasswordItemAdapter adapter;

    public PasswordItem item;
    /**
     * Holds the number of built-in folder names, the length of the password_manager array.
     * Categories above it use their own title. It stays 0 until initData runs.
     */
    public int managerCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_password_child_manager);
        setCommonTitle(getString(R.string.pwd_manager));
        initViews();
        initData();
        bindListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: with 5 built-in names, category 6 shows the item's own title, while category 2
        // shows the array entry at index 1 (category - 1).
        if (item.category > managerCount) {
            adapter.setDefaultTitle(item.title);
        } else {
            adapter.setDefaultTitle(getResources().getStringArray(R.array.password_manager)[item.category - 1]);
        }
        titleView.setText(adapter.getDefaultTitle());

        // A category 1 folder with no entries closes itself when it resumes.
        if (item.category == 1 && adapter.getCount() == 0) {
            finish();
        }
    }

    public final void initViews() {
        titleView = (TextView) findViewById(R.id.common_title_tv);
        listView = (ListView) findViewById(R.id.lv_password_child_manager);
        emptyLayout = (LinearLayout) findViewById(R.id.ll_empty);
        listLayout = (LinearLayout) findViewById(R.id.ll_listview);

        findViewById(R.id.common_title_right_question_rl).setVisibility(View.VISIBLE);
        findViewById(R.id.common_title_right_question_rl_iv).setBackgroundResource(R.drawable.cysano_add_btn);
    }

    public final void initData() {
        Intent intent = getIntent();
        // item must be present, because every later method reads its fields directly.
        item = (PasswordItem) intent.getParcelableExtra("item");

        adapter = new PasswordItemAdapter(this);
        // refreshList runs before the adapter is attached and before managerCount is set, because
        // it depends only on item and the adapter.
        refreshList();
        listView.setAdapter(adapter);

        managerCount = getResources().getStringArray(R.array.password_manager).length;

        // Category 1 gets no add button in the title bar.
        if (item.category == 1) {
            findViewById(R.id.common_title_right_question_rl).setVisibility(View.GONE);
        }
    }

    public final void bindListeners() {
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    public final void refreshList() {
        adapter.setItems(PasswordTableOperation.queryChildPassword(String.valueOf(UserSession.getOrCreate(this).getCurrentUserId()), item.category,
                item.itemId, this));
        if (adapter.isEmpty()) {
            listLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            listLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // ClickDebounce.isFastClick with 400L decides whether this click is dropped as too quick,
        // so one tap cannot start the add flow twice.
        if (ClickDebounce.isFastClick(400L)) return;

        int id = v.getId();
        switch (id) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.common_title_right_question_rl:
            // The title add button, the empty-state image and the result row all lead to the same
            // add flow.
            case R.id.iv_empty:
            case R.id.ll_result:
                openAddItem();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (ClickDebounce.isFastClick(400L)) return;

        Intent intent = new Intent(this, PasswordDetalisActivity.class);
        PasswordItem item = adapter.getItem(position);
        Logger.logInfo("PasswordChildManagerActivity", " onItemClick == item.id:" + item.itemId + " : item.parentId" + item.category);
        intent.putExtra("item", item);
        startActivityForResult(intent, 3);
    }

    public ListMenuDialog longClickDialog;

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        PasswordItem item = adapter.getItem(position);
        // Only entries with usageCount 1, lockLevel 0 or more and a non-null account get the menu.
        // Long presses on other entries are still consumed, because the method returns true.
        if (item.usageCount == 1 && item.lockLevel > -1 && item.account != null) {
            // The dialog is built once and reused, and later long presses toggle it. The menu
            // title is set on both paths, and ItemActionListener reads it back as the value to
            // open or copy.
            if (longClickDialog != null) {
                longClickDialog.toggleShowing();
            } else {
                longClickDialog = new ListMenuDialog(this, new ItemActionListener());
                longClickDialog.setItems(getResources().getStringArray(R.array.password_longclick));
                longClickDialog.show();
            }
            longClickDialog.setMenuTitle(item.account);
        }
        return true;
    }

    public final void openAddItem() {

        // Without premium, once queryPasswordCount for the current user reaches 10, the premium
        // guide opens instead of the add flow.
        if (!PremiumFeatures.isPremiumPurchased() && PasswordTableOperation.queryPasswordCount(String.valueOf(UserSession.getOrCreate(PasswordChildManagerActivity.this).getCurrentUserId()), PasswordChildManagerActivity.this) >= 10) {
            GuideManager.openPremiumGuide("B5", PasswordChildManagerActivity.this);
            return;
        }

        Intent intent;
        // For categories above the built-in count, the details screen opens straight in edit mode
        // with a new item. That item has itemId -1, category set to this folder's itemId, and the
        // folder's title. Built-in folders go to PasswordSelectActivity, which receives this
        // folder's itemId and category.
        if (item.category > managerCount) {
            // 自定义列表
            intent = new Intent(this, PasswordDetalisActivity.class);
            PasswordItem mItem = new PasswordItem();
            mItem.iconName = "password_icon_qitacustom";
            mItem.itemId = -1;
            // Here strength holds the resource id of a string array rather than a score.
            mItem.strength = R.array.password_account_common_default;
            mItem.category = item.itemId;
            mItem.title = item.title;
            intent.putExtra("item", mItem);
            intent.putExtra("isEdit", true);
        } else {
            intent = new Intent(this, PasswordSelectActivity.class);
            intent.putExtra("id", item.itemId);
            intent.putExtra("parentId", item.category);
        }
        startActivityForResult(intent, 3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (data != null) {
                // When an entry was moved, the returned item replaces this screen's folder item,
                // so the refresh below lists that folder.
                if (data.getBooleanExtra("isMove", false)) {
                    // 移动子项到其他文件夹
                    item = (PasswordItem) data.getParcelableExtra("item");
                }
            }
            // Any OK result reloads the list, with or without data.
            refreshList();
        }
    }

    @Override
    public void finish() {
        // Sets an empty OK result on every exit, including the back button and the automatic close
        // in onResume.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        super.finish();
    }

    public class ItemActionListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0: {
                    Intent intent = new Intent();
                    // The menu title holds the entry's account, which is parsed as a URI and
                    // opened with ACTION_VIEW. If no app can handle it, a toast is shown; other
                    // exceptions are only logged.
                    intent.setData(Uri.parse(longClickDialog.getMenuTitle()));
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Logger.logError("PasswordChildManagerActivity", "No Broswer:" + e.getMessage());
                        Toast.makeText(PasswordChildManagerActivity.this, R.string.toast_no_browser, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Logger.logError("PasswordChildManagerActivity", "No Broswer:" + e.getMessage());
                    }
                    break;
                }
                case 1:
                    // 点击复制用户名到粘贴板
                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    cm.setText(longClickDialog.getMenuTitle());
                    break;
            }
        }
    }
}
