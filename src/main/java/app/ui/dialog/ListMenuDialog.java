/*
 * Shows a full-width list menu at the bottom of the screen, with rows taken from an items array. A
 * row click dismisses the dialog and goes to a listener given at construction. A touch outside is
 * ignored, but keys can cancel the dialog through the listener that setItems installs. The
 * constructor fetches the views, attaches the inner adapter, then registers item-click and dismiss
 * handling, in that order. A title string can be stored and read back, separately from showTitle,
 * which writes straight into the layout.
 */
package app.ui.dialog;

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

public class ListMenuDialog extends Dialog implements AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {
    public ListView listView;
    public String[] items;
    public DialogInterface.OnClickListener itemListener;
    public ListMenuAdapter adapter;
    public String title;
    public Context context;
    public int clickCount;
    public String hint;
    public String footer;
    public String summary;
    public String subtitle;
    public ImageView newestImage;

    public int newestCount;
    public TableLayout newestTable;
    public int mode;

    public ListMenuDialog(Context context,
                          OnClickListener itemListener) {
        super(context, R.style.dialog_nobackground);
        setContentView(R.layout.dialog_menu_list);
        setCanceledOnTouchOutside(false);
        this.itemListener = itemListener;
        // context must be set before initViews, because adjustWindowWidth reads it.
        this.context = context;
        // initViews fetches listView, which initAdapter then needs.
        initViews();
        initAdapter();
        bindListeners();

    }

    /**
     * Returns the text last given to setMenuTitle, or null if none was given. This class does not
     * display it.
     */
    public String getMenuTitle() {
        return title;
    }

    public final void initAdapter() {
        // An empty array keeps getCount at 0 until setItems supplies rows.
        this.items = new String[0];
        this.adapter = new ListMenuAdapter(context);
        listView.setAdapter(adapter);
    }

    public final void bindListeners() {
        listView.setOnItemClickListener(this);
        setOnDismissListener(this);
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
        mode = 0;

        newestCount = 0;

    }

    public void adjustWindowWidth() {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        // The width is the full display width in pixels, for example 1080 on a screen 1080 pixels
        // wide.
        int windowWidth = display.getWidth();
        layoutParams.width = windowWidth;
        dialogWindow.setAttributes(layoutParams);
    }

    /**
     * Hiding goes through dismiss, so onDismiss also resets the key count.
     */
    public void toggleShowing() {
        if (isShowing()) {
            this.dismiss();
        } else {
            this.show();
        }
    }

    public void setItems(String[] items) {
        this.items = items;
        this.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Each key event raises the count, so a full key press cancels on its ACTION_UP,
                // when the count reaches 2. The back key cancels on any event, and returning false
                // lets the event go on to default handling.
                clickCount++;
                if (clickCount > 1 && event.getAction() == KeyEvent.ACTION_UP) {
                    ListMenuDialog.this.cancel();
                }
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    ListMenuDialog.this.cancel();
                }
                return false;
            }
        });
    }

    public void setMenuTitle(String msg) {
        this.title = msg;
    }

    public class ListMenuAdapter extends BaseViewHolderAdapter {
        public ListMenuAdapter(Context context) {
            super(context, R.layout.dialog_menu_list_item);
        }

        @Override
        public ViewHolder createHolder(View view) {
            return new ListItemHolder(view);
        }

        @Override
        public String getItem(int position) {
            // Rows are read from the dialog's current array, so a new array from setItems is used
            // whenever the list next asks for rows.
            return items[position];
        }

        @Override
        public int getCount() {
            return items.length;
        }

        public class ListItemHolder extends ViewHolder {
            public TextView label;

            public ListItemHolder(View view) {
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
        // Only the key count is reset. The items stay, so the dialog can be shown again with the
        // same rows.
        clickCount = 0;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The dialog is dismissed before the callback, which receives this dialog and the tapped
        // position.
        this.dismiss();
        if (itemListener != null) {
            itemListener.onClick(this, position);
        }
    }

}
