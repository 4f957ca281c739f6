/*
 * Shows RSS sources for management in one swipe list: builtin sources for the SIM's country first,
 * then a separator row, then sources stored by the user. initData loads the builtin sources.
 * reloadSources rereads the table, and mergeSources rebuilds displayItems, the list shared with
 * the adapter, so positions below itemCount are builtin and cannot be swiped. Deleting a user row
 * removes it from both the list and the table. Adding goes through RssAddSourceActivity, and the
 * list reloads on return.
 */
package ws.cysano.im.ui.cmn;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telvivex.db.RssSourceTable;
import app.rss.adapter.RssEditSourceAdapter;
import rss.model.NullRssSource;
import rss.model.RssSource;
import app.util.PhoneCallUtil;
import rss.parse.RssParser;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.ClickAddRelativelayout;
import ws.cysano.im.ui.view.ClickRelativelayout;
import ws.cysano.im.ui.view.CmnBaseActivity;
import ws.cysano.im.ui.view.swipeListView.SwipeMenu;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuCreator;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuItem;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuListView;

/**
 * Manage Rss subscription.
 */
public class RssEditSourceActivity extends CmnBaseActivity implements View.OnClickListener, SwipeMenuListView.OnMenuItemClickListener {

    public ClickRelativelayout backLayout = null;
    public TextView titleView = null;
    public ClickAddRelativelayout infoLayout = null;

    public SwipeMenuListView swipeListView = null;
    /**
     * Number of builtin sources. It is both the count of leading rows that cannot be swiped and
     * the position of the separator row when user sources exist.
     */
    public int itemCount = 0;

    public RssEditSourceAdapter adapter = null;
    /**
     * This is the same list instance the adapter was built with, so it is cleared and refilled
     * rather than reassigned.
     */
    public List<RssSource> displayItems = null;

    public List<RssSource> rssSources = null;
    public List<RssSource> existingSources = null;
    public List<RssSource> extraSources = null;

    public final void initViews() {
        setContentView(R.layout.cmn_rss_edit_source);
        swipeListView = (SwipeMenuListView) findViewById(R.id.cmn_rss_edit_source_swipe_list);
        RelativeLayout head = (RelativeLayout) findViewById(R.id.cmn_rss_edit_source_top_layout);
        backLayout = (ClickRelativelayout) head.findViewById(R.id.cmn_rss_head_back_layout);
        backLayout.setBtn((Button)head.findViewById(R.id.cmn_rss_head_back_btn));
        titleView = (TextView) head.findViewById(R.id.cmn_rss_head_title_textview);
        infoLayout = (ClickAddRelativelayout) head.findViewById(R.id.cmn_rss_head_info_layout);
        infoLayout.setBtn((Button)head.findViewById(R.id.cmn_rss_head_info_img));
        titleView.setText(getString(R.string.cmn_rss_edit_source_title));
    }

    /**
     * Converts density-independent pixels to pixels using the current display metrics and
     * truncates the result: 90 dp at density 1.5 gives 135 px, and any fraction is dropped.
     */
    public final int toPixels(int dp) {
        Resources r = getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return (int) px;
    }
    
    /**
     * Needs the lists from initData to exist, since it clears them first. existingSources and
     * extraSources are replaced by fresh table reads, while displayItems is emptied in place so
     * the adapter keeps seeing the same object. Callers must still call notifyDataSetChanged.
     */
    public final void reloadSources() {
        existingSources.clear();
        extraSources.clear();
        displayItems.clear();
        
        existingSources = RssSourceTable.getSystemSources(this);
        extraSources = RssSourceTable.getUserSources(this);

        mergeSources();

    }

