/*
 * Shows one photo full screen and returns the chosen position to the caller. The launching Intent
 * picks the path: "phototype" 1 decodes a plain file with downsampling, 2 decrypts one file, and 3
 * decrypts files from the "albumData" list and pages through them with horizontal flings. Every
 * touch goes through dispatchTouchEvent into one GestureDetector. That detector handles paging,
 * tapping the bottom bar to return a result, and tapping elsewhere to show or hide the bars.
 * onStart reads the extras and loads the first image each time the screen becomes visible. The
 * views must already exist from initViews in onCreate.
 */
package ws.cysano.im.ui.albums;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.session.UserSession;
import app.crypto2.LocalCrypto;
import app.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class SelectSendSinglePhotoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Path of the first image to show, read from the "imgurl" extra; it is a plain file for
     * photoType 1 and an encrypted file for types 2 and 3.
     */
    public String imageUrl;
    public RelativeLayout topLayout, belowLayout;
    public ImageView selectImageView;
    public GestureDetector gestureDetector = null;
    public RelativeLayout rightTitleLayout;
    public TextView rightTitleView;
    public TextView pageIndicator;
    /**
     * Zero-based index into photoList. It starts from the "pos" extra, flings move it, and it is
     * sent back as a string under "pos".
     */
    public int currentPosition;
    /**
     * Picks the loading path in onStart; it defaults to 1 when the extra is absent, and only value
     * 3 enables paging and the bottom bar.
     */
    public int photoType;
    public int photoCount;
    public ArrayList<String> photoList;
    /**
     * Only decodeSampledBitmap writes this field, so onStop recycles only bitmaps from the
     * photoType 1 path; the other paths use local variables.
     */
    public Bitmap bitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_send_single_photo);
        initViews();

        // Fed from dispatchTouchEvent, so gestures are seen even when a child view consumes the
        // touch.
        gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Paging applies only to album mode with at least one photo; in other modes a
                // fling does nothing.
                if (photoType == 3 && photoCount > 0) {
                    int position = currentPosition;
                    // A right-to-left swipe (start x greater than end x) moves forward. For
                    // example, at position 4 of 5 photos it would go to 5, which is clamped back
                    // to 4.
                    if (e1.getX() > e2.getX()) {
                        position = currentPosition + 1;
                        if (position >= photoCount) {
                            position = photoCount - 1;
                        }
                    }

                    if (e1.getX() < e2.getX()) {
                        position = currentPosition - 1;
                        if (position < 0) {
                            position = 0;
                        }
                    }

                    currentPosition = position;

                    // The image is decrypted with the current user id each time, so nothing is
                    // cached between swipes; the indicator updates even when decryption returns
                    // null and the previous image stays shown.
                    if (photoList != null) {
                        LocalCrypto asyncImage = new LocalCrypto();
                        Bitmap bitmap = asyncImage.decryptBitmapWithKey(photoList.get(position), 0, 0,
                                UserSession.getInstance().getCurrentUserId());
                        if (null != bitmap) {
                            selectImageView.setImageDrawable(new BitmapDrawable(bitmap));
                        }
                        updatePageIndicator();
                    }
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                float x = e.getX();
                float y = e.getY();
                int left = belowLayout.getLeft();
                int top = belowLayout.getTop();
                int right = belowLayout.getRight();
                belowLayout.getBottom();
                // A tap counts as "send" when it falls within the bottom bar's horizontal span and
                // at or below its top edge; any other tap toggles the bars.
                if (x >= left && x <= right && y >= top) {
                    String pos = "";
                    try {
                        pos = String.valueOf(currentPosition);
                    } catch (Exception ex) {
                    }

                    Intent intent = new Intent();
                    intent.putExtra("pos", pos);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    toggleBottomBar();
                }
                return false;
            }

        });
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent myIntent = getIntent();
        if (null != myIntent) {
            Bundle bundle = myIntent.getExtras();
            // The incoming position is an int, while the result sends it back as a string under
            // the same key.
            currentPosition = bundle.getInt("pos", 0);
            imageUrl = bundle.getString("imgurl");
            photoType = bundle.getInt("phototype", 1);

            Bundle bundle2 = myIntent.getExtras();
            photoList = (ArrayList<String>) bundle2.getSerializable("albumData");

            if (null != photoList) {
                photoCount = photoList.size();
            } else {
                photoCount = 0;
            }
        }

        // Album mode: decrypt the first image, relabel the right title with the delete text but
        // keep it hidden, and show the bottom bar and page counter.
        if (photoType == 3) {
            LocalCrypto asyncImage = new LocalCrypto();
            Bitmap bitmap = asyncImage.decryptBitmapWithKey(imageUrl, 0, 0, UserSession.getInstance().getCurrentUserId());

            if (null != bitmap) {
                selectImageView.setImageDrawable(new BitmapDrawable(bitmap));
            } else {
                FileUtils.showToast(this, R.string.image_fails, Toast.LENGTH_SHORT);
            }

            String deleteStr = getResources().getString(R.string.contacts_context_menu_delete);
            rightTitleView.setText(deleteStr);
            rightTitleLayout.setVisibility(View.GONE);
            belowLayout.setVisibility(View.VISIBLE);
            updatePageIndicator();
        } else if (photoType == 2) {
            LocalCrypto asyncImage = new LocalCrypto();
            Bitmap bitmap = asyncImage.decryptBitmapWithKey(imageUrl, 0, 0, UserSession.getInstance().getCurrentUserId());

            if (null != bitmap) {
                selectImageView.setImageDrawable(new BitmapDrawable(bitmap));
            } else {
                FileUtils.showToast(this, R.string.image_fails, Toast.LENGTH_SHORT);
                rightTitleLayout.setVisibility(View.GONE);
            }
        } else if (photoType == 1) {
            File file = new File(imageUrl);
            // A missing file returns early, with no toast and an empty image view.
            if (!file.exists()) return; // no photo file

            Bitmap bitmap = decodeSampledBitmap(imageUrl);
            if (null != bitmap) {
                selectImageView.setImageDrawable(new BitmapDrawable(bitmap));
            } else {
                FileUtils.showToast(this, R.string.image_fails, Toast.LENGTH_SHORT);
                rightTitleLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Recycle only if still live, and null the field so a later onStop does not touch a
        // recycled bitmap.
        if (null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
            System.gc();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector sees the event first; normal dispatch still runs afterwards.
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View view) {
        // Back closes the screen with no result; the bottom bar and the right title both return
        // the current position with RESULT_OK.
        switch (view.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;

            case R.id.chatsinglephoto_below_relativelayout:
            case R.id.common_title_right_tv_rl:
                String pos = "";
                try {
                    pos = String.valueOf(currentPosition);
                } catch (Exception ex) {
                }

                Intent intent = new Intent();
                intent.putExtra("pos", pos);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Sets the defaults: the right title reads "send" and is visible, and the page counter stays
     * hidden until updatePageIndicator runs; onStart may then change these for album mode.
     */
    public final void initViews() {
        rightTitleView = (TextView) findViewById(R.id.common_title_right_tv);
        rightTitleView.setText(R.string.send);

        rightTitleLayout = (RelativeLayout) findViewById(R.id.common_title_right_tv_rl);
        rightTitleLayout.setVisibility(View.VISIBLE);

        pageIndicator = (TextView) findViewById(R.id.common_title_tv);
        pageIndicator.setVisibility(View.GONE);

        topLayout = (RelativeLayout) findViewById(R.id.select_sendphoto_top_relativelayout);
        belowLayout = (RelativeLayout) findViewById(R.id.chatsinglephoto_below_relativelayout);
        belowLayout.setOnClickListener(this);
        selectImageView = (ImageView) findViewById(R.id.select_sendphoto_select_imageview);
    }

    // Decode a downsampled bitmap from a file
    public Bitmap decodeSampledBitmap(String path) {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
        // A bounds-only pass returns no pixels and just fills outWidth and outHeight.
        bmpOptions.inJustDecodeBounds = true;
        bmpOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmap = BitmapFactory.decodeFile(path, bmpOptions);

        int width = bmpOptions.outWidth;
        int height = bmpOptions.outHeight;
        int scale = 1;

        // Landscape images are scaled against 480 pixels and portrait or square ones against 800.
        // For example, 1920x1080 gives (int)(1920/480) = 4, and a 600x600 square gives 0, which is
        // raised to 1 below.
        if (width > height && width > 480.0F) {
            scale = (int) (width / 480.0F);
        } else if (width < height && height > 800.0F) {
            scale = (int) (height / 800.0F);
        } else if (width == height) {
            scale = (int) (height / 800.0F);
        }

        // inSampleSize must be at least 1, so scales of 0 or 1 both decode at full size.
        bmpOptions.inSampleSize = (scale > 1) ? scale : 1;
        bmpOptions.inPurgeable = true;
        bmpOptions.inJustDecodeBounds = false;

        try {
            InputStream is = new FileInputStream(new File(path));
            // On a failed open the field keeps the null from the bounds pass, so callers see null.
            bitmap = BitmapFactory.decodeStream(is, null, bmpOptions);
            is.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public void toggleBottomBar() {
        // The top bar always toggles; the bottom bar toggles only in album mode, because it is not
        // used for the other types.
        if (topLayout.getVisibility() == View.GONE) {
            topLayout.setVisibility(View.VISIBLE);
            if (photoType == 3) {
                belowLayout.setVisibility(View.VISIBLE);
            }
        } else {
            topLayout.setVisibility(View.GONE);
            if (photoType == 3) {
                belowLayout.setVisibility(View.GONE);
            }
        }
    }

    public void updatePageIndicator() {
        pageIndicator.setVisibility(View.VISIBLE);
        // Shown 1-based; for example, position 0 of 5 photos reads "1/5".
        String pageInfo = String.valueOf((currentPosition + 1)) + "/" + String.valueOf(photoCount);
        pageIndicator.setText(pageInfo);
    }
}
