package ws.cysano.im.ui.cmn;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.AnalyticsReporter;
import app.session.UserSession;
import app.config.EasyTouchListener;
import app.config2.StoragePaths;
import app.telvivex.db.KexinUserTable;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.RssSourceTable;
import app.telvivex.db.SettingTable;
import app.adblock.AdBlocker;
import app.rss.adapter.RssNewsAdapter;
import app.rss.adapter.SlideMenuAdapter;
import rss.model.RssFeedList;
import rss.model.RssFeedSettings;
import rss.model.RssSource;
import rss.parse.NewsFetcher;
import app.util.AppInstallUtil;
import app.util.AppStateUtil;
import app.util.FileUtils;
import app.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.burnerline.R;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.ui.view.ClickRightMenuRelativelayout;
import ws.cysano.im.ui.view.CmnBaseActivity;

public class RssNewsListActivity extends CmnBaseActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    // ui elements
    public LinearLayout contentLayout;
    public LinearLayout rightMenuLayout;
    public ClickRightMenuRelativelayout topRightMenu;
    public ListView leftMenuList = null;
    public TextView leftMenuTitle = null;
    public TextView contactUsView;
    public SlideMenuAdapter sourceAdapter = null;
    public List<RssSource> sourceList = null;
    public ListView newsList = null;
    public Button menuButton = null;
    public RelativeLayout loadingLayout = null;

    // data
    public RssNewsAdapter newsAdapter = null;
    public ArrayList<RssFeedSettings> newsItems = new ArrayList<RssFeedSettings>();
    public boolean newsReading = false;

    public EasyTouchListener swipeListener = null;

    public boolean menuOpen = false;

    public boolean lockoutStarted = false;
    /**
     * Messages 16 and 17 both lead to the login screen, and 65280 reloads the source menu. This
     * handler is given to SlideMenuAdapter and EasyTouchListener, so those can post these codes.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 16:
                    startLoginScreen();
                    break;
                case 17:
                    startLoginScreen();
                    break;
                case 65280:
                    refreshSources();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cmn_rss);

        // The guide is shown only when it has not yet been marked as shown and at least one user
        // exists. finish() does not end onCreate, so the rest of setup still runs afterwards.
        boolean guideReaded = SettingTable.getBooleanSetting(
                PreferenceStore.cmnGuideShowned, this);
        if (guideReaded == false && KexinUserTable.countAll(this) > 0) {
            Intent intent = new Intent(this, RssGuideActivity.class);
            startActivity(intent);
            finish();
        }

        initViews();
        initData();
        setListeners();
    }

    public final synchronized void clearNews() {
        if (newsAdapter != null) {
            newsItems.clear();
            newsAdapter.releaseImages();
        }
    }

    /**
     * Limits the saved position to the range [0, listSize - 1]. For example, a saved 7 with 3
     * sources gives 2, and a saved -1 gives 0. The caller must pass listSize > 0, because 0 would
     * return -1.
     */
    public final int getClampedSavedIndex(int listSize) {
        int idx = SettingTable.getIntSetting(PreferenceStore.cmnLastReadRssPos, this);

        if (idx < 0) return 0;
        if (idx >= listSize) return listSize - 1;
        return idx;
    }

    public final void saveSelectedIndex(int idx) {
        SettingTable.saveIntSetting(PreferenceStore.cmnLastReadRssPos, idx, this);
    }

    /**
     * Opening the menu moves the content left by menuWidth to reveal the menu beside it. For
     * example, a menu width of 240 gives leftMargin -240, and closing sets it back to 0.
     */
    public final void toggleMenu() {
        if (menuOpen) {
            menuOpen = false;
            contentParams.leftMargin = 0;
            contentLayout.setLayoutParams(contentParams);
        } else {
            menuOpen = true;
            contentParams.leftMargin = -menuWidth;
            contentLayout.setLayoutParams(contentParams);
        }
    }

    public final void closeMenu() {
        menuOpen = false;
        contentParams.leftMargin = 0;
        contentLayout.setLayoutParams(contentParams);
    }

    /**
     * Built-in sources are inserted before seedSources adjusts them, and the source list is read
     * only after both steps. newsAdapter must exist before loadFeed, because loadFeed calls
     * notifyDataSetChanged on it.
     */
    public final void initData() {
        RssSourceTable.initBuildInSources(this);

        // update built-in sources and remove some old ones
        seedSources();

        // initialize source list
        sourceList = RssSourceTable.getUsedSources(this);
        sourceAdapter = new SlideMenuAdapter(this, sourceList, handler);
        leftMenuList.setAdapter(sourceAdapter);

        // initialize news list
        newsAdapter = new RssNewsAdapter(this, newsItems, newsReading);
        newsList.setAdapter(newsAdapter);

        // load last feed
        List<RssSource> usedSourceList = RssSourceTable.getUsedSources(RssNewsListActivity.this);
        if ((usedSourceList != null) && (usedSourceList.size() > 0)) {
            RssSource source = usedSourceList.get(getClampedSavedIndex(usedSourceList.size()));
            loadFeed(source.url);
        }

        int MY_SERVICE_ACCESS = 0x01;
        int userCount = KexinUserTable.countAll(this);
        if (AppInstallUtil.hasOtherExApp(RssNewsListActivity.this) || userCount > 0) {
            Intent serviceIntent = new Intent(this, CMCoreService.class);
            serviceIntent.putExtra("service_access", MY_SERVICE_ACCESS);
            startService(serviceIntent);

            // swipeListener is created only in this branch. Otherwise it stays null, and
            // setListeners passes null as the news list's touch listener. The long-press threshold
            // is 5000 ms.
            swipeListener = new EasyTouchListener(handler,
                    screenHeight, screenWidth, this);
            swipeListener.setLongPressThreshold(5000L);
        }

        // The timer has to be assigned before startBackgroundTimer, because scheduling is skipped
        // while backgroundTimer is null.
        backgroundTimer = new Timer();

        startBackgroundTimer();
    }

    public LinearLayout.LayoutParams contentParams;
    public LinearLayout.LayoutParams rightMenuParams;
    public int screenWidth;
    public int screenHeight;
    public int menuWidth;

    public final void initViews() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;//屏幕宽度
        screenHeight = displayMetrics.heightPixels;//屏幕高度

        contentLayout = (LinearLayout) findViewById(R.id.cmn_rss_content);
        rightMenuLayout = (LinearLayout) findViewById(R.id.cmn_rss_right_menu);
        topRightMenu = (ClickRightMenuRelativelayout) contentLayout.findViewById(R.id.cmn_rss_news_top_right_menu_layout);
        topRightMenu.setBtn((Button) contentLayout.findViewById(R.id.cmn_rss_news_top_menu_btn));

        leftMenuList = (ListView) rightMenuLayout.findViewById(R.id.cmn_rss_left_slidemenu_list);
        leftMenuTitle = (TextView) rightMenuLayout.findViewById(R.id.cmn_rss_left_slidemenu_title);

        newsList = (ListView) findViewById(R.id.cmn_rss_news_list);
        menuButton = (Button) findViewById(R.id.cmn_rss_news_top_menu_btn);

        loadingLayout = (RelativeLayout) findViewById(R.id.cmn_rss_news_loading_layout);

        contentParams = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        rightMenuParams = (LinearLayout.LayoutParams) rightMenuLayout.getLayoutParams();
        // Content is set to the full screen width, so the menu laid out after it starts off screen
        // until toggleMenu shifts the content.
        contentParams.width = screenWidth;
        menuWidth = rightMenuParams.width;
        contactUsView = (TextView) rightMenuLayout.findViewById(R.id.contact_us_menu_list);
        contactUsView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        contactUsView.getPaint().setAntiAlias(true);
        contactUsView.setOnClickListener(this);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Views and layout params are looked up again, so contentParams and menuWidth match the
        // new configuration.
        initViews();
    }

    public Timer backgroundTimer;
    public TimerTask backgroundTask;

    /**
     * This runs on the timer thread. The process is killed only when the app is in the background,
     * another app is installed, and no user is registered.
     */
    public final void killIfUnregistered() {
        if (!AppStateUtil.isAppInForeground(this)) {
            int userCount = KexinUserTable.countAll(this);
            boolean kexin_active_count = AppInstallUtil.hasOtherExApp(this);
            if (kexin_active_count && userCount <= 0) {
                android.os.Process.killProcess(android.os.Process.myPid());
                Logger.logInfo("RssNewsListActivity", "RssNewsListActivity, unfortunatelly user install cysano,but cmn not register, so kill process");
            }
        }
    }

    /**
     * The null check on backgroundTask keeps the check from being scheduled twice. The first run
     * is immediate, and it then repeats every 500 ms.
     */
    public final void startBackgroundTimer() {
        if (backgroundTask == null) {
            backgroundTask = new TimerTask() {
                @Override
                public void run() {
                    killIfUnregistered();
                }
            };
            if (backgroundTimer != null) {
                backgroundTimer.schedule(backgroundTask, 0, 500);
                Logger.logInfo("RssNewsListActivity", "RssNewsListActivity startBackgroundTimer to decide whether kill process");
            }

        }
    }

    public final void setListeners() {
        topRightMenu.setOnClickListener(this);
        leftMenuTitle.setOnClickListener(this);
        leftMenuList.setOnItemClickListener(this);
        menuButton.setOnClickListener(this);
        newsList.setOnItemClickListener(this);
        newsList.setOnTouchListener(swipeListener);
    }

    public final void startLoginScreen() {
        // lockoutStarted makes repeated handler messages open only one screen. Welcome opens when
        // there are no users, SignIn when there are users and session.isLandscape is false, and
        // Lockout otherwise. The flag is reset in onDestroy.
        if (lockoutStarted) return;
        lockoutStarted = true;
        UserSession session = UserSession.getInstance();
        Intent intentLogin = new Intent(this, LockoutActivity.class);
        int userCount = KexinUserTable.countAll(RssNewsListActivity.this);
        if (userCount <= 0) {
            intentLogin = new Intent(this, WelcomeActivity.class);
        } else if (!session.isLandscape) {
            Logger.logInfo("RssNewsListActivity", "kexin is not localLogin start SignInActivity with userCount:" + userCount);
            intentLogin = new Intent(this, SignInActivity.class);
        }

        startActivity(intentLogin);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the task stops the periodic kill check once this screen is gone.
        if (backgroundTask != null) {
            backgroundTask.cancel();
        }
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
        }

        clearNews();
        lockoutStarted = false;
        FileUtils.clearPath(StoragePaths.tempDir);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int userCount = KexinUserTable.countAll(RssNewsListActivity.this);
        // Back is swallowed whenever another app is installed or a user exists, so this screen
        // cannot be left with the back key in that case.
        if (AppInstallUtil.hasOtherExApp(RssNewsListActivity.this) || userCount > 0) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.logInfo("#### UI SWITCH #### onNewIntent", this.getLocalClassName() + "," + getPackageName());
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = new Intent("android.intent.action.SENSOR_START");
        // Setting the package limits delivery of this broadcast to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cmn_rss_news_top_menu_btn:
                toggleMenu();
                break;
            case R.id.cmn_rss_left_slidemenu_title:
                Intent intent = new Intent(this, RssEditSourceActivity.class);
                // The request code 65280 is matched in onActivityResult. The result code is
                // ignored there, so the menu is refreshed on any return.
                startActivityForResult(intent, 65280);
                break;
            case R.id.contact_us_menu_list:
                Uri uri = Uri.parse("http://www.app-site.example/en/cmn_index.html");
                Intent openFeedbackBroswer = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(openFeedbackBroswer);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int reqCode, int respCode, Intent result) {
        switch (reqCode) {
            case 65280:
                closeMenu();
                refreshSources();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // One listener serves both lists, and the adapter type tells which one was clicked.
        ListAdapter adapter = ((ListView) parent).getAdapter();

        if (adapter instanceof SlideMenuAdapter) {
            closeMenu();

            RssSource source = sourceList.get(position);
            // The position is stored so the next launch reopens this source through
            // getClampedSavedIndex.
            saveSelectedIndex(position);
            reloadFeed(source.url);
        } else if (adapter instanceof RssNewsAdapter) {
            // News clicks are ignored until the host list has loaded.
            if (AdBlocker.isHostListLoaded()) {
                Intent intent = new Intent(this, RssNewsDetailActivity.class);

                RssFeedSettings item = newsItems.get(position);
                String link = item.getUrl();
                // The item is marked read before opening, and the adapter is notified so the row
                // redraws in its read state.
                if (!item.isSelected()) {
                    item.setSelected(true);
                    newsAdapter.notifyDataSetChanged();
                }
                intent.putExtra("title", item.getSourceId());
                intent.putExtra("link", link);
                startActivity(intent);
                AnalyticsReporter.sendLogEvent(this, "cmn_news", "link", link, new Date().getTime());
            }
        }
    }

    public void loadFeed(String url) {

        // Old items are cleared before fetching, so the list stays empty while loading and stays
        // empty if the fetch fails.
        newsItems.clear();
        newsAdapter.notifyDataSetChanged();
        new LoadFeedTask().execute(url);
    }

    public final void reloadFeed(String url) {

        newsItems.clear();
        newsAdapter.notifyDataSetChanged();
        new LoadFeedTask().execute(url);
    }

    /**
     * onPreExecute shows the loading view, the fetch runs off the main thread, and onPostExecute
     * hides the view again on both success and failure.
     */
    public class LoadFeedTask extends AsyncTask<String, Integer, RssFeedList> {

        @Override
        public RssFeedList doInBackground(String... param) {
            final NewsFetcher fetcher = new NewsFetcher();
            Logger.logInfo("LoadDataTask", "doInBackground url:" + param[0]);
            // Only the first parameter is used as the feed URL.
            return fetcher.fetch(param[0]);
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        public void onPostExecute(RssFeedList result) {
            RssNewsListActivity.this.loadingLayout.setVisibility(View.GONE);
            // A null or empty result leaves the current list untouched and shows a timeout toast.
            if (result == null || result.getItems().isEmpty()) {
                Toast.makeText(RssNewsListActivity.this, getString(R.string.timeout_content),
                        Toast.LENGTH_SHORT).show();
            } else {
                // The list is cleared again before adding, because another task may have filled it
                // since loadFeed cleared it.
                newsItems.clear();

                newsItems.addAll(result.getItems());
                newsAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onPreExecute() {
            RssNewsListActivity.this.loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates two system sources, then deletes two others. Only url is set on the deleted entries,
     * so matching uses the url alone.
     */
    public final void seedSources() {
        RssSource add1 = new RssSource();
        add1.url = "https://www.huxiu.com/rss/0.xml";
        add1.name = "虎嗅网";
        RssSource add2 = new RssSource();
        add2.url = "http://www.xinhuanet.com/world/news_world.xml";
        add2.name = "新华网";

        RssSourceTable.updateSystemSource(add1, add2, this);

        RssSource rem1 = new RssSource();
        rem1.url = "http://n.rss.qq.com/rss/tech_rss.php";
        RssSourceTable.deleteSource(rem1, this);

        RssSource rem2 = new RssSource();
        rem2.url = "http://espn.go.com/espn/rss/index";
        RssSourceTable.deleteSource(rem2, this);
    }

    /**
     * Refills the same list object that was given to SlideMenuAdapter, rather than assigning a new
     * list, then notifies the adapter.
     */
    public void refreshSources() {

        sourceList.clear();
        sourceList.addAll(RssSourceTable.getUsedSources(this));
        sourceAdapter.notifyDataSetChanged();
    }

}
