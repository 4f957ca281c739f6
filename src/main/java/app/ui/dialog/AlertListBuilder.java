/*
 * AlertDialog.Builder that shows the app icon and sends every list item click to the listener
 * given at construction. Dialogs shown through show() close when touched outside.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ws.cysano.burnerline.R;

public class AlertListBuilder extends AlertDialog.Builder {
    public DialogInterface.OnClickListener itemListener;

    public AlertListBuilder(Context context,
                            DialogInterface.OnClickListener itemListener) {
        super(context);
        this.itemListener = itemListener;
        this.setIcon(R.drawable.icon);

    }


    /**
     * Items are bound with the stored listener, and the click's which argument is the item index.
     */
    public void setItemList(String[] items) {
        setItems(items, itemListener);
    }

    @Override
    public AlertDialog show() {
        AlertDialog dialog = super.show();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

}
