/*
 * Shows a full-screen chooser listing the current user's active phone numbers plus one blank
 * entry, and animates the list open and shut. Callers first pass a fragment, the selected number
 * and a count map through setSwitchSource or setContactProvider. They then call showWithHeader,
 * which sizes the top spacer, shows the popup over the activity's decor view and runs loadList. A
 * tap outside the list runs collapse, which shrinks the list to zero height and then dismisses the
 * popup.
 */
package app.call.guide;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.session.UserSession;
import app.telvivex.db.TelviVexTableOperation;
import app.calls.ui.PhoneNumberAdapter;
import calls.main.CallMainFragment;
import app.chat.message.click.MessagesFragment;
import app.util.display.DisplayUtil;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.PhoneBean;

public class CallSwitchGuidePopup extends PopupWindow {
	public Context context;
	public int width;
	public final Window window;
	public RecyclerView recyclerView;
	public PhoneNumberAdapter adapter;
	public View topView;
	public View otherView;
	public HashMap<String, Integer> indexMap;
	public CallMainFragment switchSource;
	public String phoneNumber;
	public MessagesFragment contactProvider;
	public ArrayList<PhoneBean> phoneBeans;

	/**
	 * The context is cast to Activity to reach its window, so any other Context type throws
	 * ClassCastException. The content is measured unconstrained only to record its natural width;
	 * the popup itself is then sized to match its parent in both directions.
	 */
	public CallSwitchGuidePopup(Context context) {
		super(context);
		this.context = context;
		window = ((Activity) context).getWindow();
		View view = LayoutInflater.from(this.context).inflate(
				R.layout.fragment_call_switch_guide_main_view, null);
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		setContentView(view);
		setBackgroundDrawable(new ColorDrawable());
		setFocusable(true);
		setOutsideTouchable(true);
		setTouchable(true);
		width = view.getMeasuredWidth();
		initViews(view);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * The adapter is built only on the first call, so it keeps the number, listener and count map
	 * set at that moment. Later calls only refill the items and replay the expand animation.
	 */
	public void loadList() {
		if (adapter == null) {
			adapter = new PhoneNumberAdapter(context, phoneNumber);
			if (switchSource != null) {
				adapter.setSelectListener(switchSource);
				adapter.setUnreadCounts(indexMap);
			}
			if (contactProvider != null) {
				adapter.setSelectListener(contactProvider);
				adapter.setUnreadCounts(indexMap);
			}
			recyclerView.setAdapter(adapter);
		}

		loadPhoneBeans();

		adapter.setItems(phoneBeans);

		prepareExpand();
	}

	public void initViews(View view) {
		topView = view.findViewById(R.id.top_view);
		recyclerView = (RecyclerView) view.findViewById(R.id.recyc_view);
		otherView = view.findViewById(R.id.other_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(context,
				LinearLayoutManager.VERTICAL, false));
		otherView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collapse();
			}
		});
	}

	/**
	 * Appends one empty PhoneBean after the active numbers, so two active numbers yield three
	 * rows, and expandList sizes the list for all three.
	 */
	public final void loadPhoneBeans() {
		phoneBeans = TelviVexTableOperation
				.getActivePhoneNumbers(String.valueOf(
						UserSession.getInstance().getCurrentUserId()));
		PhoneBean phoneBean = new PhoneBean();
		phoneBeans.add(phoneBean);
	}

	/**
	 * Reaches the adapter's listener only if called before the first loadList, since the adapter
	 * is created once there.
	 */
	public void setSwitchSource(CallMainFragment fragment, String number,
			HashMap<String, Integer> indexMap) {
		this.switchSource = fragment;
		this.phoneNumber = number;
		this.indexMap = indexMap;
	}

	@Override
	public void dismiss() {
		super.dismiss();

	}

	public void setContactProvider(MessagesFragment fragment, String number,
			HashMap<String, Integer> unreadMap) {
		this.contactProvider = fragment;
		this.phoneNumber = number;
		this.indexMap = unreadMap;
	}

	/**
	 * onAnimationEnd fires on a later frame, so a listener added after start still dismisses the
	 * popup once the height reaches 0.
	 */
	public void collapse() {
		// Shrinks from the list's current height to 0 over 150 ms.
		ValueAnimator animator = ValueAnimator.ofInt(
				recyclerView.getHeight(), 0);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int val = (Integer) animation.getAnimatedValue();

				ViewGroup.LayoutParams layoutParams = recyclerView
						.getLayoutParams();
				layoutParams.height = val;
				recyclerView.setLayoutParams(layoutParams);

			}
		});
		animator.setDuration(150);
		animator.start();
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				dismiss();
			}
		});
	}

	/**
	 * The height is set to 0 without a layout request; posting expandList lets the pending layout
	 * apply that height before the growth starts.
	 */
	public void prepareExpand() {
		recyclerView.getLayoutParams().height = 0;
		recyclerView.post(new Runnable() {
			@Override
			public void run() {
				expandList();
			}
		});
	}

	/**
	 * The target height is 48dp per adapter item plus 12dp, each converted separately; three items
	 * give dpToPx(144) + dpToPx(12).
	 */
	public void expandList() {
		ValueAnimator animator = ValueAnimator.ofInt(
				0,
				DisplayUtil.dpToPx(adapter.getItemCount() * 48)
						+ DisplayUtil.dpToPx(12));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int val = (Integer) animation.getAnimatedValue();
				ViewGroup.LayoutParams layoutParams = recyclerView
						.getLayoutParams();
				layoutParams.height = val;
				recyclerView.setLayoutParams(layoutParams);
			}
		});
		animator.setDuration(150);
		animator.start();
	}

	/**
	 * The top spacer is 72dp with the header and 40dp without. A failed LinearLayout cast is only
	 * logged, so the popup still shows. Showing comes before loadList so the list is attached when
	 * prepareExpand posts its runnable.
	 */
	public void showWithHeader(boolean showHeader) {
		try {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) topView
					.getLayoutParams();
			lp.height = DisplayUtil.dpToPx(showHeader ? 72
					: 40);
			topView.setLayoutParams(lp);

		} catch (Exception e) {
			e.printStackTrace();
		}
		showAtLocation(window.getDecorView(), Gravity.CENTER, 0, 0);
		loadList();
	}
}
