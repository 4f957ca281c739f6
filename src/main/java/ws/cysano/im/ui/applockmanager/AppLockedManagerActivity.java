/*
 * Lists the installed apps that are locked for the current user and opens AppLockSettingActivity
 * for a tapped one. loadApps rebuilds appItems from PackageManager's installed packages. It skips
 * this app and packages that isRootManager reports, and keeps only those in
 * AppLockManager.getLockedPackages. initAdapter creates the adapter once over that same list, and
 * onResume reloads it and notifies the adapter, so changes made in the settings screen show on
 * return.
 */
package ws.cysano.im.ui.applockmanager;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import app.session.UserSession;
import app.ui.adapter.LockedAppAdapter;
import app.applock.AppLockManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

public class AppLockedManagerActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

    public StretchListView appListView;

    public ArrayList<HashMap<String, Object>> appItems;

    public AppLockManager lockStore;
    public LockedAppAdapter lockAdapter;

    /**
     * Clears and refills appItems in place because lockAdapter holds this same list object;
     * replacing the list would leave the adapter showing stale rows.
     */
    public void loadApps() {
        appItems.clear();

        String ownPackage = getPackageName();

        int currentUserId = UserSession.getInstance().getCurrentUserId();
        ArrayList<String> lockedPackages = lockStore.getLockedPackages(currentUserId);

        // Read once per load; when it is 1, packages that PackageManager reports as disabled are
        // kept even without a launcher activity.
        int lockRootValue = AppLockManager.getLockRoot(this);
        PackageManager pm = getPackageManager();
        List<PackageInfo> packageList = pm.getInstalledPackages(0);
        for (PackageInfo info : packageList) {
            HashMap<String, Object> itemMap = new HashMap<String, Object>();

            String pkg = info.applicationInfo.packageName;
            if (pkg.equals(ownPackage))
                continue;

            if (AppLockManager.isRootManager(pkg)) {
                continue;
            }

            // 应用是否已经被锁定
            boolean isLocked = false;
            if (lockedPackages != null && lockedPackages.contains(pkg))
                isLocked = true;

            // disabled app
            boolean disabledByRoot = (lockRootValue == 1 &&
                    pm.getApplicationEnabledSetting(pkg) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

            try {
                PackageInfo pi = pm.getPackageInfo(pkg, 0);
                Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
                resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                resolveIntent.setPackage(pi.packageName);
                List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);

                // A package is dropped when it has no launcher activity and is neither locked nor
                // disabled under lock root 1; any exception from the lookups drops it too.
                if ((apps == null || apps.size() == 0) && (!isLocked && !disabledByRoot))
                    continue;
            } catch (Exception e) {
                continue;
            }

            try {
                Drawable appIcon = info.applicationInfo.loadIcon(pm);
                itemMap.put("Itemlogo", appIcon);
            } catch (Exception e) {
            }
            itemMap.put("Itemname", info.applicationInfo.loadLabel(pm));
            itemMap.put("ItempackageName", pkg);

            // Only locked packages are added, so every row carries Itemcheck true alongside the
            // Itemlogo, Itemname and ItempackageName keys.
            if (isLocked) {
                itemMap.put("Itemcheck", true);
            }

            if (isLocked)
                appItems.add(itemMap);
        }
    }

    public final void openLockSettings(String packageName) {
        Intent intent = new Intent();
        intent.setClass(AppLockedManagerActivity.this, AppLockSettingActivity.class);
        intent.putExtra("packageName", packageName);
        // FLAG_ACTIVITY_CLEAR_TOP reuses an AppLockSettingActivity already in the task and clears
        // the activities above it, instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Sets the adapter on appListView, so it must run after findViews. appItems is filled before
     * the adapter is created so the first draw has data, and onResume then loads it again.
     */
    public final void initAdapter() {
        appItems = new ArrayList<HashMap<String, Object>>();
        lockStore = AppLockManager.getInstance(this);

        loadApps();
        lockAdapter = new LockedAppAdapter(this, appItems);
        appListView.setAdapter(lockAdapter);
        appListView.setDivider(this.getResources().getDrawable(R.drawable.list_line));
    }

    public final void bindListeners() {
        appListView.setOnItemClickListener(this);
    }

    public final void findViews() {
        appListView = (StretchListView) findViewById(R.id.lv_app);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_locked_app_manager);

        findViews();
        initAdapter();
        bindListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the package from the same appItems list the adapter shows, so the position maps
        // straight to an item map.
        String packageName = (String) (appItems.get(position)
                .get("ItempackageName"));
        openLockSettings(packageName);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        loadApps();
        lockAdapter.notifyDataSetChanged();
    }
}
