/*
 * Shows the current user's password groups, loaded through PasswordTableOperation, and lets the
 * user open, rename, add, delete or pick them. The activity has three modes. In normal mode
 * tapping a row opens PasswordChildManagerActivity. In edit mode the user manages the groups after
 * the built-in ones. In move mode, set from the launching intent, a tapped group becomes the new
 * parent of childId and is returned as the result. Positions below itemNames.length are built-in
 * groups named from a string array; later positions are user groups whose row state lives in
 * itemStates. Every change to items or modes ends in rebuildItemViews, which inflates one row per
 * item and binds it with ItemViewHolder.
 */
package ws.cysano.im.ui.passwordmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.telvivex.db.PasswordTableOperation;
import app.session.UserSession;
import app.ui.dialog.MessageDialog;
import app.lock.dot.DotLockHelper;
import app.util.ClickDebounce;
import app.util.LoadingDialog;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;
import ws.cysano.im.ui.view.BaseActivity;

public class PasswordManagerActivity extends BaseActivity implements View.OnClickListener {
    public LinearLayout itemContainer;
    public TextView backTitle;
    public TextView editButton;
    public ScrollView scrollView;

    // icons for each group type
    public int[] typeOneIcons = {
        R.drawable.icon_history,
        R.drawable.icon_zhengjian,
        R.drawable.icon_qianbao,
        R.drawable.icon_wangye,
        R.drawable.icon_zhanghao,
        R.drawable.icon_youjian,
        R.drawable.icon_qita
    };
    /**
     * The same icons as typeOneIcons without the first one; used when the first item's category is
     * not 1.
     */
    public int[] typeTwoIcons = {
        R.drawable.icon_zhengjian,
        R.drawable.icon_qianbao,
        R.drawable.icon_wangye,
        R.drawable.icon_zhanghao,
        R.drawable.icon_youjian,
        R.drawable.icon_qita
    };
    /**
     * Labels for the built-in groups; their length is the index where user-added groups start,
     * e.g. six names and eight items put user groups at indices 6 and 7.
     */
    public String[] itemNames;
    public int[] itemIcons;
    /**
     * Only the holder for the most recently inflated row is kept; each row's listeners capture
     * their own holder.
     */
    public ItemViewHolder currentHolder;

    // state tracking
    public int groupType;
    /**
     * True when launched to pick a destination group; cleared again by any activity result.
     */
    public boolean moveMode;
    /**
     * Id of the child entry to move, -1 when the intent carries none.
     */
    public int childId;
    public boolean editMode;
    /**
     * Set while an unsaved new row exists, so addItem adds at most one at a time; cleared after a
     * successful insert or on leaving edit mode.
     */
    public boolean addingItem;
    public ArrayList<PasswordItem> items;
    public LoadingDialog loadingDialog26;
    /**
     * Maps list position to row state: 1 is a saved user group showing the delete icon, 2 is a new
     * unsaved row with an OK button, 3 is a row whose button now reads delete. Built-in positions
     * have no entry. Insertion order is kept, and shiftItemStates rebuilds the keys after a
     * removal.
     */
    public HashMap<Integer, Integer> itemStates = new LinkedHashMap<>();
    public BroadcastReceiver pinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A PIN broadcast that does not report correct input closes the screen; a missing
            // extra counts as incorrect.
            if ("ws.cysano.im.model.constant.ACTION_PIN".equals(intent.getAction())
                    && !intent.getBooleanExtra("input_correct", false)) {
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.view_password_manager);
        this.setCommonTitle(this.getString(R.string.pwd_manager));

        Intent intent = this.getIntent();
        // Move mode changes row filtering, hides the edit button and skips the lock check in
        // initViews, so it must be read before initViews runs.
        this.moveMode = intent.getBooleanExtra("isFromPasswordMove", false);
        this.childId = intent.getIntExtra("childId", -1);

