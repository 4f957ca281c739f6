/*
 * Handles the "yes" answer of the delete-originals dialog. Fast repeat taps are ignored through
 * ClickDebounce. Otherwise it shows the activity's non-cancelable loading dialog and starts a
 * DeleteOriginalsThread. That thread reads this listener's activity and returnToPhotos, and its
 * handler message later dismisses the dialog.
 */
package ws.cysano.im.ui.albums;

import android.view.View;

import app.util.ClickDebounce;

public class ImportPhotosGridActivity$ConfirmSaveClickListener implements View.OnClickListener {

    public final ImportPhotosGridActivity activity;
    public final boolean returnToPhotos;

    public ImportPhotosGridActivity$ConfirmSaveClickListener(ImportPhotosGridActivity activity, boolean returnToPhotos) {
        this.activity = activity;
        this.returnToPhotos = returnToPhotos;
    }

    @Override
    public void onClick(View v) {
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        /******************delete original files*****************/
        activity.loadingDialog2.setCancelable(false);
        activity.loadingDialog2.show();
        new ImportPhotosGridActivity$ConfirmSaveClickListener$DeleteOriginalsThread(this).start();
    }
}
