package app.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.BitmapUtils2;
import app.util.Logger;
import app.util.TextUtil;

import app.update.UpdateInfo;
import app.superpassword.SuperPasswordHelper;
import app.geometry.Point2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;

/**
 * Adapter for a list of login-failure records. Each row shows a record's url and version in its
 * text fields and picks a password label from its channel. When the record's name is not empty, it
 * is used as an image file path for the row photo. Decoded photos are kept in a per-adapter map
 * keyed by that path and scaled to a sixth of the screen width. A small icon on the right is shown
 * only when the record's config point is not (0,0) and map support is available.
 */
public class LoginFailedAdapter extends BaseAdapter {
    public KexinApp app;
    public ArrayList<UpdateInfo> records;
    public Context context;
    public LayoutInflater inflater;
    /**
     * Keyed by image file path; entries are never removed here, so the map grows with each
     * distinct path decoded during the adapter's life.
     */
    public HashMap<String, Bitmap> bitmapCache;

    /**
     * Read once in the constructor and used as the basis for the photo size, one sixth of this
     * width.
     */
    public int screenWidth;
    public View.OnClickListener clickListener;
    public String country;

    public LoginFailedAdapter(ArrayList<UpdateInfo> records, Context context, View.OnClickListener clickListener,
            String country, KexinApp app) {
        super();
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.records = records;
        bitmapCache = new HashMap<String, Bitmap>();
        this.clickListener = clickListener;
        this.country = country;
        this.app = app;
        WindowManager windowMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        screenWidth = windowMgr.getDefaultDisplay().getWidth();
    }

    /**
     * Clears the list object passed to the constructor, so any other holder of that list sees it
     * empty too, then redraws.
     */
    public void clear() {
        records.clear();
        notifyDataSetChanged();
    }

    /**
     * Country "CN" always enables the map icon; any other value, including null, falls back to
     * whether the app reports a maps library.
     */
    public final boolean isMapEnabled() {
        if ("CN".equals(country)) {
            return true;
        } else {
            if (app.hasMapsLibrary) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The second argument is used as a file path: the cache is checked first, and only on a miss
     * is an existing file decoded, scaled and stored.
     */
    public final void loadPhoto(ImageView imageView, String deviceId) {
        Bitmap bitmap = bitmapCache.get(deviceId);

        if (bitmap == null) {
            if (!TextUtil.isEmpty(deviceId)) {
                File f = new File(deviceId);
                if (f.isFile()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // BitmapFactory rounds a sample size down to a power of two, so 3 acts as 2
                    // and halves each side before scaling.
                    options.inSampleSize = 3;

                    bitmap = BitmapFactory.decodeFile(deviceId, options);
                    if (bitmap != null) {
                        // Scaled to a square a sixth of the screen width, for example 180 by 180
                        // on a 1080-pixel-wide screen.
                        bitmap = BitmapUtils2.scaleBitmap(bitmap, screenWidth / 6, screenWidth / 6);
                    }

                    // A failed decode stores null, and HashMap.get returns null for that key, so
                    // the same file is tried again on the next bind.
                    bitmapCache.put(deviceId, bitmap);
                }
            }
        }

        // A cached bitmap may already be recycled; in that case it is skipped and the view shows
        // the placeholder image.
        if (bitmap != null && !bitmap.isRecycled()) {
            // Clears any background resource before showing the photo, so only the bitmap is
            // drawn.
            imageView.setBackgroundResource(0);
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.more_logs_photo);
        }
    }

    @Override
    public int getCount() {
        if (records != null) {
            return records.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // Inflated only when no recycled row is offered; the holder stored in the tag saves
            // repeated view lookups on reuse.
            convertView = inflater.inflate(R.layout.login_failed_list_item, null);
            holder = new ViewHolder();
            holder.headImage = (ImageView) convertView.findViewById(R.id.login_failed_list_item_head_imageview);
            holder.rightImage = (ImageView) convertView.findViewById(R.id.login_failed_list_item_right_imageview);
            holder.dateText = (TextView) convertView.findViewById(R.id.login_failed_list_item_middle_date_textview);
            holder.passwordValueText = (TextView) convertView
                    .findViewById(R.id.login_failed_list_item_middle_password_value_textview);
            holder.passwordText = (TextView) convertView.findViewById(R.id.login_failed_list_item_middle_password_textview);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Logger.logInfo("LoginFailedAdapter", records.get(position).url + "-------" + records.get(position).name);
        holder.dateText.setText(records.get(position).url);
        holder.passwordValueText.setText(records.get(position).version);

        // Records on the "super" channel get the master-password label, in its rewrite form when a
        // super password is already set; every other channel gets the login-password label.
        if ("super".equals(records.get(position).channel)) {
            if (SuperPasswordHelper.hasSuperPassword()) {
                holder.passwordText.setText(context.getString(R.string.rewrite_Key_5108_master_password)
                        + ": ");
            } else {
                holder.passwordText.setText(context.getString(R.string.Key_5108_master_password) + ": ");
            }
        } else {
            holder.passwordText.setText(context.getString(R.string.Key_5109_login_password) + ": ");
        }

        // The photo path goes into the view tag, so the shared click listener can read which image
        // was tapped.
        if (!TextUtil.isEmpty(records.get(position).name)) {
            holder.headImage.setOnClickListener(clickListener);
            holder.headImage.setTag(records.get(position).name);
            loadPhoto(holder.headImage, records.get(position).name);
        } else {
            // Listener and tag are reset because rows are recycled; otherwise a reused row would
            // keep the previous record's path and stay clickable.
            holder.headImage.setOnClickListener(null);
            holder.headImage.setTag(null);
            holder.headImage.setImageResource(R.drawable.more_logs_photo);
            // Only rows without a photo path force their size here, to the same sixth-of-width
            // square used for scaled photos.
            ViewGroup.LayoutParams lp = holder.headImage.getLayoutParams();
            lp.height = screenWidth / 6;
            lp.width = screenWidth / 6;
            holder.headImage.setLayoutParams(lp);
        }

        // A (0,0) point always hides the right icon; any other point shows it only when
        // isMapEnabled is true.
        Point2 config = records.get(position).config;
        if (config.getX() == 0 && config.getY() == 0) {
            holder.rightImage.setVisibility(View.GONE);
        } else {
            if (isMapEnabled()) {
                holder.rightImage.setVisibility(View.VISIBLE);
            } else {
                holder.rightImage.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    public class ViewHolder {
        public ImageView headImage;
        public TextView dateText;
        public TextView passwordText;
        public TextView passwordValueText;
        public ImageView rightImage;
    }
}
