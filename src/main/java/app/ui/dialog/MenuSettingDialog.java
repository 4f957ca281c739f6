/*
 * Shows a menu of five fixed rows, each of which passes its click to one optional outside listener
 * and then closes the dialog. The constructor inflates the layout, binds every row to the shared
 * click handler and sizes the window. The handler reads itemClickListener at click time, so a
 * listener set later still takes effect. Each touch on the dialog is also copied to the owning
 * activity as a press at its top-left corner.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import ws.cysano.burnerline.R;

/**
 * Dialog Menu
 */
public class MenuSettingDialog extends Dialog {
    public Context context;
    public int styleRes;
    public View contentView;
    public View.OnClickListener itemClickListener;
    public RelativeLayout changeNameLayout;
    public RelativeLayout deleteLayout;
    public RelativeLayout callLayout;
    public RelativeLayout messageLayout;
    public RelativeLayout notificationLayout;

    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only the five row ids are handled. Clicks from any other view are ignored and leave
            // the dialog open.
            switch (v.getId()) {
                case R.id.dialog_changename_relativelayout:
                case R.id.dialog_delete_relativelayout:
                case R.id.dialog_call_relativelayout:
                case R.id.dialog_message_relativelayout:
                case R.id.dialog_notification_relativelayout:
                    if (itemClickListener != null) {
                        itemClickListener.onClick(v);
                    }
                    // The dialog closes after the listener runs, even when no listener is set.
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    public MenuSettingDialog(Context context) {
        super(context, R.style.DialogMenuStyle);
        this.context = context;
        styleRes = R.style.DialogMenuStyle;

        contentView = LayoutInflater.from(this.context).inflate(
                R.layout.dialog_menu_setting_item, null);

        // The content is set on the window, and bindViews then looks the rows up in contentView,
        // so it must run after this.
        getWindow().setContentView(contentView);
        bindViews();
        sizeWindow();
    }

    public final void bindViews() {
        changeNameLayout = (RelativeLayout) contentView
                .findViewById(R.id.dialog_changename_relativelayout);
        deleteLayout = (RelativeLayout) contentView
                .findViewById(R.id.dialog_delete_relativelayout);
        callLayout = (RelativeLayout) contentView
                .findViewById(R.id.dialog_call_relativelayout);
        messageLayout = (RelativeLayout) contentView
                .findViewById(R.id.dialog_message_relativelayout);
        notificationLayout = (RelativeLayout) contentView
                .findViewById(R.id.dialog_notification_relativelayout);

        changeNameLayout.setOnClickListener(clickListener);
        deleteLayout.setOnClickListener(clickListener);
        callLayout.setOnClickListener(clickListener);
        messageLayout.setOnClickListener(clickListener);
        notificationLayout.setOnClickListener(clickListener);
    }

    public void setItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @SuppressWarnings("deprecation")
    public final void sizeWindow() {
        Display currentDisplay = getWindow().getWindowManager()
                .getDefaultDisplay();
        int dw = currentDisplay.getWidth();
        int dh = currentDisplay.getHeight();
        // Uses the shorter side so the width is the same in both orientations. On a 1080 by 1920
        // display the shorter side is 1080, and 90 percent of it is 972 pixels.
        int exWidth = dw > dh ? dh : dw;

        // modify the window size
        WindowManager.LayoutParams dialogWindowAttr = getWindow().getAttributes();
        dialogWindowAttr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindowAttr.width = (int) (exWidth * 0.9d);
        dialogWindowAttr.dimAmount = 0.3f;
        dialogWindowAttr.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        // Apply the newly modified attr to the current window
        getWindow().setAttributes(dialogWindowAttr);
        // setGravity replaces the gravity set in the attributes above, so the window ends up
        // anchored to the bottom.
        getWindow().setGravity(Gravity.BOTTOM);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // context must be an Activity, or this cast throws ClassCastException.
        Activity caseA = (Activity) context;
        if (caseA != null) {
            // The copy is turned into an ACTION_DOWN at (0, 0) with no edge flags, sent to the
            // activity, then recycled. The original event still goes on to the dialog below.
            MotionEvent caseATouchEvent = MotionEvent.obtain(ev);
            caseATouchEvent.setAction(MotionEvent.ACTION_DOWN);
            caseATouchEvent.setEdgeFlags(0);
            caseATouchEvent.setLocation(0, 0);
            caseA.dispatchTouchEvent(caseATouchEvent);
            caseATouchEvent.recycle();
        }
        return super.dispatchTouchEvent(ev);
    }

}
