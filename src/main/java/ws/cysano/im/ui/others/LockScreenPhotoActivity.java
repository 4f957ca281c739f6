/*
 * Lets the user pick the source of a lock-screen photo: the hidden album or the visible albums.
 * The hidden choice first applies the premium gate on the package that needs it. It then opens
 * AlbumsActivity1 in lockscrhidden select mode only if the current user has images there, and
 * otherwise shows an info dialog. The system choice opens VisibleAlbumListActivity with
 * lock-screen options. Either route that opens an album finishes this screen, so leaving the album
 * does not return here.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import app.session.UserSession;
import app.telvivex.db.AlbumDataTableOperation;
import app.premium.util.PremiumFeatures;
import app.ui.dialog.MessageDialog;
import app.util.AppInstallUtil;
import app.util.PremiumDialogs;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.albums.AlbumsActivity1;
import ws.cysano.im.ui.view.BaseActivity;

public class LockScreenPhotoActivity extends BaseActivity implements
        View.OnClickListener {
    public RelativeLayout hiddenPhotoLayout;
    public RelativeLayout systemPhotoLayout;

    /**
     * Called from onCreate after setContentView, since the findViewById lookups need the layout to
     * be in place.
     */
    public final void initViews() {
        systemPhotoLayout = (RelativeLayout) findViewById(R.id.appear_choose_sysphoto_relativelayout);
        systemPhotoLayout.setOnClickListener(this);
        hiddenPhotoLayout = (RelativeLayout) findViewById(R.id.appear_choose_hiddenphoto_relativelayout);
        hiddenPhotoLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.appear_choose_hiddenphoto_relativelayout: {
                // On the package that needs premium for it, without premium only the premium
                // dialog is shown and the album is never opened.
                if (AppInstallUtil.isExcmnPackage(this) && !PremiumFeatures.isPremiumPurchased()) {
                    PremiumDialogs.showPrivatePremiumDialog(this);
                    return;
                }
                // Only open the hidden album when it has photos
                if (AlbumDataTableOperation.hasImageAlbumOfAuthority(this, String.valueOf(UserSession.getInstance().getCurrentUserId()))) {
                    Intent intent = new Intent();
                    intent.putExtra("chat", "chat");
                    intent.putExtra("currentId", "hidden");
                    intent.putExtra("groupType", 0);
                    intent.putExtra("selecttype", "lockscrhidden");
                    intent.setClass(LockScreenPhotoActivity.this, AlbumsActivity1.class);
                    startActivity(intent);
                    // Finishing after startActivity takes this chooser off the back stack.
                    finish();
                } else {
                    // With no images the screen stays open, so the system-photo route is still
                    // available.
                    MessageDialog messageDialog = new MessageDialog(this);
                    messageDialog.setTitle(R.string.info);
                    messageDialog.setMessage(R.string.your_application_does_not_have_any_photos_in_hidden_album);
                    messageDialog.setSingleButton(R.string.ok, null);
                    messageDialog.show();
                }
            }
            break;
            case R.id.appear_choose_sysphoto_relativelayout: {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // checktype false, lockscrtype 1 and showChoosePhoto true travel together as one
                // bundle to VisibleAlbumListActivity.
                bundle.putBoolean("checktype", false);
                bundle.putInt("lockscrtype", 1);
                bundle.putBoolean("showChoosePhoto", true);
                intent.setClass(LockScreenPhotoActivity.this, VisibleAlbumListActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
            break;
            case R.id.common_title_back_rl:
                finish();
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, since window features cannot be added once the content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.lockscreen_photo);
        setCommonTitle(getString(R.string.appearance_setting_choose_photo));

        initViews();
    }

    /**
     * onDestroy, onResume and onStop only call through to the superclass.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
