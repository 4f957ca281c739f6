package app.core.common.widget.tip;

import android.content.Context;

import app.ui.dialog.MessageDialog;

/**
 * A tip with a title, a message and one button: MessageDialog used with its single button.
 */
public class TipDialog extends MessageDialog {

    public TipDialog(Context context) {
        super(context);
    }
}
