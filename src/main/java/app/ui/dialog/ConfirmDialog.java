package app.ui.dialog;

import android.content.Context;

/**
 * A question with a confirm and a cancel button: the two-button form of MessageDialog.
 */
public class ConfirmDialog extends MessageDialog {

    public ConfirmDialog(Context context) {
        super(context);
    }
}
