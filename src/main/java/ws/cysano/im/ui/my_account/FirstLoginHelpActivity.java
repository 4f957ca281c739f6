/*
 * Builds a help screen of question-and-answer tips about restoring an account at login and shows
 * them in a ListView. onCreate binds the list view, builds the items, then hands both lists to a
 * TipsAdapter whose TipListClickListener handles row taps. Each question goes into questionItems
 * and allItems, and its answer follows it only in allItems. Many texts switch between two string
 * sets based on whether a super password exists and whether the screen was opened with the
 * ReActive flag. onClick handles the back button and a feedback button.
 */
package ws.cysano.im.ui.my_account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.help.tips.TipItem;
import app.help.tips.TipListClickListener;
import app.superpassword.SuperPasswordHelper;
import app.tips.adapter.TipsAdapter;
import app.util.AppInstallUtil;
import app.util.ClickDebounce;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.others.help.IssueTypeActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class FirstLoginHelpActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds only the question rows, in display order.
     */
    public ArrayList<TipItem> questionItems;
    /**
     * Holds questions and answers interleaved, with each answer directly after its question.
     */
    public ArrayList<TipItem> allItems;
    public ListView tipsListView;
    /**
     * Running index given to each new item and incremented after every add, so the item at index i
     * of allItems gets position i. It is never reset, so a second call to initItems would continue
     * numbering from the last value.
     */
    public int position = 0;
    /**
     * Set in initItems from the starting intent; false when the extra is absent.
     */
    public boolean reActive;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_first_login_help);
        setCommonTitle(getString(R.string.help_setting));
        // Order matters: setupList reads tipsListView set here and the lists filled by initItems,
        // so running it earlier would pass nulls to the adapter.
        findViews();
        initItems();
        setupList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public final void initItems() {
        reActive = getIntent().getBooleanExtra("ReActive", false);
        questionItems = new ArrayList<TipItem>();
        allItems = new ArrayList<TipItem>();
        // 1
        TipItem ti = new TipItem(getString(R.string.Key_6299_login_restore_q_1), 0, position, -1, true, false, false, 0);
        position++;

        // qti keeps the current question so its answer row can copy the question's getDepth().
        TipItem qti = ti;
        questionItems.add(ti);
        allItems.add(ti);
        String answer;
        // The rewrite strings are used when a super password exists or reActive is false. Only
        // when reActive is true and no super password exists are the plain strings shown. For
        // example, a missing ReActive extra always selects the rewrite texts.
        if (SuperPasswordHelper.hasSuperPassword() || !reActive) {
            answer = getString(R.string.rewrite_Key_6300_login_restore_a_1);
        } else {
            answer = getString(R.string.Key_6300_login_restore_a_1);
        }

        // Answer rows pass 1 where questions pass 0, and take the question's depth instead of -1.
        ti = new TipItem(answer, 1, position,
                qti.getDepth(), false, false, false, 0);
        position++;
        allItems.add(ti);
        // 2
        ti = new TipItem(getString(R.string.Key_6301_login_restore_q_2),
                0, position, -1, true, false, false, 0);
        qti = ti;
        questionItems.add(ti);
        position++;
        allItems.add(ti);
        if (SuperPasswordHelper.hasSuperPassword() || !reActive) {
            answer = getString(R.string.rewrite_Key_6302_login_restore_a_2);
        } else {
            answer = getString(R.string.Key_6302_login_restore_a_2);
        }
        // The last argument differs by row: 0 on every question and the first answer, 3 on most
        // answers, 300 and 301 on the two answers that carry extra click text.
        ti = new TipItem(answer, 1, position,
                qti.getDepth(), false, false, false, 3);
        position++;
        allItems.add(ti);
        // 3
        ti = new TipItem(getString(R.string.Key_6303_login_restore_q_3),
                0, position, -1, true, false, false, 0);
        qti = ti;
        questionItems.add(ti);
        position++;
        allItems.add(ti);

        // Questions 3 to 5 and their answers have no rewrite variant and always use the plain
        // strings.
        ti = new TipItem(getString(R.string.Key_6304_login_restore_a_3),
                1, position,
                qti.getDepth(), false, false, false, 3);
        position++;
        allItems.add(ti);
        // 4
        ti = new TipItem(getString(R.string.Key_6305_login_restore_q_4),
                0, position, -1, true, false, false, 0);
        qti = ti;
        questionItems.add(ti);
        position++;
        allItems.add(ti);

        ti = new TipItem(getString(R.string.Key_6306_login_restore_a_4),
                1, position,
                qti.getDepth(), false, false, false, 3);
        position++;
        allItems.add(ti);
        // 5
        ti = new TipItem(getString(R.string.Key_6307_login_restore_q_5),
                0, position, -1, true, false, false, 0);
        qti = ti;
        questionItems.add(ti);
        position++;
        allItems.add(ti);

        ti = new TipItem(getString(R.string.Key_6308_login_restore_a_5),
                1, position,
                qti.getDepth(), false, false, false, 3);
        position++;
        allItems.add(ti);
        // 6
        if (SuperPasswordHelper.hasSuperPassword() || !reActive) {
            answer = getString(R.string.rewrite_Key_6309_login_restore_q_6);
        } else {
            answer = getString(R.string.Key_6309_login_restore_q_6);
        }

        ti = new TipItem(answer, 0, position,
                -1, true, false, false, 0);
        qti = ti;
        questionItems.add(ti);
        position++;
        allItems.add(ti);

        // Answer 6 joins the body and its click text with a newline, picking both from the same
        // string set.
        if (SuperPasswordHelper.hasSuperPassword() || !reActive) {
            answer = getString(R.string.rewrite_Key_6310_login_restore_a_6)
                    + "\n" + getString(R.string.rewrite_Key_6311_login_restore_a_6_click);
        } else {
            answer = getString(R.string.Key_6310_login_restore_a_6)
                    + "\n" + getString(R.string.Key_6311_login_restore_a_6_click);
        }

        ti = new TipItem(answer, 1, position,
                qti.getDepth(), false, false, false, 300);
        position++;
        allItems.add(ti);
        // 7
        if (SuperPasswordHelper.hasSuperPassword() || !reActive) {
            answer = getString(R.string.rewrite_Key_6312_login_restore_q_7);
        } else {
            answer = getString(R.string.Key_6312_login_restore_q_7);
        }

        ti = new TipItem(answer, 0, position, -1, true, false, false, 0);
        qti = ti;
        questionItems.add(ti);
        position++;
        allItems.add(ti);
        if (SuperPasswordHelper.hasSuperPassword() || !reActive) {
            answer = getString(R.string.rewrite_Key_6313_login_restore_a_7);
        } else {
            answer = getString(R.string.Key_6313_login_restore_a_7);
        }

        ti = new TipItem(answer, 1, position, qti.getDepth(), false, false, false, 3);
        position++;
        allItems.add(ti);
        // 8
        ti = new TipItem(getString(R.string.Key_6314_login_restore_q_8),
                0, position, -1, true, false, false, 0);
        qti = ti;
        questionItems.add(ti);
        position++;
        allItems.add(ti);

        if (SuperPasswordHelper.hasSuperPassword() || !reActive) {
            answer = getString(R.string.rewrite_Key_6315_login_restore_a_8);
        } else {
            answer = getString(R.string.Key_6315_login_restore_a_8);
        }

        ti = new TipItem(answer, 1, position,
                qti.getDepth(), false, false, false, 3);
        position++;
        allItems.add(ti);
        // The phone link pair is added only when neither package check matches. Without it the
        // lists hold 8 questions and 16 items (positions 0 to 15); with it, 9 questions and 18
        // items (positions 0 to 17).
        if (!AppInstallUtil.isSentryPackage(this) && !AppInstallUtil.isSafeTexPackage(this)) {
            // phone link
            if (SuperPasswordHelper.hasSuperPassword() || !reActive) {
                answer = getString(R.string.rewrite_Key_6565_qa_phone_link_q);
            } else {
                answer = getString(R.string.Key_6565_qa_phone_link_q);
            }

            ti = new TipItem(answer, 0,
                    position, -1, true, false, false, 0);
            qti = ti;
            questionItems.add(ti);
            position++;
            allItems.add(ti);

            // This answer has no rewrite variant; its three plain strings are always joined with
            // newlines, whatever reActive is.
            answer = getString(R.string.Key_6566_qa_phone_link_a1)
                    + "\n"
                    + getString(R.string.Key_6567_qa_phone_link_a2)
                    + "\n"
                    + getString(R.string.Key_6568_qa_phone_link_a3);
            ti = new TipItem(answer, 1, position,
                    qti.getDepth(), false, false, false, 301);
            position++;
            allItems.add(ti);
        }
    }

    public final void setupList() {
        // The adapter also receives reActive and the class name as a string, along with both
        // lists.
        TipsAdapter ta = new TipsAdapter(questionItems, allItems, this, reActive, "FirstLoginHelpActivity");
        TipListClickListener listener = new TipListClickListener(ta);
        // The listener gets both the adapter and the list view before being attached.
        listener.setListView(tipsListView);
        tipsListView.setAdapter(ta);
        tipsListView.setDivider(this.getResources().getDrawable(R.drawable.more_line));
        tipsListView.setOnItemClickListener(listener);
    }

    public final void findViews() {
        tipsListView = (ListView) findViewById(R.id.tips_tricks_listview);
    }

    @Override
    public void onClick(View v) {
        // Taps that ClickDebounce reports as a fast double click are dropped before any intent is
        // built.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }

        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;

            case R.id.btn_goon_feedback:
                intent.setClass(this, IssueTypeActivity.class);
                // Passes false for issue_only_get_issueId and starts the issue type screen with
                // request code 101.
                intent.putExtra("issue_only_get_issueId", false);
                startActivityForResult(intent, 101);
                break;
        }
    }
}
