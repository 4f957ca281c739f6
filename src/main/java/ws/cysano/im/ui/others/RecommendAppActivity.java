/*
 * Builds a screen that lists recommended apps for download and closes when its back button is
 * tapped. onCreate hides the title bar, sets the layout and calls initViews. initViews fills
 * RecommendAppItem records, chooses which of them go into a list and binds that list to the
 * ListView through a RecommendAppAdapter. The click handler reacts only to the back button's ID.
 */
package ws.cysano.im.ui.others;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import app.promo.RecommendAppAdapter;
import app.promo.RecommendAppItem;
import app.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class RecommendAppActivity extends BaseActivity implements View.OnClickListener {

    public Button backButton;
    public ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay ahead of the next line or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.recommendapp);
        // initViews looks views up by ID in the layout just set, so it only works after
        // setContentView.
        initViews();
    }

    /**
     * Each item carries a display name, a short description, a download URL and a file name. The
     * adapter receives only the items added to appList, so an item built here appears on screen
     * only once it is added below.
     */
    public final void initViews() {
        backButton = (Button) findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);
        listView = (ListView) findViewById((R.id.lv));
        List<RecommendAppItem> appList = new ArrayList<RecommendAppItem>();
        // app 1
        RecommendAppItem app = new RecommendAppItem();
        app.name = "百度手机助手";
        app.description = "百度手机助手，酷炫你的手机";
        app.url = "http://dl.ops.baidu.com/appsearch_AndroidPhone_1426l.apk";
        app.fileName = "baiduzhushou";
        // app 2
        RecommendAppItem app2 = new RecommendAppItem();
        app2.name = "91手机助手";
        app2.description = "智能手机领域最著名，资源最全的市场";
        app2.url = "http://dl.sj.91.com/msoft/91assistant_3.9.1_295_1227.apk";
        app2.fileName = "91zhushou";
        // app 3
        RecommendAppItem app3 = new RecommendAppItem();
        app3.name = "安卓市场";
        app3.description = "好软件不再错过，软件游戏应有尽有";
        app3.url = "http://cdn.market.hiapk.com/data/upload/marketClient/HiMarket4.2_1231145057_50.apk";
        app3.fileName = "anzhuo";
        // app 4
        RecommendAppItem app4 = new RecommendAppItem();
        app4.name = "安智市场";
        app4.description = "安卓手机必备的软件游戏下载和管理利器！";
        app4.url = "http://apk.goapk.com/apk/201310/09/AnZhi_ShouFaTongYongBao_V4.4.1_20131008_1381285971.apk";
        app4.fileName = "anzhi";
        // app 5
        RecommendAppItem app5 = new RecommendAppItem();
        app5.name = "智慧云";
        app5.description = "贴心应用 随手可得！";
        app5.url = "http://bb.vmall.com/Hispace.apk";
        app5.fileName = "zhihuiyun";
        // app 6
        RecommendAppItem app6 = new RecommendAppItem();
        app6.name = "移动MM应用商城";
        app6.description = "移动MM应用商城，提供丰富的Android应用推荐、下载和评测";
        app6.url = "http://apk.mmarket.com/rs/publish1/prepublish6/21/2014/05/14/a201/209/35209201/MM4.1.0_online_hd_nolog_5410007927.apk";
        app6.fileName = "ydmm";
        // app7
        RecommendAppItem app7 = new RecommendAppItem();
        app7.name = "天涯社区－微论";
        app7.description = "天涯社区-微论，全球移动兴趣社交平台";
        app7.url = "http://www.tianya.cn/mobile/client/tianya-android.apk";
        app7.fileName = "tianya";
        // app8
        RecommendAppItem app8 = new RecommendAppItem();
        app8.name = "晒书房";
        app8.description = "晒书房：整理藏书，与附近书友分享";
        app8.url = "http://shaishufang.com/assets/shaishufang3_3.apk";
        app8.fileName = "shaishufang";

        // Insertion order fixes row order: these two items always come first, so the list holds
        // three rows when the conditional item is added and two otherwise.
        appList.add(app7);
        appList.add(app8);

        // The channel reported by FileUtils decides whether one more item is appended. The
        // comparison is exact and case-sensitive, so any other channel value leaves that item out.
        if(FileUtils.getChannel(this).equals("zhihuiyun")) {
            appList.add(app5);
        }

        // The adapter is built from the finished list, so every add has to happen before this
        // line.
        RecommendAppAdapter adapter = new RecommendAppAdapter(this, appList);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                this.finish();
                break;

            default:
                break;
        }
    }

}
