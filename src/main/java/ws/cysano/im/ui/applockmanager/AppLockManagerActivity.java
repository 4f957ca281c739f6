package ws.cysano.im.ui.applockmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.applock.AppLockManager;
import app.applock.AppLockStub;
import app.session.UserSession;
import app.telvivex.db.LockAppTable;
import app.ui.adapter.LockedAppAdapter;
import app.util.Logger;
import app.util.PremiumDialogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.applockmanager.LockAppData;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

/**
 * Lock other apps: lists the apps that can be started from the launcher, each marked when it is
 * locked for the current user. A tap locks or unlocks it in the appLock table through
 * AppLockManager; a newly locked app opens AppLockSettingActivity for its lock screen. The first
 * visit starts the free trial; once AppLockManager.isTrialExpired says so, no further app can be
 * locked without premium.
 */
public class AppLockManagerActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private static final String TAG = "AppLockManagerActivity";

    public StretchListView appListView;
    public ArrayList<HashMap<String, Object>> appItems = new ArrayList<HashMap<String, Object>>();
    public AppLockManager lockStore;
    public LockedAppAdapter lockAdapter;

    /**
     * Called when the app leaves the foreground (BaseActivity.onStop): hands the current user's
     * locked packages to the lock engine.
     */
    public static void j0(Context context) {
        onAppBackground(context);
    }

    /**
     * Called when the app leaves the foreground (BaseMainActivity.onStop), as j0.
     */
    public static void onAppBackground(Context context) {
        if (context == null) {
            return;
        }
        AppLockManager manager = AppLockManager.getInstance(context);
        ArrayList<String> locked = manager.getLockedPackages(UserSession.getInstance().getCurrentUserId());
        AppLockStub.saveLockedList(context, locked == null ? new ArrayList<String>() : new ArrayList<String>(locked));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_locked_app_manager);
        // The trial counts from the first visit (seconds, as isTrialExpired reads it).
        if (AppLockManager.getFirstTime(this) <= 0) {
            AppLockManager.setFirstTime(this, System.currentTimeMillis() / 1000);
        }
        lockStore = AppLockManager.getInstance(this);
        appListView = (StretchListView) findViewById(R.id.lv_app);
        findViewById(R.id.iv_back).setOnClickListener(this);
        appListView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadApps();
        lockAdapter = new ManagerAdapter(this, appItems);
        appListView.setAdapter(lockAdapter);
    }

    /**
     * Every other installed app with a launcher entry, root managers left out.
     */
    public void loadApps() {
        appItems.clear();
        lockStore.reload();
        String ownPackage = getPackageName();
        int currentUserId = UserSession.getInstance().getCurrentUserId();
        PackageManager pm = getPackageManager();
        List<PackageInfo> packageList = pm.getInstalledPackages(0);
        for (PackageInfo info : packageList) {
            String pkg = info.packageName;
            if (pkg == null || pkg.equals(ownPackage) || AppLockManager.isRootManager(pkg)
                    || info.applicationInfo == null) {
                continue;
            }
            boolean isLocked = lockStore.isPackageLocked(currentUserId, pkg);
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveIntent.setPackage(pkg);
            List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);
            if ((apps == null || apps.isEmpty()) && !isLocked) {
                continue;
            }
            HashMap<String, Object> itemMap = new HashMap<String, Object>();
            try {
                Drawable appIcon = info.applicationInfo.loadIcon(pm);
                itemMap.put("Itemlogo", appIcon);
            } catch (Exception e) {
            }
            itemMap.put("Itemname", String.valueOf(info.applicationInfo.loadLabel(pm)));
            itemMap.put("ItempackageName", pkg);
            itemMap.put("Itemcheck", isLocked);
            appItems.add(itemMap);
        }
    }

    /**
     * Locks or unlocks one package for the current user. Returns false when nothing was stored.
     */
    public boolean setLocked(String packageName, String appName, boolean lock) {
        int currentUserId = UserSession.getInstance().getCurrentUserId();
        LockAppData lockApp = LockAppTable.getLockInfo(packageName);
        if (lockApp == null) {
            lockApp = new LockAppData();
            lockApp.setPackageName(packageName);
            lockApp.setClassName(appName);
            lockApp.setLabel("" + AppLockScreenActivity.screenTypeThree);
            lockApp.setLockMode(1);
            lockApp.setFlags(0);
        }
        lockApp.setPosition(currentUserId);
        lockApp.setSortOrder(lock ? 1 : 0);
        return lockStore.updateLockApp(currentUserId, packageName, lockApp);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HashMap<String, Object> item = appItems.get(position);
        String packageName = (String) item.get("ItempackageName");
        boolean locked = Boolean.TRUE.equals(item.get("Itemcheck"));
        if (!locked && AppLockManager.isTrialExpired(this)) {
            PremiumDialogs.showPrivatePremiumDialog(this);
            return;
        }
        if (!setLocked(packageName, (String) item.get("Itemname"), !locked)) {
            Logger.logInfo(TAG, "lock state not stored for " + packageName);
            return;
        }
        item.put("Itemcheck", !locked);
        lockAdapter.notifyDataSetChanged();
        if (!locked) {
            Intent intent = new Intent(this, AppLockSettingActivity.class);
            intent.putExtra("packageName", packageName);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        }
    }

    /**
     * LockedAppAdapter's rows with the locked mark shown in "Itemcheck".
     */
    public static final class ManagerAdapter extends LockedAppAdapter {
        public ManagerAdapter(Context context, ArrayList<HashMap<String, Object>> rows) {
            super(context, rows);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ItemHolder holder = (ItemHolder) view.getTag();
            boolean locked = Boolean.TRUE.equals(items.get(position).get("Itemcheck"));
            holder.check.setText(locked ? "\u2713" : "");
            return view;
        }
    }
}