        // initViews must run first because loadPasswordItems uses editButton and itemContainer.
        this.initViews();
        this.loadPasswordItems();
        this.registerPinReceiver();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A relaunch carrying FLAG_ACTIVITY_CLEAR_TOP closes this screen.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            this.finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(pinReceiver);
    }

    @Override
    public void onBackPressed() {
        if (editMode) {
            // While editing, back acts like the done button, so edits are validated and saved
            // before leaving edit mode.
            onClick(findViewById(R.id.common_title_right_tv_rl));
        } else {
            super.onBackPressed();
        }
    }

    public final void initViews() {
        scrollView = findViewById(R.id.scrollview);
        backTitle = findViewById(R.id.common_title_back_tv);
        findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
        editButton = findViewById(R.id.common_title_right_tv);
        editButton.setText(R.string.pwd_edit);
        itemContainer = findViewById(R.id.ll_all_group);

        // setup loading dialog
        loadingDialog26 = new LoadingDialog(this);
        loadingDialog26.setIndeterminate(false);
        loadingDialog26.setCancelable(false);

        // The lock check runs only in normal mode; its request code 0xFF is the one
        // onActivityResult skips.
        if (!moveMode) {
            DotLockHelper.checkAndLaunch(this, 0xFF, 0x10);
        }

        this.syncPasswordData();
    }

    /**
     * Runs the update over all details only when unencrypted details exist, doing the work on a
     * new thread behind a non-cancelable dialog.
     */
    public final void syncPasswordData() {
        boolean hasUnencrypted = PasswordTableOperation.queryHasNotEncryptDetails(this);
        if (!hasUnencrypted) return;
        loadingDialog26.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                PasswordTableOperation.updateAllDetails(PasswordManagerActivity.this);
                // The dialog is dismissed only while the activity is not finishing.
                if (!PasswordManagerActivity.this.isFinishing()) {
                    loadingDialog26.dismiss();
                }
            }
        }).start();
    }

    public final void registerPinReceiver() {
        this.registerReceiver(this.pinReceiver, new IntentFilter("ws.cysano.im.model.constant.ACTION_PIN"));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_title_back_rl:
                // back button click handling
                if (editMode) {
                    // In edit mode the back button has been turned into an add button, so it adds
                    // a new row instead of leaving.
                    this.addItem(view);
                } else {
                    TelviVexUtil.hideKeyboard(this, view);
                    this.finish();
                }
                break;
            case R.id.common_title_right_tv_rl:
                // edit/done button click handling
                if (editMode) {
                    TelviVexUtil.hideKeyboard(this, view);
                    // Stays in edit mode when a saved user group has an empty title; leaving would
                    // save a nameless group.
                    if (this.hasInvalidName()) {
                        return;
                    }
                    // Unsaved new rows are dropped first so only rows with a database id reach
                    // updatePasswordItems.
                    this.discardUnsavedItems();
                    PasswordTableOperation.updatePasswordItems(this.getSavedItems(),
                            UserSession.getOrCreate(this).getCurrentUserId() + "", this);
                    this.adjustBackButtonWidth();
                    backTitle.setBackgroundResource(R.drawable.cysano_back_btn);
                    editButton.setText(R.string.pwd_edit);
                    editButton.setBackgroundDrawable(null);
                    this.addingItem = false;
                } else {
                    this.centerBackButton();
                    backTitle.setBackgroundResource(R.drawable.cysano_add_btn);
                    editButton.setBackgroundResource(R.drawable.new_bt_done);
                    editButton.setText(null);
                }
                // The flag flips after both branches so the rows rebuilt below use the new mode.
                this.editMode = !this.editMode;
                this.rebuildItemViews();
                break;
            case R.id.ll_layout:
                // item click handling
                PasswordItem clickedItem = (PasswordItem) view.getTag();
                this.handleItemClick(view, clickedItem);
                break;
        }
    }

    /**
     * Move mode ends after any result. Results other than from request 0xFF, such as request 3
     * from the child manager, reload the list because counts or groups may have changed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.moveMode = false;
        if (requestCode != 0xFF) {
            this.reloadItems();
        }
    }

    /**
     * Seeds the user's default groups if needed, then queries them, so the list is never built
     * from an unseeded table.
     */
    public final void loadPasswordItems() {
        PasswordTableOperation.initDefaultItems(UserSession.getOrCreate(this).getCurrentUserId() + "", this);
        this.items = PasswordTableOperation.queryPasswordItems(UserSession.getOrCreate(this).getCurrentUserId() + "", this);
        if (this.moveMode) {
            editButton.setVisibility(View.INVISIBLE);
        }
        this.updateNameArrays();
        this.rebuildItemViews();
    }

    /**
     * Like loadPasswordItems but without seeding. updateNameArrays clears and rebuilds itemStates,
     * so pending row states are lost.
     */
    public final void reloadItems() {
        this.items = PasswordTableOperation.queryPasswordItems(UserSession.getOrCreate(this).getCurrentUserId() + "", this);
        this.updateNameArrays();
        this.rebuildItemViews();
    }

    public final void handleItemClick(View view, PasswordItem item) {
        if (item == null) return;
        // Taps closer together than 400 ms are ignored, so a double tap cannot start two moves or
        // two child screens.
        if (ClickDebounce.isFastClick(400L)) return;

        if (moveMode) {
            // in move mode: move child to this item
            if (item.category == 1) return;
            // The move is written to the database before the result is returned, so the caller
            // gets the chosen group in the "item" extra with "isMove" set.
            PasswordTableOperation.updateChildPasswordParentId(childId, this, item.itemId);
            Intent data = new Intent();
            data.putExtra("isMove", true);
            data.putExtra("item", item);
            this.setResult(RESULT_OK, data);
            this.finish();
        } else if (editMode) {
            // in edit mode: focus on the edit field
            final EditText editText = view.findViewById(R.id.edt_name);
            // Only rows showing their input field, meaning user groups in edit mode, take focus;
            // built-in rows ignore the tap.
            if (editText.getVisibility() == View.VISIBLE
                    && ((View) editText.getParent()).getVisibility() == View.VISIBLE) {
                // Focus is requested after 50 ms so the field can take it once the current touch
                // is handled.
                editText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        editText.setFocusable(true);
                        editText.requestFocus();
                        editText.setFocusableInTouchMode(true);
                    }
                }, 50L);
                TelviVexUtil.toggleKeyboard(this);
            }
        } else {
            // normal mode: open child item manager
            Intent intent = new Intent(this, PasswordChildManagerActivity.class);
            intent.putExtra("item", item);
            this.startActivityForResult(intent, 3);
        }
    }

    /**
     * Appends a blank group with the fallback icon name and marks its position as state 2, e.g.
     * with eight items the new row is index 8 with state 2.
     */
    public void addItem(View view) {
        if (addingItem) return;
        addingItem = true;

        PasswordItem newItem = new PasswordItem();
        newItem.iconName = "icon_qita";
        itemStates.put(items.size(), 2);
        this.items.add(newItem);

        this.rebuildItemViews();

        // Scrolling is posted so it runs after the rebuilt rows are laid out and the new row at
        // the bottom can be reached.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        TelviVexUtil.hideKeyboard(this, view);
    }

    /**
     * Discards every row and inflates them again from items, so any view-only state not stored in
     * items or itemStates is lost.
     */
    public final void rebuildItemViews() {
        int childCount = itemContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // Old rows' tags are cleared before removal so detached views no longer reference
            // PasswordItem objects.
            itemContainer.getChildAt(i).setTag(null);
        }
        itemContainer.removeAllViews();

        int itemCount = items.size();
        for (int i = 0; i < itemCount; i++) {
            PasswordItem item = items.get(i);
            // Skipped items leave gaps, but the position i passed to bindItem is still the index
            // into items, keeping it aligned with itemStates and itemNames.
            if (moveMode && item.category == 1) continue;

            View itemView = this.getLayoutInflater().inflate(R.layout.view_password_manager_item2, null);
            currentHolder = new ItemViewHolder(itemView);
            itemView.findViewById(R.id.ll_layout).setOnClickListener(this);
            itemView.findViewById(R.id.ll_layout).setTag(item);
            currentHolder.bindItem(this.getResources(), item, i);
            itemContainer.addView(itemView);
        }
    }

    /**
     * Walks user positions from the end so removing an item does not shift indices still to be
     * visited. Items without a database id are removed; the rest are set to state 1, which cancels
     * any pending delete state.
     */
    public final void discardUnsavedItems() {
        for (int i = items.size() - 1; i >= itemNames.length; i--) {
            if (items.get(i).itemId == 0) {
                items.remove(i);
                itemStates.remove(i);
            } else {
                itemStates.put(i, 1);
            }
        }
    }

    /**
     * Collects user groups that already have a database id, skipping built-in positions and
     * unsaved rows.
     */
    public ArrayList<PasswordItem> getSavedItems() {
        ArrayList<PasswordItem> result = new ArrayList<>();
        int itemCount = items.size();
        for (int i = itemNames.length; i < itemCount; i++) {
            PasswordItem item = items.get(i);
            if (item.itemId > 0) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Checks the same rows as getSavedItems; titles are kept current by DescriptionWatcher, so
     * clearing a saved row's field makes this true.
     */
    public final boolean hasInvalidName() {
        int itemCount = items.size();
        for (int i = itemNames.length; i < itemCount; i++) {
            PasswordItem item = items.get(i);
            if (item.itemId > 0 && TextUtil.isEmpty(item.title)) {
                return true;
            }
        }
        return false;
    }

    /**
     * In edit mode the back button shows the add image as a square of space_20 on each side,
     * centered.
     */
    public final void centerBackButton() {
        int size = getResources().getDimensionPixelSize(R.dimen.space_20);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        backTitle.setLayoutParams(lp);
    }

    /**
     * Restores the narrower back-arrow size, space_11 wide by space_20 high, centered.
     */
    public final void adjustBackButtonWidth() {
        int height = getResources().getDimensionPixelSize(R.dimen.space_20);
        int width = getResources().getDimensionPixelSize(R.dimen.space_11);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        backTitle.setLayoutParams(lp);
    }

    /**
     * With an empty list groupType keeps its previous value, which starts at 0, so the second icon
     * and name set is used.
     */
    public void updateNameArrays() {
        if (items.size() > 0) {
            groupType = items.get(0).category;
        }
        if (groupType == 1) {
            setItemIcons(typeOneIcons);
            setItemNames(getResources().getStringArray(R.array.password_manager));
        } else {
            setItemIcons(typeTwoIcons);
            setItemNames(getResources().getStringArray(R.array.password_manager_unchange));
        }
    }

    /**
     * Resets itemStates so every position from names.length up is a saved user group in state 1;
     * e.g. six names and eight items give {6:1, 7:1}.
     */
    public void setItemNames(String[] names) {
        itemStates.clear();
        itemNames = names;
        int itemCount = items.size();
        for (int i = names.length; i < itemCount; i++) {
            itemStates.put(i, 1);
        }
    }

    public void setItemIcons(int[] icons) {
        itemIcons = icons;
    }

    // ---- Inner classes ----

    public class ItemViewHolder {
        public ImageView operateIcon;
        public ImageView icon;
        public TextView nameText;
        public TextView countText;
        public EditText nameEdit;
        public Button okButton;
        public LinearLayout nameLayout;
        public LinearLayout inputLayout;
        public LinearLayout arrowLayout;

        public ItemViewHolder(View view) {
            operateIcon = view.findViewById(R.id.iv_operate);
            icon = view.findViewById(R.id.iv_icon);
            nameText = view.findViewById(R.id.tv_name);
            countText = view.findViewById(R.id.tv_count);
            nameEdit = view.findViewById(R.id.edt_name);
            okButton = view.findViewById(R.id.btn_ok);
            nameLayout = view.findViewById(R.id.ll_name);
            inputLayout = view.findViewById(R.id.ll_input);
            arrowLayout = view.findViewById(R.id.ll_arrow);
        }

        /**
         * Sets row visibility for the current mode and the row's state, fills icon, name and
         * count, and attaches fresh listeners. Its position argument is the index in items, used
         * as the key into itemStates and the name and icon arrays.
         */
        public final void bindItem(Resources res, final PasswordItem item, final int position) {
            // configure views based on edit mode
            if (editMode) {
                okButton.setText(R.string.ok);
                arrowLayout.setVisibility(View.GONE);

                // Only user-group positions have a state; built-in rows keep their plain label and
                // show no operate icon while editing.
                if (itemStates.containsKey(position)) {
                    inputLayout.setVisibility(View.VISIBLE);
                    nameText.setVisibility(View.GONE);
                    nameLayout.setVisibility(View.GONE);
                    operateIcon.setVisibility(View.VISIBLE);

                    int state = itemStates.get(position);
                    switch (state) {
                        case 1:
                            operateIcon.setBackgroundResource(R.drawable.green_del);
                            okButton.setVisibility(View.GONE);
                            break;
                        case 3:
                            okButton.setText(R.string.pwd_delete);
                            operateIcon.setBackgroundResource(R.drawable.green_del);
                            okButton.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            okButton.setText(R.string.ok);
                            okButton.setVisibility(View.VISIBLE);
                            operateIcon.setBackgroundResource(R.drawable.green_add);
                            break;
                    }
                } else {
                    operateIcon.setVisibility(View.INVISIBLE);
                    inputLayout.setVisibility(View.GONE);
                    nameText.setVisibility(View.VISIBLE);
                    nameLayout.setVisibility(View.VISIBLE);
                }
            } else {
                okButton.setText(R.string.pwd_delete);
                okButton.setVisibility(View.GONE);
                operateIcon.setVisibility(View.GONE);
                nameText.setVisibility(View.VISIBLE);
                nameLayout.setVisibility(View.VISIBLE);
                inputLayout.setVisibility(View.GONE);
                arrowLayout.setVisibility(View.VISIBLE);
            }

            // set icon
            if (position < itemIcons.length) {
                icon.setBackgroundResource(itemIcons[position]);
            } else {
                icon.setBackgroundResource(itemIcons[itemIcons.length - 1]);
            }

            // set name and count
            if (position < itemNames.length) {
                nameText.setText(itemNames[position]);
            } else {
                nameText.setText(item.title);
            }
            // subType is the value shown as the row's count.
            countText.setText(res.getString(R.string.pwd_item_manager_count, item.subType));

            // operate icon click: enter deletion state
            operateIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a saved row, whose OK button is hidden, can switch to delete state 3;
                    // new or already pending rows ignore the tap.
                    if (okButton.getVisibility() == View.GONE) {
                        okButton.setText(R.string.pwd_delete);
                        okButton.setVisibility(View.VISIBLE);
                        itemStates.put(position, 3);
                        nameEdit.setText(item.title);
                        nameEdit.requestFocus();
                        nameEdit.setSelection(nameEdit.length());
                        nameEdit.setCursorVisible(true);
                    }
                }
            });

            // OK button click: save or delete
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button's label decides the action: the delete text deletes, any other
                    // text saves the typed name.
                    if (getString(R.string.pwd_delete).equals(okButton.getText().toString())) {
                        showDeleteConfirm(item, position);
                        return;
                    }
                    // A blank or all-space name is not saved; the field is cleared and the row
                    // stays unsaved.
                    if (nameEdit.getText().toString().trim().length() == 0) {
                        nameEdit.setText(null);
                        return;
                    }

                    item.title = nameEdit.getText().toString().trim();
                    // The trimmed name is stored on the item before the insert, which returns a
                    // positive id on success; failure leaves the row in state 2 with no message.
                    int newId = PasswordTableOperation.insertPasswordItem(item,
                            UserSession.getOrCreate(PasswordManagerActivity.this).getCurrentUserId() + "",
                            PasswordManagerActivity.this);
                    if (newId > 0) {
                        addingItem = false;
                        TelviVexUtil.hideKeyboard(PasswordManagerActivity.this, v);
                        item.itemId = newId;
                        itemStates.put(position, 1);
                        okButton.setVisibility(View.GONE);
                        operateIcon.setBackgroundResource(R.drawable.green_del);
                    }
                }
            });

            // text watcher keeps the item title in sync with the input
            DescriptionWatcher watcher = new DescriptionWatcher(item);
            // The text is set before the watcher is added, so the initial value is not echoed back
            // into item.title.
            nameEdit.setText(item.title);
            nameEdit.addTextChangedListener(watcher);

            // focus on the last item in edit mode
            if (editMode && position == items.size() - 1) {
                nameEdit.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nameEdit.setFocusable(true);
                        nameEdit.requestFocus();
                        nameEdit.setFocusableInTouchMode(true);
                    }
                }, 50L);
            }
        }

        public final void showDeleteConfirm(final PasswordItem item, final int position) {
            // A group whose count is zero is deleted at once; otherwise the user confirms in a
            // dialog first.
            if (item.subType == 0) {
                deleteItem(item, position);
            } else {
                MessageDialog dialog = new MessageDialog(PasswordManagerActivity.this);
                dialog.setTitle(R.string.pwd_delete_title);
                dialog.setMessage(R.string.pwd_delete_message);
                dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteItem(item, position);
                    }
                });
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.show();
            }
        }

        /**
         * Removes the group from the database and, on success, from items. If only built-in groups
         * remain, the list is reloaded to reset all state; otherwise the row's state is removed
         * and later keys shift down before rebuilding.
         */
        public final void deleteItem(PasswordItem item, int position) {
            boolean success = PasswordTableOperation.deletePasswordItem(item,
                    UserSession.getOrCreate(PasswordManagerActivity.this).getCurrentUserId() + "",
                    PasswordManagerActivity.this);
            if (success) {
                items.remove(position);
                if (items.size() == itemNames.length) {
                    PasswordManagerActivity.this.reloadItems();
                } else {
                    itemStates.remove(position);
                    shiftItemStates(position);
                    PasswordManagerActivity.this.rebuildItemViews();
                }
            } else {
                Toast.makeText(PasswordManagerActivity.this, R.string.pwd_delete_failure, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Moves every state key above the deleted position down by one and drops the deleted key; e.g.
     * {6:1, 7:3, 8:2} with position 7 deleted becomes {6:1, 7:2}.
     */
    public final void shiftItemStates(int deletedPosition) {
        HashMap<Integer, Integer> temp = new LinkedHashMap<>();
        for (Map.Entry<Integer, Integer> entry : itemStates.entrySet()) {
            int pos = entry.getKey();
            if (pos < deletedPosition) {
                temp.put(pos, entry.getValue());
            } else if (pos > deletedPosition) {
                temp.put(pos - 1, entry.getValue());
            }
        }
        itemStates.clear();
        itemStates.putAll(temp);
        temp.clear();
    }

    /**
     * Copies every edit of the name field into the bound item's title, so hasInvalidName and
     * updatePasswordItems see the current text without the OK button.
     */
    public class DescriptionWatcher implements TextWatcher {
        public PasswordItem item;

        public DescriptionWatcher(PasswordItem item) {
            this.item = item;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Stored trimmed, so a field holding only spaces yields an empty title.
            item.title = s.toString().trim();
        }
    }
}
