package app.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.BitmapUtils2;
import app.util.Logger;
import app.util.TextUtil;

import app.update.UsageStats;
import app.geometry.Point2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;

/**
 * Adapter for a list of usage records. Each row shows an account, a message count, a call time
 * with a unit label and a photo count. When deviceId is not empty, it is used as an image file
 * path whose decoded photo is cached per adapter and scaled to 100 by 100. A right-hand icon
 * appears only for records whose settings point is not (0,0), and only when map support is
 * available.
 */
public class LoginSuccessAdapter extends BaseAdapter {
    public KexinApp app;
    public ArrayList<UsageStats> records;
    public Context context;
    public LayoutInflater inflater;
    /**
     * Keyed by file path and never cleared here, so it grows with each distinct path decoded.
     */
    public HashMap<String, Bitmap> bitmapCache;

    public View.OnClickListener clickListener;
    public String country;

    public LoginSuccessAdapter(ArrayList<UsageStats> records, Context context, View.OnClickListener clickListener,
            String country, KexinApp app) {
        super();
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.records = records;
        bitmapCache = new HashMap<String, Bitmap>();
        this.clickListener = clickListener;
        this.country = country;
        this.app = app;
    }

    /**
     * Empties the list object shared with the caller, then asks attached views to redraw.
     */
    public void clear() {
        records.clear();
        notifyDataSetChanged();
    }

    /**
     * "CN" enables the map icon outright; other countries, or null, depend on the app's
     * maps-library flag.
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
     * Despite the parameter name, the value is opened as a file path; only a cache miss on an
     * existing file triggers decoding.
     */
    public final void loadPhoto(ImageView imageView, String deviceId) {

        Bitmap bitmap = bitmapCache.get(deviceId);
        if (bitmap == null) {
            if (!TextUtil.isEmpty(deviceId)) {
                File f = new File(deviceId);
                if (f.isFile()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 3 is rounded down by BitmapFactory to 2, halving each side
                    // before the fixed 100 by 100 scaling.
                    options.inSampleSize = 3;
                    bitmap = BitmapFactory.decodeFile(deviceId, options);
                    if (bitmap != null) {
                        bitmap = BitmapUtils2.scaleBitmap(bitmap, 100.0, 100.0);
                    }
                    // A failed decode stores null, which reads back as a miss, so that file is
                    // decoded again on the next bind.
                    bitmapCache.put(deviceId, bitmap);
                }
            }
        }

        // A cached bitmap that has been recycled is not drawn, and the placeholder is shown
        // instead.
        if (bitmap != null && !bitmap.isRecycled()) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.more_logs_photo);
        }
    }

    /**
     * Swaps in a new list without calling notifyDataSetChanged, so the caller has to trigger a
     * redraw.
     */
    public void setRecords(ArrayList<UsageStats> records) {
        this.records = records;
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

        // Rows are inflated only when no recycled view is given; otherwise the holder is taken
        // from the view's tag.
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.login_success_list_item, null);
            holder = new ViewHolder();
            holder.headImage = (ImageView) convertView.findViewById(R.id.login_success_list_item_head_imageview);
            holder.rightImage = (ImageView) convertView.findViewById(R.id.login_success_list_item_right_imageview);
            holder.dateText = (TextView) convertView.findViewById(R.id.login_success_list_item_middle_date_textview);
            holder.phoneCallText = (TextView) convertView
                    .findViewById(R.id.login_success_list_item_middle_phonecall_value_textview);
            holder.messageSentText = (TextView) convertView.findViewById(R.id.login_success_list_item_middle_messagesent_value_textview);
            holder.photoSentText = (TextView) convertView.findViewById(R.id.login_success_list_item_middle_photosent_value_textview);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final UsageStats usageStats = records.get(position);
        holder.dateText.setText(usageStats.userAccount);
        // Appending "" turns the number into text; passing a bare int to setText would be taken as
        // a string resource ID.
        holder.messageSentText.setText(usageStats.messageSendNum + "");
        holder.phoneCallText.setText(usageStats.phoneCallTime + " " + context.getString(R.string.login_success_log_item_phone_call_time));
        holder.photoSentText.setText(usageStats.photoSendNum+"");
        Logger.logInfo("LoginSuccessAdapter", usageStats.userAccount + "-------" + usageStats.deviceId);
        // The path goes into the tag so the shared click listener knows which photo was tapped;
        // rows without one get their listener and tag cleared, because recycled rows would
        // otherwise keep stale values.
        if (!TextUtil.isEmpty(usageStats.deviceId)) {
            holder.headImage.setOnClickListener(clickListener);
            holder.headImage.setTag(usageStats.deviceId);
            loadPhoto(holder.headImage, usageStats.deviceId);
        } else {
            holder.headImage.setOnClickListener(null);
            holder.headImage.setTag(null);
            holder.headImage.setImageResource(R.drawable.more_logs_photo);
        }

        // A (0,0) point hides the right icon; any other point shows it only when isMapEnabled
        // returns true.
        Point2 setting = usageStats.settings;
        if (setting.getX() == 0 && setting.getY() == 0) {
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
        public TextView phoneCallText;
        public TextView photoSentText;
        public TextView messageSentText;
        public ImageView rightImage;
    }
}
