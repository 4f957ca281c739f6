/*
 * Drives the left navigation drawer of an activity. It looks up the drawer's views in the
 * activity's layout, makes itself the click listener of each menu entry and of the profile header,
 * and fills the header from the current user session. Clicks are matched by view id and either
 * start another screen or show a toast. The drawer can also be toggled or locked through the
 * looked-up DrawerLayout. Every lookup goes through the activity passed in, so its content view
 * must already hold these views when the controller is built.
 */
package app.drawer.menu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.session.UserSession;
import user.profile.UserProfile;
import app.util.BitmapUtils;
import app.util.FileUtils;
import app.util.ToastUtils;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.notification_set.NotificationsActivity;
import ws.cysano.im.ui.others.AppearanceActivity;
import ws.cysano.im.ui.others.HelpAndAboutActivity;
import ws.cysano.im.ui.others.MoreActivity;
import ws.cysano.im.ui.others.SecuritySettingsActivity;
import ws.cysano.im.ui.user.MyProfileEditActivity;
import ws.cysano.im.ui.vault.SafeboxActivity;

public class LeftMenuController implements View.OnClickListener {
    public Activity activity;
    public DrawerLayout drawerLayout;
    public TextView versionView;
    public TextView nameView;
    public TextView accountIdsView;
    public ImageView headPicView;
    public RelativeLayout profileLayout;
    public View privateView;
    public View securityView;
    public View appearanceView;
    public View notificationView;
    public View helpView;
    public View friendsView;
    public View moreView;
    public View rateView;
    public View shareView;

    public Bitmap avatar;

    /**
     * Order matters: findViews fills the fields that bindListeners and initData then use, so if
     * one of the ten clickable ids is not in the activity's layout, findViewById returns null and
     * bindListeners fails with a NullPointerException.
     */
    public LeftMenuController (Activity activity) {
        this.activity = activity;

        findViews();
        bindListeners();
        initData();
    }

    public View findView(int resId) {
        return activity.findViewById(resId);
    }

    /**
     * Only loads the user info, so calling it again refreshes the header after the profile
     * changes.
     */
    public void initData() {
        loadUserInfo();
    }

    public void bindListeners() {
        privateView.setOnClickListener(this);
        securityView.setOnClickListener(this);
        appearanceView.setOnClickListener(this);
        notificationView.setOnClickListener(this);
        helpView.setOnClickListener(this);
        friendsView.setOnClickListener(this);
        moreView.setOnClickListener(this);
        rateView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        profileLayout.setOnClickListener(this);
    }

    public void findViews() {
        drawerLayout = (DrawerLayout) findView(R.id.drawer_view);

        privateView = findView(R.id.left_private_view);
        securityView = findView(R.id.left_security_view);
        appearanceView = findView(R.id.left_appearance_view);
        notificationView = findView(R.id.left_notification_view);
        helpView = findView(R.id.left_help_view);
        friendsView = findView(R.id.left_friends_view);
        moreView = findView(R.id.left_more_view);
        rateView = findView(R.id.left_rate_view);
        shareView = findView(R.id.left_share_view);
        versionView = (TextView) findView(R.id.app_version_view);

        nameView = (TextView) findView(R.id.name_view);
        headPicView = (ImageView) findView(R.id.head_pic_view);
        accountIdsView = (TextView) findView(R.id.account_ids_view);
        profileLayout = (RelativeLayout) findView(R.id.profile_rl);
    }

    /**
     * Does nothing when the drawer view was not found; otherwise flips the left drawer between
     * open and closed.
     */
    public void toggleDrawer() {
        if (drawerLayout == null) return;

        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * Reads the profile from the session; with no profile, only the version line is set. Any
     * exception is caught and dropped, and an exception in the profile steps also skips the
     * version line.
     */
    public void loadUserInfo() {
        try {
            UserProfile userInfo = UserSession.getInstance().getSettingsStore();
            if (userInfo != null) {
                nameView.setText(userInfo.nickName);
                // The public user id is turned into a string and formatted into the
                // R.string.id_new template.
                accountIdsView.setText(activity.getString(R.string.id_new, String.valueOf(userInfo.publicUserId)));
                loadAvatar(userInfo);
            }
            // The version suffix from FileUtils is appended directly to the app name, with no
            // separator added here.
            versionView.setText(activity.getString(R.string.app_name) + FileUtils.getVersionSuffix(activity));
        } catch (Exception e) {}
    }

    /**
     * Unlock the drawer or lock it closed
     * @param enabled true - drawer unlocked ; false - drawer locked closed
     */
    public void setDrawerLocked(boolean enabled) {
        // LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and stops swipes from opening it.
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Keeps the photo bitmap in avatar and shows a rounded copy of it; without a photo, the
     * default picture is shown. Both branches make the image visible.
     */
    public final void loadAvatar(UserProfile userInfo) {
        avatar = userInfo.getPhotoBitmap();
        if (avatar != null) {
            headPicView.setVisibility(View.VISIBLE);
            headPicView.setImageBitmap(BitmapUtils.toRoundedBitmap(avatar, 2000));
        } else {
            headPicView.setVisibility(View.VISIBLE);
            headPicView.setImageResource(R.drawable.account_avatar_default_pic);
        }
    }

    @Override
    public void onClick(View v) {
        // Rate and share only show a toast with their own id name; the others open a screen.
        switch (v.getId()) {
            case R.id.left_private_view:
                activity.startActivity(new Intent(activity, SafeboxActivity.class));
                break;
            case R.id.left_security_view:
                activity.startActivity(new Intent(activity, SecuritySettingsActivity.class));
                break;
            case R.id.left_appearance_view:
                // Appearance, notification, help and profile build their intent with setClass,
                // which targets the screen the same way as the two-argument constructor used for
                // the other entries.
                Intent appearanceIntent = new Intent();
                appearanceIntent.setClass(activity, AppearanceActivity.class);
                activity.startActivity(appearanceIntent);
                break;
            case R.id.left_notification_view:
                Intent notificationIntent = new Intent();
                notificationIntent.setClass(activity, NotificationsActivity.class);
                activity.startActivity(notificationIntent);
                break;
            case R.id.left_help_view:
                Intent helpIntent = new Intent();
                helpIntent.setClass(activity, HelpAndAboutActivity.class);
                activity.startActivity(helpIntent);
                break;
            case R.id.left_friends_view:
                activity.startActivity(new Intent(activity, FriendActivity.class));
                break;
            case R.id.left_more_view:
                activity.startActivity(new Intent(activity, MoreActivity.class));
                break;
            case R.id.left_rate_view:
                ToastUtils.showToast(activity, "left_rate_view");
                break;
            case R.id.left_share_view:
                ToastUtils.showToast(activity, "left_share_view");
                break;
            case R.id.profile_rl:
                Intent intentUserProfile = new Intent();
                intentUserProfile.setClass(activity, MyProfileEditActivity.class);
                intentUserProfile.putExtra("fromMyAccount", true);
                activity.startActivity(intentUserProfile);
                break;
            // Any id not listed above does nothing.
            default:
                break;
        }
    }
}
