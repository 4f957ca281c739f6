/*
 * Shows a menu of strings in a dialog anchored to the bottom of the screen at full width. The
 * constructor sets the content layout, sizes the window, attaches an adapter that reads the
 * dialog's items array directly, and registers the dialog for item clicks and dismissal. A tap
 * dismisses the dialog and reports the tapped position to the listener given at construction.
 * setItems replaces the array and installs a key listener whose press counter is cleared on every
 * dismiss.
 */
package app.ui.passwordmenu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.dialog.BaseViewHolderAdapter;
import ws.cysano.burnerline.R;

public class PasswordMenuDialog extends Dialog implements AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {
    public Context context;
    public ListView listView;
    public MenuListAdapter adapter;
    public String[] items;

    public OnClickListener itemClickListener;


    public PasswordMenuDialog(Context context, OnClickListener clickListener) {
        // Order matters: initViews looks up the list in the content view set just above, and
        // initAdapter needs that list.
        super(context, R.style.dialog_nobackground);
        setContentView(R.layout.password_menu_list);
        setCanceledOnTouchOutside(false);
        itemClickListener = clickListener;
        this.context = context;
        initViews();
        initAdapter();
        setListeners();
    }

    public final void initAdapter() {
        // An empty array rather than null keeps getCount at 0 until setItems supplies entries.
        items = new String[0];
        adapter = new MenuListAdapter(context);
        listView.setAdapter(adapter);
    }

    public final void setListeners() {
        listView.setOnItemClickListener(this);
        setOnDismissListener(this);
    }

    public final void initViews() {
        configureWindow();

        listView = (ListView) findViewById(R.id.lv_dialog);
    }

    public void configureWindow() {

        Window window = this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        window.setGravity(Gravity.BOTTOM);
        // 设置窗口的宽度必须为填充父窗口
        params.width = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        window.setAttributes(params);
    }

    public void setItems(String[] options) {
        // The adapter reads this field on each getCount and getItem call, so no copy is held. The
        // key listener is installed again on each call, replacing the earlier one.
        this.items = options;
        this.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Counts every key event, down and up alike. For example, the first key down sets
                // the count to 1, and its matching up makes it 2 with ACTION_UP, which cancels.
                // Back cancels on any event. Returning false lets the dialog still handle the key
                // itself.
                keyPressCount++;
                if (keyPressCount > 1 && event.getAction() == KeyEvent.ACTION_UP) {
                    PasswordMenuDialog.this.cancel();
                }
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    PasswordMenuDialog.this.cancel();
                return false;
            }
        });
    }

    public int keyPressCount;

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Resets the counter so the next showing starts counting from zero again.
        keyPressCount = 0;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog closes first, then the tapped row's position goes to the listener as its
        // which argument. With no listener, a tap only closes the menu.
        dismiss();
        if (itemClickListener != null)
            itemClickListener.onClick(this, position);
    }

    /**
     * As an inner class, getItem and getCount read the enclosing dialog's current items array. The
     * row layout and the holder factory are handed to BaseViewHolderAdapter.
     */
    public class MenuListAdapter extends BaseViewHolderAdapter {
        public MenuListAdapter(Context context) {
            super(context, R.layout.dialog_menu_list_item);
        }

        @Override
        public ViewHolder createHolder(View convertView) {
            return new MenuItemHolder(convertView);
        }

        @Override
        public String getItem(int position) {
            return items[position];
        }

        @Override
        public int getCount() {
            return items.length;
        }

        public class MenuItemHolder extends ViewHolder {
            public TextView nameView;

            public MenuItemHolder(View view) {
                super(view);
                nameView = (TextView) view.findViewById(R.id.tv_item);
            }

            @Override
            public void bindView(int position, View currentView, ViewGroup parent) {
                nameView.setText(getItem(position));
            }

        }
    }
}
