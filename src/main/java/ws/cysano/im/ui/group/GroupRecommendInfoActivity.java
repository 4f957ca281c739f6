/*
 * Shows one stored group recommendation, looked up by the recommendID extra, and lets the user
 * ignore or accept the recommended person. Loading fills the views from the database record and
 * stores a new command cookie with tag 995 in the session map. It then loads the head photo and
 * requests the recommended user's profile. A broadcast receiver registered at the same time
 * reloads the record and refreshes the name when the download broadcast arrives. Both buttons and
 * back finish the screen with RESULT_OK, and the receiver is unregistered in onDestroy.
 */
package ws.cysano.im.ui.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.call.intercept.BroadcastSender;
import app.session.UserSession;
import app.circle.msg.GroupManager;
import app.circle.msg.GroupMsgHandler;
import app.circle.msg.GroupRequest;
import app.crypto.CryptoManager;
import app.telvivex.db.GroupRecommendDao;
import app.telvivex.db.PhotoDao;
import app.util.BitmapUtils;
import app.util.Logger;
import app.util.TextUtil;

import java.util.Map;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.view.BaseActivity;

public class GroupRecommendInfoActivity extends BaseActivity {
    public TextView nameTextView;
    public TextView countryTextView;
    public TextView recommenderTextView;
    public TextView dateTextView;
    public TextView kexinNoTextView;
    public ImageView headImageView;
    public ImageView genderImageView;
    public Button okButton;
    public Button neglectButton;
    public int recommendId;
    /**
     * Replaced by the receiver on each download broadcast, so the button handlers act on the most
     * recently read copy.
     */
    public GroupRequest recommendInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.group_recommend);
        setCommonTitle(getString(R.string.new_circle_candidate_info));
        initViews();
        loadRecommend();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in loadRecommend. That registration happens before the null
        // check, so a receiver is registered whenever onCreate has completed.
        unregisterReceiver(profileReceiver);
    }

    public final void loadRecommend() {
        recommendId = getIntent().getIntExtra("recommendID", -1);
        recommendInfo = GroupRecommendDao.getById(recommendId, this);
        // register profile download receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastSender.ACTION_CIRCLE_RECOMMEND_DOWNLOAD);
        // Registered before the null check, so onDestroy can unregister it even when the record is
        // missing and the screen closes at once. Unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        registerReceiver(profileReceiver, filter);

        if (null == recommendInfo) {
            // A missing record closes the screen with RESULT_OK through the overridden
            // onBackPressed.
            onBackPressed();
        } else {
            if (!TextUtil.isEmpty(recommendInfo.name)) {
                nameTextView.setText(recommendInfo.name);
            } else {
                // Without a name, the recommended public id is shown in its place. The receiver
                // replaces it once a stored name is available.
                nameTextView.setText("" + recommendInfo.recommendedPublicId);
            }
            kexinNoTextView.setText("" + recommendInfo.recommendedPublicId);

            countryTextView.setText(recommendInfo.addressCountry);

            // Looked up among the user's own friends by id. A recommender who is not in that list
            // is shown by public id instead.
            Friend recommender = UserSession.getInstance().getOwnFriends().getFriendById(recommendInfo.recommenderId);
            if (recommender != null) {
                recommenderTextView.setText(recommender.nickName);
            } else {
                recommenderTextView.setText("" + recommendInfo.recommenderPublicId);
            }

            // The raw recommendTime value is shown as its number text, with no date formatting.
            dateTextView.setText("" + recommendInfo.recommendTime);
            // A fresh cookie and the recommendation profile tag 995 are stored in the session map,
            // keyed by the cookie, before the profile download is sent.
            long cmdCookie = CmdCookieAndTag.getIncCmdCookie();
            int cmdTag = 995;
            UserSession userSession = UserSession.getInstance();
            Map<Long, Integer> unreadCounts = userSession.getUnreadCounts();
            unreadCounts.put(cmdCookie, cmdTag);
            userSession.setUnreadCounts(unreadCounts);
            // The photo is shown from the stored copy before the profile request goes out. Only
            // the name is refreshed later by the receiver.
            loadPhoto();
            Jucore.getInstance().getClientInstance()
                    .DownloadProfile(cmdCookie, cmdTag, recommendInfo.recommendedId);
        }

    }

    public final void initViews() {
        neglectButton = (Button) findViewById(R.id.group_recommend_neglect_btn);
        neglectButton.setOnClickListener(clickListener);
        okButton = (Button) findViewById(R.id.group_recommend_ok_btn);
        okButton.setOnClickListener(clickListener);
        headImageView = (ImageView) findViewById(R.id.group_recommend_head_imageView);
        genderImageView = (ImageView) findViewById(R.id.group_recommend_gender_imageview);
        nameTextView = (TextView) findViewById(R.id.group_recommended_name_textview);
        countryTextView = (TextView) findViewById(R.id.group_recommend_country_textview);
        recommenderTextView = (TextView) findViewById(R.id.group_recommend_recommendpeoplevalue_textview);
        dateTextView = (TextView) findViewById(R.id.group_recommend_recommenddate_textview);
        kexinNoTextView = (TextView) findViewById(R.id.group_recommend_kexinnovalue_textview);
    }

    public final void loadPhoto() {
        // load head photo; nothing to do without a photo id
        Long photoID = getIntent().getLongExtra("photoID", 0);
        // photoID comes from the intent, not from the record. Zero, a negative value or a missing
        // extra skips loading and leaves the image view as the layout set it.
        if (photoID <= 0)
            return;
        byte[] photo = PhotoDao.getPhotoData(photoID, this);
        Bitmap bitmap = null;

        if (photo == null) {
            headImageView.setImageBitmap(null);
        } else {
            try {
                // Above 1 MiB (1,048,576 bytes) of encoded data, the decoder uses RGB_565 (2 bytes
                // per pixel instead of 4) and a sample size of 3 to shrink the bitmap. Smaller
                // photos decode at full size with the default config.
                if (photo.length > 1024 * 1024) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    opts.inPurgeable = true;// make sure can be gc
                    opts.inInputShareable = true;
                    opts.inSampleSize = 3;
                    bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length, opts);
                } else {
                    bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
                }
            } catch (Throwable e) {
                // Catching Throwable also covers an OutOfMemoryError from decoding. The bitmap
                // then stays null and the image is cleared below.
                Logger.logException(e);
            }
            if (null != bitmap) {
                headImageView.setImageBitmap(BitmapUtils.toRoundedBitmap(bitmap, 2000));
            } else {
                headImageView.setImageBitmap(null);
            }
        }
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.common_title_back_rl:
                    onBackPressed();
                    break;
                case R.id.group_recommend_neglect_btn:
                    // neglect recommend, then delete it from DB
                    recommendInfo.status = GroupRequest.STATUS_NEGLECTED;
                    GroupManager.sendUserMemberUpdate(recommendInfo.recommenderId, recommendInfo);

                    // Response to DB
                    GroupRecommendDao.deleteByGroupAndRecommended(
                            recommendInfo.groupId, recommendInfo.recommendedId,
                            GroupRecommendInfoActivity.this);

                    onBackPressed();
                    break;
                case R.id.group_recommend_ok_btn:
                    // add friend, and update candidate status to DB
                    // check public key
                    CryptoManager cryptoManager = new CryptoManager();
                    // With no public key stored for the recommended user, the record is saved as
                    // ACCEPTED and the recommender is notified. With a key, only a group user
                    // update for the candidate is sent, and the stored record is left unchanged.
                    if (TextUtil.isEmpty(cryptoManager.getFriendPubKeyString(recommendInfo.recommendedId))) {
                        // if no public key, update status to "accepted" first
                        recommendInfo.status = GroupRequest.STATUS_ACCEPTED;
                        GroupRecommendDao.update(recommendInfo,
                                GroupRecommendInfoActivity.this);

                        // notify the recommender
                        GroupManager.sendUserMemberUpdate(
                                recommendInfo.recommenderId, recommendInfo);
                    } else {
                        // send group user update for the candidate
                        GroupMsgHandler.sendGroupUserUpdate(
                                recommendInfo.groupId,
                                recommendInfo.recommendedId,
                                GroupRecommendInfoActivity.this);
                    }

                    onBackPressed();
                    break;

                default:
                    break;

            }

        }
    };

    @Override
    public void onBackPressed() {
        // Every exit reports RESULT_OK, including both buttons and a missing record.
        setResult(RESULT_OK);
        finish();
    }

    /************************** download profile receiver ****************************/
    public BroadcastReceiver profileReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BroadcastSender.ACTION_CIRCLE_RECOMMEND_DOWNLOAD.equals(action)) {
                // Re-reads the record by recommendId using the receiver's context. Only a
                // non-empty name updates the view; the other fields keep their first values.
                recommendInfo = GroupRecommendDao.getById(recommendId, context);

                if (null != recommendInfo) {
                    if (!TextUtil.isEmpty(recommendInfo.name)) {
                        nameTextView.setText(recommendInfo.name);
                    }
                }
            }
        }

    };

}