    public final void mergeSources() {

        // A builtin source is marked used "1" when any system source in the table has an equal
        // url, and "0" otherwise. The comparison is exact string equality, so a trailing slash
        // makes two urls differ.
        for (RssSource builtinSource : rssSources) {
            builtinSource.used = "0";
            for (RssSource existUserSource : existingSources) {
                if (existUserSource.url.equals(builtinSource.url)) {
                    builtinSource.used = "1";
                    break;
                }
            }
        }
        
        displayItems.addAll(rssSources);
        // The separator is added only when user sources exist. With 5 builtin and 2 user sources,
        // rows 0-4 are builtin, row 5 is the separator, and rows 6-7 are user sources.
        if(extraSources.size() > 0) {
            displayItems.add(new NullRssSource());
        }
        
        displayItems.addAll(extraSources);
    }

    public final void initData() {
        displayItems = new ArrayList<RssSource>();
        rssSources = new ArrayList<RssSource>();
        existingSources = new ArrayList<RssSource>();
        extraSources = new ArrayList<RssSource>();

        // first get builtin sources
        String loc = PhoneCallUtil.detectSimCountry(this).phoneCode;
        // Any SIM country code other than 86 falls back to the list for code 1.
        loc = "86".equals(loc) ? "86" : "1";
        rssSources = RssParser.loadRssByCountry(this, loc);
        // Taken before reloadSources, which never touches rssSources, so itemCount counts builtin
        // rows only.
        itemCount = rssSources.size();

        // then merge them into one list
        reloadSources();

        DeleteClickListener deleteClick = new DeleteClickListener();
        adapter = new RssEditSourceAdapter(this, displayItems, deleteClick, itemCount);
        swipeListView.setAdapter(adapter);
        initMenu();
    }

    public final void bindListeners() {
        infoLayout.setOnClickListener(this);
        swipeListView.setOnMenuItemClickListener(this);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads for this request code whatever the result code is, so a cancelled add also
        // refreshes the list.
        if(65282 == requestCode) {
            reloadSources();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cmn_rss_head_info_img:
            Intent intent = new Intent(this, RssAddSourceActivity.class);
            // This request code must match the one checked in onActivityResult.
            startActivityForResult(intent, 65282);
            break;
        case R.id.cmn_rss_head_back_btn:
            finish();
            break;
        default:
            break;
        }
    }

    public final void initMenu() {
        // create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(dpToPx(RssEditSourceActivity.this, 90));
                // set item title
                deleteItem.setTitle(getString(R.string.array_delete));
                // set item title fontsize
                deleteItem.setTitleSize(15);
                // set item title bold and font color
                deleteItem.setBold(true);
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        swipeListView.setMenuCreator(creator);
        // builtin sources can't be deleted
        for(int i=0; i<itemCount; i++) {
            // Swipe is disabled by position once, here. rssSources is not changed after initData,
            // so these positions stay builtin across reloads.
            swipeListView.disableSwipeAt(i);
        }
    }
    
    /**
     * Static helpers that let code holding only the activity reach toPixels and the list.
     */
    public static int dpToPx(RssEditSourceActivity act, int dp) {
        return act.toPixels(dp);
    }
    
    public static SwipeMenuListView getSwipeListView(RssEditSourceActivity act) {
        return act.swipeListView;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
        bindListeners();
    }

    public class DeleteClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.cmn_rss_edit_source_item_delete:
                // The row position is read from the view's tag stored under the delete id. The tap
                // opens that row's swipe menu rather than deleting the row directly.
                int position = (Integer) v.getTag(R.id.cmn_rss_edit_source_item_delete);
                swipeListView.openMenuAt(position);
                break;
            default:
                break;

            }
        }
    }

    @Override
    public void onMenuItemClick(int position, SwipeMenu menu, int index) {
        // Positions below itemCount are builtin and position itemCount is the separator; both are
        // ignored. Other rows are removed from both the list and the table.
        if(itemCount < position) {
            // The row is removed by its display position, so the table delete receives the removed
            // object itself.
            RssSource rss = displayItems.remove(position);
            RssSourceTable.deleteSource(rss, this);
            adapter.notifyDataSetChanged();
        }
    }
}
