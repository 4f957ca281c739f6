/*
 * A chat sticker panel: it loads pages of sticker names from StickerManager, shows one grid per
 * page in a ViewPager with a row of page-indicator dots, and passes a tapped sticker to the chat
 * activity. loadStickers must run after inflation, and it builds everything in a fixed order: bind
 * child views, build the page views, build one dot per page view, then attach the pager. The page
 * list is wrapped in two empty padding pages, so pager index i maps to sticker page i - 1, and
 * swipes onto either padding page are sent back to the nearest real page.
 */
package ws.cysano.im.ui.chat.sticker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import app.chat.util.ChatBackgroundLoader;
import app.chat.background.FileUtil;
import core.app.module.logic.chat.sticker.StickerGridAdapter;
import core.app.module.logic.chat.sticker.StickerImageLoader;
import core.app.module.logic.chat.sticker.StickerManager;
import app.sticker.loader.StickerPagerAdapter;
import app.premium.util.PremiumFeatures;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

@SuppressWarnings("deprecation")
public class StickerRelativeLayout extends RelativeLayout implements AdapterView.OnItemClickListener {
    public ViewPager viewPager;
    public LinearLayout lightPointLayout;

    public RelativeLayout noPurchaseLayout, viewPagerLayout;
    public RelativeLayout noPurchaseLine;
    public Button downloadButton;

    /**
     * Holds the padding view, one GridView per sticker page, then the trailing padding view, so
     * its size is the number of sticker pages plus two.
     */
    public ArrayList<View> pageViews;
    /**
     * One dot per entry of pageViews, in the same order, so the two lists stay the same size and
     * share indexes.
     */
    public ArrayList<ImageView> lightPoints;
    public List<List<String>> stickerLists;
    public StickerImageLoader stickerLoader;
    public Context context;
    /**
     * adapters.get(k) backs the grid at pager index k + 1, because pager index 0 is the leading
     * padding view.
     */
    public List<StickerGridAdapter> adapters;
    /**
     * Index into adapters, not into the pager; it is one less than the pager index.
     */
    public int currentPage;

    public ChatListViewActivity chatListActivity;

    public StickerRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public StickerRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public StickerRelativeLayout(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        Log.i("cysano", "relativelayout finished");

    }

    /**
     * bindViews must come first because the later steps use viewPager and lightPointLayout, and
     * createLightPoints reads pageViews, so createPageViews must run before it.
     */
    public void loadStickers() {
        stickerLists = StickerManager.getInstance().pages;
        bindViews();
        createPageViews();
        createLightPoints();
        setupViewPager();
    }

    /**
     * Index 0 is skipped because the first dot is always hidden; the dot at index i gets light_off
     * and every other dot gets light_on.
     */
    public final void highlightLightPoint(int i) {
        for (int j = 1; j < lightPoints.size(); j++) {
            if (i == j) {
                lightPoints.get(j).setBackgroundResource(R.drawable.light_off);
            } else {
                lightPoints.get(j).setBackgroundResource(R.drawable.light_on);
            }
        }
    }

