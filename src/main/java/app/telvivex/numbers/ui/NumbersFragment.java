/*
 * Screen listing the user's active phone numbers, with a button that either gets a new number or
 * renews an expired one, and restore and feedback links when the list is empty. onActivityCreated
 * finds the views, binds clicks, builds the adapter and registers a broadcast receiver, in that
 * order. onResume refreshes the get-number area and reloads numbers from the table. loadNumbers
 * passes the list to updateListState, which makes the first number current, and that number's
 * expiry decides where the get button leads. A restore goes through a payment activity and
 * finishes through either onActivityResult request 11 or a restore broadcast.
 */
package app.telvivex.numbers.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.billing.android.CallPlanState;
import app.plan.number.CallplanManager;
import app.ui.dialog.ConnectStatusFragment;
import app.telvivex.numbers.adapter.NumbersListAdapter;
import app.util.ClickDebounce;
import app.util.PremiumDialogs;

import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.others.help.IssueTypeActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateSelectRegionActivity;
import ws.cysano.im.ui.subs.RenewPageActivity;

public class NumbersFragment extends ConnectStatusFragment implements View.OnClickListener {

    // Models
    public NumbersListAdapter adapter;
    /**
     * Last list read from the table; null until the first load.
     */
    public List<PhoneBean> phoneBeans;
    /**
     * Mirrors isExpired of currentPhone; when true the expiry banner shows and the get button
     * opens renewal instead of region selection.
     */
    public boolean showExpireDays = false;
    /**
     * First number of the last non-empty load; reset to null when the list is empty.
     */
    public PhoneBean currentPhone;

    // Views
    public RecyclerView recyclerView;
    public TextView maxNumbersTipView;
    public TextView getNumberButton;
    public TextView expiredView;
    public ImageView emptyImageView;
    public TextView emptyInfoView;
    public TextView getNumberView;
    public View contentView;
    public View getNumberLayout;
    public TextView numberView;
    public TextView restoreView;
    public TextView feedbackView;
    public LinearLayout restoreFeedbackLayout;

    /**
     * Package-detail broadcasts reload only while the expiry banner is visible. Restore results
     * dismiss the progress dialog and show a success or failure dialog.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS".equals(intent.getAction())) {
                if (expiredView != null && expiredView.getVisibility() == View.VISIBLE) {
                    updateNumberGetView();
                    loadNumbers();
                }
            } else if (intent.getAction().equals("ws.cysano.im.model.constant.RESTORE_SUBS_RESULT")) {
                // Only restore results carrying cookie 3, the value restorePhoneNumber passes, are
                // handled; any other cookie leaves the dialog as it is.
                if (3L != intent.getLongExtra("extra_cookie", 0L)) {
                    return;
                }
                dismissDialog();
                boolean isRestoreSuccess = intent.getBooleanExtra("result", false);
                if (isRestoreSuccess) {
                    PremiumDialogs.showRestoreSuccessDialog(context);
                } else {
                    PremiumDialogs.showRestoreFailDialog(context);
                }
            }
        }
    };

    public static NumbersFragment newInstance() {
        Bundle args = new Bundle();
        NumbersFragment fragment = new NumbersFragment();
        return fragment;
    }

    /**
     * The progress dialog shown here is dismissed either by onActivityResult request 11 or by the
     * restore broadcast.
     */
    public final void restorePhoneNumber() {
        showProgressDialog();
        Intent intent = new Intent(getActivity(), AndroidPayMainActivity.class);
        intent.putExtra("tag", 25);
        intent.putExtra("extra_cookie", 3);
        startActivityForResult(intent, 11);
    }

    /**
     * Day count comes from CallplanManager and picks the unit string: 1 gives the singular
     * chat_days, while 0 or 2 give chat_days_s.
     */
    public final void updateExpireText(PhoneBean phoneBean) {
        if (showExpireDays) {
            expiredView.setVisibility(View.VISIBLE);
            long days = CallplanManager.getInstance().getDaysSinceUpdate(phoneBean);
            if (1 == days) {
                expiredView.setText(getString(R.string.key_bl_expire_days, String.valueOf(days)) + getString(R.string.chat_days));
            } else {
                expiredView.setText(getString(R.string.key_bl_expire_days, String.valueOf(days)) + getString(R.string.chat_days_s));
            }
        } else {
            expiredView.setVisibility(View.GONE);
        }
    }

