package app.shared.core.logic.dialog;

import android.content.Context;

import app.ui.dialog.ListMenuDialog;

/**
 * A list of actions shown from the bottom; a tap on a row closes it and reports the row to the
 * listener. The same dialog is shown again by showAgain.
 */
public class ListDialog extends ListMenuDialog {

    public ListDialog(Context context, OnClickListener itemListener) {
        super(context, itemListener);
    }

    public void showAgain() {
        show();
    }
}
