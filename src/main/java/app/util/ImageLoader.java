package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;

import app.telvivex.db.HiddenContactDao;
import app.contacts.Contact;

public class ImageLoader {

    public Context context;
    public int placeholderResId;

    public ImageLoader(Context context, int placeholderResId) {
        this.context = context;
        this.placeholderResId = placeholderResId;
    }

    public static final Bitmap loadAvatarBitmap(Context context,
                                                long contactId) {
        Bitmap bitmap = null;

        byte[] photoInBytes = HiddenContactDao.loadPhoto(contactId, context);
        if (photoInBytes != null) {
            try {
                bitmap = BitmapFactory.decodeByteArray(photoInBytes, 0, photoInBytes.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    public void setImageFromCache(ImageView imageView, Contact contact) {
        Bitmap bitmap = contact.loadPhoto(contact.contactId + "");
        if (bitmap != null) {
            bitmap = BitmapUtils.toRoundedBitmap(bitmap, 2000);
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageDrawable(context.getResources().getDrawable(placeholderResId));
        }
    }

    public void setImageWithDiskCache(ImageView imageView, long contactId) {
        byte[] photoInBytes = HiddenContactDao.loadPhoto(contactId, context);
        Bitmap bitmap = null;
        if (photoInBytes != null) {
            String fileName = PhotoUtil.getCachedPhotoPath(contactId + "");
            File file = new File(fileName);
            if (!file.exists()) {
                PhotoUtil.saveBytes(photoInBytes, fileName, context);
            }
            try {
                bitmap = BitmapFactory.decodeByteArray(photoInBytes, 0, photoInBytes.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (bitmap != null) {
            bitmap = BitmapUtils.toRoundedBitmap(bitmap, 2000);
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageDrawable(context.getResources().getDrawable(placeholderResId));
        }
    }

}
