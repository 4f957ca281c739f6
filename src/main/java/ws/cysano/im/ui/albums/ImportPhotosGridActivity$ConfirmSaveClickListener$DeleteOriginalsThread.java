/*
 * Deletes the user's original photos after an import, on a background thread. It walks the
 * activity's importList and handles only entries whose state is 1, which the import worker sets
 * once a photo is encrypted and recorded. For each one it deletes the file, then removes the
 * MediaStore thumbnail rows matching IMAGE_ID and the media row matching _ID, both for the same
 * imageId. A resolver exception is logged and the loop goes on. Finally it posts RETURN_PHOTOS or
 * RETURN_ALBUM to the activity's handler, chosen by the listener's returnToPhotos, so the UI
 * follow-up runs on the handler's thread.
 */
package ws.cysano.im.ui.albums;

import android.content.ContentResolver;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;

import app.util.FileUtils;
import app.util.Logger;

import java.io.File;

import ws.cysano.im.model.albums.VisibleAlbumData;

public class ImportPhotosGridActivity$ConfirmSaveClickListener$DeleteOriginalsThread extends Thread {

    public final ImportPhotosGridActivity$ConfirmSaveClickListener listener;

    public ImportPhotosGridActivity$ConfirmSaveClickListener$DeleteOriginalsThread(ImportPhotosGridActivity$ConfirmSaveClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        ContentResolver resolver = listener.activity.getContentResolver();
        StringBuffer selectionThumb = new StringBuffer();
        selectionThumb.append(Images.Thumbnails.IMAGE_ID).append("  = ?");
        StringBuffer selection = new StringBuffer();
        selection.append(Media._ID).append("  = ?");
        for(VisibleAlbumData data : listener.activity.importList)
        {
            // Entries left at state 0 (missing, unreadable or not encrypted) keep their original
            // file and MediaStore rows.
            if (data.state == 1) {
                FileUtils.deleteFile(new File(data.path));

                try {
                    resolver.delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, selectionThumb.toString(), new String[] { String.valueOf(data.imageId) });
                    resolver.delete(Media.EXTERNAL_CONTENT_URI,selection.toString(), new String[] { String.valueOf(data.imageId) });
                }catch (Exception e) {
                    Logger.logInfo(ImportPhotosGridActivity.class.getSimpleName(), "permission err:" + e.getLocalizedMessage());
                }
            }
        }

        if (listener.returnToPhotos) {
            listener.activity.handler.obtainMessage(ImportPhotosGridActivity.MSG_NOTIFY_RETURN_PHOTOS).sendToTarget();
        } else {
            listener.activity.handler.obtainMessage(ImportPhotosGridActivity.MSG_NOTIFY_RETURN_ALBUM).sendToTarget();
        }
    }
}
