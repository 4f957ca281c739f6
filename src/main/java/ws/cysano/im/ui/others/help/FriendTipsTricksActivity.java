/*
 * Builds a two-level tips list and hands it to TipsAdapter, with TipListClickListener handling
 * item taps. buildTips fills two lists. tipItems holds only the depth-0 entries that are visible
 * at first, while allTipItems also holds each depth-1 detail right after its parent. The shared
 * itemIndex counter numbers every item in the order it is created.
 */
package ws.cysano.im.ui.others.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.help.tips.TipItem;
import app.help.tips.TipListClickListener;
import app.tips.adapter.TipsAdapter;
import app.util.ClickDebounce;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class FriendTipsTricksActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds only the top-level entries; no detail item is ever added here.
     */
    public ArrayList<TipItem> tipItems;
    /**
     * Holds all nine items in creation order, with each detail following its parent.
     */
    public ArrayList<TipItem> allTipItems;
    /**
     * Not reset in buildTips, so the indices 0 to 8 are only produced when buildTips runs once on
     * a fresh instance.
     */
    public int itemIndex = 0;
    public ListView tipsListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_friend_tips_tricks);
        setCommonTitle(getString(R.string.help_tips_tricks));

        // initViews must come before initAdapter, which sets the adapter on tipsListView.
        initViews();
        buildTips();
        initAdapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public final void initViews() {
        tipsListView = (ListView) this.findViewById(R.id.tips_tricks_listview);
    }

    public final void buildTips() {
        tipItems = new ArrayList<TipItem>();
        allTipItems = new ArrayList<TipItem>();

        // A top-level tip created with depth 0, parent value -1, the seventh argument true and 14
        // as its last argument; it has no child.
        TipItem tip = new TipItem(
                getString(R.string.tips_tricks_self_destruct_message), 0, itemIndex, -1, false,
                false, true, 14);
        itemIndex++;
        tipItems.add(tip);
        allTipItems.add(tip);

        // A parent entry, created with the fifth argument true and 0 as its last argument; its
        // detail follows it in allTipItems only.
        TipItem parentOfRemoteErase = new TipItem(
                getString(R.string.tips_tricks_remote_erase_message), 0, itemIndex, -1, true,
                false, false, 0);
        itemIndex++;
        tipItems.add(parentOfRemoteErase);
        allTipItems.add(parentOfRemoteErase);

        // A detail row created with depth 1 and the parent's getDepth() as its fourth argument; it
        // takes index 2 because the counter has moved past both earlier items.
        tip = new TipItem(getString(R.string.tips_tricks_remote_erase_message_detail), 1,
                itemIndex, parentOfRemoteErase.getDepth(), false, false, false, 15);
        itemIndex++;
        allTipItems.add(tip);

        /* Save message photo/video */
        TipItem parentOfSavePhotoVideo = new TipItem(getString(R.string.issue_message_photo_video),
                0, itemIndex, -1, true, false, false, 0);
        itemIndex++;
        tipItems.add(parentOfSavePhotoVideo);
        allTipItems.add(parentOfSavePhotoVideo);

        tip = new TipItem(getString(R.string.feedback_help_save_message_photo_video), 1, itemIndex,
                parentOfSavePhotoVideo.getDepth(), false, false, false, 24);
        itemIndex++;
        allTipItems.add(tip);

        /* Export conversation */
        TipItem parentOfExport = new TipItem(getString(R.string.issue_export_conversation), 0,
                itemIndex, -1, true, false, false, 0);
        itemIndex++;
        tipItems.add(parentOfExport);
        allTipItems.add(parentOfExport);

        tip = new TipItem(getString(R.string.feedback_help_export_conversation_history), 1,
                itemIndex, parentOfExport.getDepth(), false, false, false, 0);
        itemIndex++;
        allTipItems.add(tip);

        // Like the first tip, a childless top-level entry with the seventh argument true; it is
        // given index 7 and 23 as its last argument.
        tip = new TipItem(getString(R.string.tips_tricks_more_tips), 0, itemIndex, -1, false,
                false, true, 23);
        itemIndex++;
        tipItems.add(tip);
        allTipItems.add(tip);

        // The last item, taking index 8, which leaves tipItems with six entries and allTipItems
        // with nine.
        tip = new TipItem(getString(R.string.tips_tricks_faq), 0, itemIndex, -1, false, false,
                true, 19);
        itemIndex++;
        tipItems.add(tip);
        allTipItems.add(tip);
    }

    public final void initAdapter() {
        // The adapter gets both lists, and the click listener is built around that same adapter.
        TipsAdapter adapter = new TipsAdapter(tipItems, allTipItems, this);
        TipListClickListener listener = new TipListClickListener(adapter);
        tipsListView.setAdapter(adapter);
        tipsListView.setDivider(getResources().getDrawable(R.drawable.more_line));
        tipsListView.setOnItemClickListener(listener);
    }

    @Override
    public void onClick(View v) {
        // If fast click --> do nothing.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }

        Intent intent = new Intent();
        int viewId = v.getId();
        switch (viewId) {
        case R.id.common_title_back_rl:
            this.finish();
            break;

        case R.id.btn_goon_feedback:
            intent.setClass(this, IssueTypeActivity.class);
            // Passes false for issue_only_get_issueId and waits for a result under request code
            // 101, the same code FeedBackHelpActivity uses for FeedbackActivity.
            intent.putExtra("issue_only_get_issueId", false);
            startActivityForResult(intent, 101);
            break;

        default:
            break;
        }
    }
}
