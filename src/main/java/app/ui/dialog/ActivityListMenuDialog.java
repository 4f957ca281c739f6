/*
 * Shows a full-width list menu pinned to the bottom of the screen, with rows taken from an items
 * array, and finishes its owning activity when it is dismissed. The constructor sets the layout,
 * fetches the views, attaches the inner adapter and registers itself for item clicks and
 * dismissal, in that order. Tapping a row dismisses the dialog and passes the row position to the
 * listener given at construction. setItems replaces the rows and installs a key listener that
 * cancels the dialog.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import ws.cysano.burnerline.R;

/**
 * List menu dialog that finishes its activity when dismissed.
 */
public class ActivityListMenuDialog extends Dialog implements AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {
    public ListView listView;
    public String[] items;
    public DialogInterface.OnClickListener itemListener;
    public ActivityListMenuAdapter adapter;
    public Context context;
    public int clickCount;
    public String hint;
    public String footer;
    public String summary;
    public String subtitle;
    public ImageView newestImage;

    public int dismissCount;
    public TableLayout newestTable;
    public Activity activity;
    public int mode;

    public ActivityListMenuDialog(Activity activity,
                                  OnClickListener itemListener) {
        super(activity, R.style.dialog_nobackground);
        setContentView(R.layout.dialog_menu_list);
        setCanceledOnTouchOutside(true);
        this.itemListener = itemListener;
        // context must be set before initViews, because adjustWindowWidth reads it to get the
        // window manager.
        this.context = activity;
        this.activity = activity;
        // initViews must run before initAdapter, which sets the adapter on the listView that
        // initViews fetches.
        initViews();
        initAdapter();
        bindListeners();

    }

    public final void initViews() {
        adjustWindowWidth();

        subtitle = "";
        summary = "";
        hint = "";
        footer = "";
        listView = (ListView) findViewById(R.id.lv_dialog);
        newestTable = (TableLayout) findViewById(R.id.newest_table);
        newestImage = (ImageView) findViewById(R.id.newest1_img);
        dismissCount = 0;
        mode = 0;
    }

    /**
     * Makes the dialog as wide as the default display in pixels and anchors it to the bottom.
     */
    public void adjustWindowWidth() {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        int windowWidth = display.getWidth();
        layoutParams.width = windowWidth;
        dialogWindow.setAttributes(layoutParams);
    }

    public final void initAdapter() {
        // Starts empty so getCount returns 0 before setItems is called.
        this.items = new String[0];
        this.adapter = new ActivityListMenuAdapter(context);
        listView.setAdapter(adapter);

    }

    public final void bindListeners() {
        listView.setOnItemClickListener(this);
        setOnDismissListener(this);
    }

    public void setItems(String[] items) {
        this.items = items;
        // Each call installs a new key listener in place of the previous one.
        this.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Every key event raises the count, so one full key press (down, then up) reaches
                // 2 on its ACTION_UP and cancels the dialog. The back key cancels on any event.
                // Returning false lets the event go on to default handling.
                clickCount++;
                if (clickCount > 1 && event.getAction() == KeyEvent.ACTION_UP) {
                    ActivityListMenuDialog.this.cancel();
                }
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    ActivityListMenuDialog.this.cancel();
                }
                return false;
            }
        });
    }

    /**
     * getItem and getCount read the dialog's current items array on each call, so the rows follow
     * whatever array setItems last stored.
     */
    public class ActivityListMenuAdapter extends BaseViewHolderAdapter {
        public ActivityListMenuAdapter(Context context) {
            super(context, R.layout.dialog_menu_list_item);

        }

        @Override
        public ViewHolder createHolder(View view) {
            return new ActivityListItemHolder(view);
        }

        @Override
        public String getItem(int position) {
            return items[position];
        }

        @Override
        public int getCount() {
            return items.length;
        }

        public class ActivityListItemHolder extends ViewHolder {
            public TextView label;

            public ActivityListItemHolder(View view) {
                super(view);
                label = (TextView) view.findViewById(R.id.tv_item);
            }

            @Override
            public void bindView(int position, View convertView,
                                    ViewGroup parent) {
                String item = getItem(position);
                label.setText(item);
            }

        }
    }

    public void showTitle(String text) {
        ((TextView) findViewById(R.id.tv_title)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_title)).setText(text);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Resets the key count so that a later showing needs a fresh key press to cancel.
        clickCount = 0;

        // Finishes the owning activity unless it is already finishing, so closing the menu in any
        // way also closes that screen.
        if (this.activity != null && !this.activity.isFinishing()) {
            this.activity.finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        this.dismiss();
        if (itemListener != null) {
            itemListener.onClick(this, position);
        }
    }

}