    /**
     * Users who are not the default user always see the get-number prompt. A default user sees it
     * only with zero phones; with 2 phones, for example, the prompt hides and numberView shows.
     */
    public final void updateNumberGetView() {
        UserSession session = UserSession.getInstance();
        if (!session.isDefaultUser()) {
            getNumberView.setVisibility(View.VISIBLE);
            getNumberLayout.setVisibility(View.VISIBLE);
            numberView.setVisibility(View.GONE);
        } else {
            int numberCount = session.countPhones();
            boolean getNumber = (numberCount == 0);
            if (getNumber) {
                getNumberView.setVisibility(View.VISIBLE);
                getNumberLayout.setVisibility(View.VISIBLE);
                numberView.setVisibility(View.GONE);
            } else {
                getNumberView.setVisibility(View.GONE);
                getNumberLayout.setVisibility(View.GONE);
                numberView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Does nothing until initAdapter has run. updateListState reads phoneBeans, so the field is
     * assigned before it is called, and the adapter then receives the same list.
     */
    public final void loadNumbers() {
        if (adapter == null) {
            return;
        }

        phoneBeans = TelviVexTableOperation.getActivePhoneNumbers(String.valueOf(UserSession.getInstance().getCurrentUserId()));
        updateListState();
        adapter.setItems(phoneBeans);
    }

    /**
     * Null and empty lists are both treated as empty. Then currentPhone and the expiry flag are
     * cleared, and restore and feedback show only when the user has no verified number and no call
     * plan is selected. With 1 or 2 numbers the get button stays clickable, while 3 or more
     * disables it and shows the max tip.
     */
    public final void updateListState() {
        if (phoneBeans == null || phoneBeans.isEmpty()) {
            currentPhone = null;
            showExpireDays = false;
            expiredView.setVisibility(View.GONE);
            contentView.setBackgroundColor(Color.parseColor("#ffffff"));
            emptyImageView.setVisibility(View.VISIBLE);
            emptyInfoView.setVisibility(View.VISIBLE);
            maxNumbersTipView.setVisibility(View.GONE);
            getNumberButton.setBackgroundResource(R.drawable.numbers_get_no_b_bg);
            getNumberButton.setClickable(true);
            if (!UserSession.getInstance().hasVerifiedNumber() && !CallPlanState.getInstance().isSelected()) {
                restoreFeedbackLayout.setVisibility(View.VISIBLE);
            } else {
                restoreFeedbackLayout.setVisibility(View.GONE);
            }
        } else {
            int count = phoneBeans.size();
            // Only the first number's expiry drives the banner and the button target.
            setCurrentPhone(phoneBeans.get(0));
            if (count >= 3) {
                maxNumbersTipView.setVisibility(View.VISIBLE);
                getNumberButton.setBackgroundResource(R.drawable.bl_numbers_get_btn_invalid);
                getNumberButton.setClickable(false);
            } else {
                maxNumbersTipView.setVisibility(View.GONE);
                getNumberButton.setBackgroundResource(R.drawable.numbers_get_no_b_bg);
                getNumberButton.setClickable(true);
            }
            contentView.setBackgroundColor(Color.parseColor("#EDF0F2"));
            emptyImageView.setVisibility(View.GONE);
            emptyInfoView.setVisibility(View.GONE);
            getNumberButton.setVisibility(View.VISIBLE);
            restoreFeedbackLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // findViews must run first, because bindClicks and initAdapter dereference the view fields
        // it fills.
        findViews();
        bindClicks();
        initAdapter();
        registerRestoreReceiver();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 11 is the restore launched by restorePhoneNumber. An OK result reads "success"
        // and dismisses the dialog. A result without data only dismisses. A non-OK result with
        // data leaves the dialog here, though the receiver's restore branch also dismisses it.
        switch (requestCode) {
            case 1:
                if (Activity.RESULT_OK == resultCode && null != data
                        && data.hasExtra("phoneNumber")) {
                    data.getStringExtra("phoneNumber");
                }
                break;
            case 11:
                if (resultCode == Activity.RESULT_OK && null != data) {
                    boolean isRestoreSuccess = data.getBooleanExtra("success", false);
                    dismissDialog();
                    if (isRestoreSuccess) {
                        PremiumDialogs.showRestoreSuccessDialog(getActivity());
                    } else {
                        PremiumDialogs.showRestoreFailDialog(getActivity());
                    }
                } else if (null == data) {
                    dismissDialog();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Both get-number views share one path; a fast repeat click is dropped.
        switch (v.getId()) {
            case R.id.get_phone_number_tv:
            case R.id.number_get_view:
                if (ClickDebounce.isFastDoubleClick()) {
                    return;
                }
                // Renewal is offered only for an expired current number, passing its planCode and
                // phoneNumber.
                if (showExpireDays && currentPhone != null) {
                    Intent intent = new Intent(getActivity(), RenewPageActivity.class);
                    intent.putExtra("renewProductId", currentPhone.planCode);
                    intent.putExtra("renewPhoneNumber", currentPhone.phoneNumber);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), PrivateSelectRegionActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.phone_restore_tv:
                restorePhoneNumber();
                break;

            case R.id.phone_feedback_tv:
                openFeedback();
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_numbers_main_view, container,
                false);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * and that exception is swallowed here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    /**
     * Refreshes on every resume, so numbers changed in activities launched from here show on
     * return.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateNumberGetView();
        loadNumbers();
    }

    /**
     * A null argument is ignored, keeping the previous currentPhone and flag. showExpireDays is
     * set before updateExpireText because that method reads it.
     */
    public final void setCurrentPhone(PhoneBean phoneBean) {
        if (phoneBean != null) {
            showExpireDays = phoneBean.isExpired();
            updateExpireText(phoneBean);
            currentPhone = phoneBean;
        }
    }

    public final void openFeedback() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), IssueTypeActivity.class);
        intent.putExtra("issue_only_get_issueId", false);
        startActivity(intent);
    }

    /**
     * The fragment itself is handed on, so each NumbersItemView is created with a reference to
     * this screen.
     */
    public final void initAdapter() {
        adapter = new NumbersListAdapter(getActivity(), this);
        recyclerView.setAdapter(adapter);
    }

    public final void bindClicks() {
        getNumberButton.setOnClickListener(this);
        getNumberView.setOnClickListener(this);
        restoreView.setOnClickListener(this);
        feedbackView.setOnClickListener(this);
    }

    /**
     * Both actions share one filter, so a single receiver handles package updates and restore
     * results. The receiver is registered on the activity, which is why onDestroy unregisters it
     * there.
     */
    public final void registerRestoreReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        filter.addAction("ws.cysano.im.model.constant.RESTORE_SUBS_RESULT");
        getActivity().registerReceiver(receiver, filter);
    }

    /**
     * Needs getView() to be non-null, so it runs after onCreateView. The vertical layout manager
     * is set here, before initAdapter attaches the adapter.
     */
    public final void findViews() {
        recyclerView = getView().findViewById(R.id.recyc_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        maxNumbersTipView = (TextView) getView().findViewById(R.id.max_3_nums_tip_tv);
        getNumberButton = (TextView) getView().findViewById(R.id.get_phone_number_tv);
        expiredView = (TextView) getView().findViewById(R.id.numbers_expired_tv);
        emptyImageView = (ImageView) getView().findViewById(R.id.empty_imageview);
        emptyInfoView = (TextView) getView().findViewById(R.id.empty_info_tv);
        getNumberView = (TextView) getView().findViewById(R.id.number_get_view);
        numberView = (TextView) getView().findViewById(R.id.number_view);
        contentView = getView().findViewById(R.id.ff_content_view);
        getNumberLayout = getView().findViewById(R.id.ll_number_get_view);
        restoreView = (TextView) getView().findViewById(R.id.phone_restore_tv);
        feedbackView = (TextView) getView().findViewById(R.id.phone_feedback_tv);
        restoreFeedbackLayout = (LinearLayout) getView().findViewById(R.id.restore_feedback_ll);
    }
}