    public final void setupViewPager() {
        StickerPagerAdapter myPagerAdapter = new StickerPagerAdapter(pageViews);
        viewPager.setAdapter(myPagerAdapter);

        // Starts on the first real sticker page, since index 0 is the leading padding view;
        // currentPage is set directly to match that page's adapter index.
        viewPager.setCurrentItem(1); // go to the second page
        currentPage = 0;
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageSelected(int i) {
                // For example, pager index 3 selects adapters.get(2).
                currentPage = i - 1;
                highlightLightPoint(i);

                // A swipe onto the leading padding page is bounced to index 1, and that page's dot
                // is set to light_off.
                if (i == 0) {
                    viewPager.setCurrentItem(i + 1);
                    lightPoints.get(1).setBackgroundResource(R.drawable.light_off);
                }
                // lightPoints has one entry per page view, so size - 1 is the trailing padding
                // page; a swipe there is bounced back one page, and that page's dot is set to
                // light_off.
                if (i == lightPoints.size() - 1) {
                    viewPager.setCurrentItem(i - 1);
                    lightPoints.get(i - 1).setBackgroundResource(R.drawable.light_off);
                }
            }
        });
    }

    /**
     * Uses chatListActivity's resources, so it needs that activity to be set; in the shown code it
     * is only called from bindViews, which checks for null first.
     */
    public final void updateDownloadLayout() {
        // When spareHeight is 1, the message block and the download button get top margins from
        // the space_15 and space_10 dimensions; otherwise both use the same rules without margins.
        if (ChatBackgroundLoader.spareHeight == 1) {
            int padding = chatListActivity.getResources().getDimensionPixelSize(R.dimen.space_15);
            RelativeLayout.LayoutParams noPurchaseLayoutParams = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            noPurchaseLayoutParams.topMargin = padding;
            noPurchaseLayout.setLayoutParams(noPurchaseLayoutParams);

            RelativeLayout.LayoutParams downloadButtonParams = new RelativeLayout.LayoutParams(
                    chatListActivity.getResources().getDimensionPixelSize(R.dimen.space_126),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            downloadButtonParams.addRule(RelativeLayout.BELOW, R.id.chat_sticker_no_purchase_line_1);
            int topPadding = chatListActivity.getResources().getDimensionPixelSize(R.dimen.space_10);
            downloadButtonParams.topMargin = topPadding;
            downloadButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            downloadButton.setLayoutParams(downloadButtonParams);
        } else {
            RelativeLayout.LayoutParams noPurchaseLayoutParams = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            noPurchaseLayout.setLayoutParams(noPurchaseLayoutParams);

            RelativeLayout.LayoutParams downloadButtonParams = new RelativeLayout.LayoutParams(
                    chatListActivity.getResources().getDimensionPixelSize(R.dimen.space_126),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            downloadButtonParams.addRule(RelativeLayout.BELOW, R.id.chat_sticker_no_purchase_line_1);
            downloadButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            downloadButton.setLayoutParams(downloadButtonParams);
        }
    }

    public final void createLightPoints() {
        lightPoints = new ArrayList<>();
        lightPointLayout.removeAllViews();

        // Builds one dot per page view, so it needs createPageViews to have run.
        for (int i = 0; i < pageViews.size(); i++) {
            ImageView imageView = new ImageView(context);
            imageView.setBackgroundResource(R.drawable.light_on);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // These margins are plain pixel values, not density-scaled dimensions.
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;

            lightPointLayout.addView(imageView, layoutParams);

            // The dots for the two padding pages are added but hidden, so their indexes still line
            // up with the pager indexes.
            if (i == 0 || pageViews.size() - 1 == i) {
                imageView.setVisibility(View.GONE);
            }

            // Dot 1 starts as light_off to match setCurrentItem(1) in setupViewPager.
            if (1 == i) {
                imageView.setBackgroundResource(R.drawable.light_off);
            }

            lightPoints.add(imageView);
        }
    }

    public final void bindViews() {
        viewPager = (ViewPager) findViewById(R.id.sticker_contains);
        lightPointLayout = (LinearLayout) findViewById(R.id.sticker_light_point_linearlayout);

        noPurchaseLayout = (RelativeLayout) findViewById(R.id.chat_sticker_no_purchase_relativelayout);
        viewPagerLayout = (RelativeLayout) findViewById(R.id.chat_sticker_viewpage_relativelayout);
        noPurchaseLine = (RelativeLayout) findViewById(R.id.chat_sticker_no_purchase_line_1);
        downloadButton = (Button) findViewById(R.id.chat_sticker_no_purchase_download_btn);

        // The download layout is only adjusted if setmChatListViewActivity was called before
        // loadStickers.
        if (chatListActivity != null) {
            updateDownloadLayout();
        }
    }

    public final void createPageViews() {
        pageViews = new ArrayList<>();

        // set the first for padding
        View firstView = new View(context);
        firstView.setBackgroundColor(0);
        pageViews.add(firstView);

        adapters = new ArrayList<>();

        int columnNumber = 8;
        int verticalSpacing = 18;

        // The default is 8 columns with a vertical spacing of 18; when spareHeight is 1 it uses 5
        // columns with a spacing of 15.
        if (1 == ChatBackgroundLoader.spareHeight) {
            columnNumber = 5;
            verticalSpacing = 15;
        }

        for (int i = 0; i < stickerLists.size(); i++) {

            GridView gridView = new GridView(context);
            gridView.setNumColumns(columnNumber);
            gridView.setBackgroundColor(0);
            gridView.setHorizontalSpacing(1);
            gridView.setVerticalSpacing(verticalSpacing);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setCacheColorHint(0);
            gridView.setPadding(0, 15, 0, 15);
            gridView.setSelector(new ColorDrawable(0));
            gridView.setGravity(Gravity.CENTER);

            // Each page gets its own loader, and the field keeps only the one made for the last
            // page.
            stickerLoader = new StickerImageLoader(context, 0);

            final StickerGridAdapter stickerContainsAdapter = new StickerGridAdapter(
                    stickerLists.get(i), stickerLoader, context);

            gridView.setAdapter(stickerContainsAdapter);
            adapters.add(stickerContainsAdapter);

            // Every grid shares this listener, so onItemClick uses currentPage to find the right
            // adapter.
            gridView.setOnItemClickListener(this);

            pageViews.add(gridView);
        }

        // set the last for padding
        View lastView = new View(context);
        lastView.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(lastView);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // arg2 is the position within the visible grid; with currentPage 1 and position 4, the
        // sticker name comes from the second page's adapter at index 4.
        String pic = (String) adapters.get(currentPage).getItem(arg2);
        if (chatListActivity != null) {
            chatListActivity.sendStickerMessage(pic);
        }
    }

    /**
     * The pager is shown only when the premium purchase and a complete pack both hold; otherwise
     * the download prompt replaces it.
     */
    public void setIsShowDownloadView() {
        if (PremiumFeatures.isPremiumPurchased() && FileUtil.isPackComplete()) {
            noPurchaseLayout.setVisibility(View.GONE);
            viewPagerLayout.setVisibility(View.VISIBLE);
        } else {
            noPurchaseLayout.setVisibility(View.VISIBLE);
            viewPagerLayout.setVisibility(View.GONE);
        }
    }

    public void setmChatListViewActivity(ChatListViewActivity chatListViewActivity) {
        this.chatListActivity = chatListViewActivity;
    }
}
