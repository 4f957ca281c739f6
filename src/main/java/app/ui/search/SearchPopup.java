/*
 * A full-window popup that searches the user's imported contacts together with phone contacts that
 * have numbers. Opening it through showPopup, showPopupWithOption or showAsDropDown loads contacts
 * on a worker thread into friends if that list is empty, shows the idle view and focuses the input
 * after a short delay. Each non-blank edit filters friends by number or by name and switches
 * between the results, empty and idle views. If nothing has loaded yet, a loading view stays up
 * until the load ends, then the filter runs on the main thread.
 */
package app.ui.search;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.session.UserSession;
import app.contacts.Contact;
import app.contacts.ContactList;
import app.contacts.ContactQuery;
import app.contacts.adapter.ContactSearchAdapter;
import j.a.a.k.i.callback.ImportListener;
import j.a.a.k.i.callback.PhoneSelectListener;
import app.util.ThreadUtil;
import app.util.display.DisplayUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ws.cysano.burnerline.R;

public class SearchPopup extends PopupWindow {
	public Context context;
	public List<Contact> filteredFriends;
	public List<Contact> phoneNumbers;
	public List<Contact> friends;
	public ContactSearchAdapter adapter;
	public EditText searchInput;
	public RecyclerView recyclerView;
	public PhoneSelectListener listener;
	public View otherView;
	public View emptyView;
	public View cancelView;
	public final Window window;
	public int width;
	public View loadView;
	/**
	 * Passed to the adapter as its highlight flag; only showPopupWithOption sets it.
	 */
	public boolean showAll;
	/**
	 * True when the last query was all digits; it selects number matching and is also passed to
	 * the adapter's avatar setting.
	 */
	public boolean numericQuery;
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			default:
				break;
			}
		}
	};

	public SearchPopup(Context context) {
		super(context);
		this.context = context;
		window=((Activity)context).getWindow();
		View view = LayoutInflater.from(this.context).inflate(R.layout.fragment_search_main_view, null);
		// Measured with unspecified size so its width can be read before the popup is shown.
		view.measure(0, 0);
		setContentView(view);
		setBackgroundDrawable(new ColorDrawable());
		setFocusable(true);
		setOutsideTouchable(true);
		setTouchable(true);
		this.width = view.getMeasuredWidth();
		initViews(view);
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		 // MATCH_PARENT, so the popup covers the whole window whatever width was measured
		 // above.
		 this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		 this.setWidth(-1);

	}

	public void loadFriends() {
		if (phoneNumbers==null) {
			phoneNumbers=new ArrayList<Contact>();
		}
		if (friends == null) {
			friends = Collections.synchronizedList(new ArrayList<Contact>());
		}
		// A load starts only for an empty list and runs without a listener, so nothing is filtered
		// again when it finishes.
		if (friends != null && friends.size() == 0) {
			loadContacts(null);
		}

		showOtherView();
		// Binds the adapter to a null list, creating the adapter on first use.
		updateAdapter(null);
		requestInputFocus();
	}



	public void initViews(View view) {
		this.recyclerView=((RecyclerView) view.findViewById(R.id.recyc_view));
		otherView=view.findViewById(R.id.other_view);
		searchInput = (EditText) view.findViewById(R.id.content_view);
		this.emptyView=view.findViewById(R.id.ll_empty);
		this.cancelView=view.findViewById(R.id.cancle_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(this.context, OrientationHelper.VERTICAL, false));
		recyclerView.setVisibility(View.INVISIBLE);
		this.loadView=view.findViewById(R.id.load_view);
		bindListeners();
	}

	@Override
	public void dismiss() {
		// Hides the keyboard before the window closes, on every dismiss path including the cancel
		// button.
		DisplayUtil. hideKeyboard(context);
		super.dismiss();
	}

	/**
	 * Runs on a worker thread, which is why friends is a synchronized list: it is filled here and
	 * read on the main thread. Phone contacts are queried only while phoneNumbers is empty. Any
	 * exception is printed and swallowed, and the listener is still called.
	 */
	public void loadContacts(final ImportListener listener) {
		ThreadUtil.execute(new Runnable() {

			@Override
			public void run() {
				try {
					ContactList importedContacts = UserSession.getInstance().getContacts();
					if (phoneNumbers!=null&&phoneNumbers.size()==0) {
						phoneNumbers= ContactQuery.listContactsWithPhones(context, true);
					}
					synchronized (friends) {
						if (friends.size() == 0) {
							// Imported contacts come first, then phone contacts; the size check
							// under the lock stops two overlapping loads from adding the same
							// entries twice.
							friends.addAll(importedContacts);
							friends.addAll(phoneNumbers);
						}
					}
					if (listener != null) {
						listener.onImportDone();
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (listener != null) {
						listener.onImportDone();
					}
				}
			}
		});
		}

	public static boolean isAllDigits(String string) {
		int size = string.length();
		// Scans from the end; an empty string returns true, and Character.isDigit also accepts
		// digits outside ASCII.
		while (--size >= 0) {
			if (!Character.isDigit(string.charAt(size))) {
				return false;
			}
		}
		return true;
	}

	public void filterFriends(String text) {
		if (this.filteredFriends==null) {
			this.filteredFriends=Collections.synchronizedList(new ArrayList<Contact>());
		}else{
			this.filteredFriends.clear();
		}

		// The untrimmed text is tested, so "12 " with a trailing space is matched by name, not by
		// number.
		this.numericQuery=isAllDigits(text);
		if (friends.size()>0) {
			for (int i=0;i<friends.size();i++) {
				if (this.numericQuery) {
					if (!TextUtils.isEmpty(friends.get(i).getPrimaryNumber())) {
						// A numeric query matches anywhere in the primary number; for example,
						// "55" matches "0155512".
						if (-1!=friends.get(i).getPrimaryNumber().indexOf(text)) {
							filteredFriends.add(friends.get(i));
						}
					}
				}else{
					// A failure while reading one contact's name skips only that contact.
					try {
						if (!TextUtils.isEmpty(friends.get(i).getDisplayName())) {
							if (-1!=friends.get(i).getDisplayName().toLowerCase().indexOf(text.toLowerCase())) {
								filteredFriends.add(friends.get(i));
							}
						}
					} catch (Exception e) {
					}

				}
			}
		}
		// When nothing matches, the adapter keeps its earlier items and only the empty view is
		// shown.
		if (filteredFriends.size()>0) {
			updateAdapter(filteredFriends);
			showResults();

		}else{
			showEmpty();
		}
	}

	public void updateAdapter(List<Contact> filteredFriends) {
		if (adapter==null) {
			this.adapter=new ContactSearchAdapter(context);
			this.recyclerView.setAdapter(adapter);
		}
		this.adapter.setListener(this.listener);
		this.adapter.setShowAvatars(this.numericQuery);
		this.adapter.setHighlighted(showAll);
		this.adapter.setKeyword(this.searchInput.getText().toString());
		this.adapter.setItems(filteredFriends);
	}

	public void showResults() {
		this.recyclerView.setVisibility(View.VISIBLE);
		this.emptyView.setVisibility(View.INVISIBLE);
		this.otherView.setVisibility(View.INVISIBLE);
	}

	public void setListener(PhoneSelectListener listener) {
		this.listener=listener;
	}

	public void showEmpty() {
		this.recyclerView.setVisibility(View.INVISIBLE);
		this.emptyView.setVisibility(View.VISIBLE);
		this.otherView.setVisibility(View.INVISIBLE);
	}

	public void bindListeners() {
		this.cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires the watcher first, which switches to the idle view
				// before the popup closes.
				searchInput.setText("");
				dismiss();
			}
		});

		this.searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Blank or whitespace-only text shows the idle view instead of filtering.
				if (s.toString().trim().length()>0) {
					if (friends.size()>0) {
						filterFriends(searchInput.getText().toString());
					}else{
						ensureLoaded();
					}
				}else{
					showOtherView();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	public void showOtherView() {
		this.recyclerView.setVisibility(View.INVISIBLE);
		this.emptyView.setVisibility(View.INVISIBLE);
		this.otherView.setVisibility(View.VISIBLE);
	}

	public void ensureLoaded() {
		// Acts only while loadView is GONE, so keystrokes during a load start no second load.
		if (loadView.getVisibility()==View.GONE) {

			loadView.setVisibility(View.VISIBLE);
			loadContacts(new ImportListener() {
				@Override
				public void onImportDone() {
					// The listener is called on the worker thread, so the view changes and the
					// filter are moved to the main thread.
					ThreadUtil.runOnMainThread(new Runnable() {

						@Override
						public void run() {
							loadView.setVisibility(View.GONE);
							filterFriends(searchInput.getText().toString());
						}
					});

				}
			});
		}
	}

	public void showPopup() {
		showAtLocation(this.window.getDecorView(), Gravity.CENTER, 0, 0);
		loadFriends();
	}

	public void showPopupWithOption(boolean highlight) {
		this.showAll=highlight;
		showAtLocation(this.window.getDecorView(), Gravity.CENTER, 0, 0);
		loadFriends();
	}

	public void requestInputFocus() {

		// Waits 100 ms, then queues focus on the input and toggles the keyboard.
		handler.postDelayed( new Runnable()
		{
			@Override
			public void run()
			{
				if(searchInput!= null)
				{
					searchInput.post(new Runnable()
					{

						@Override
						public void run()
						{
							if(searchInput!= null)
								searchInput.requestFocus();
						}

					});
					DisplayUtil.toggleKeyboard(context, searchInput);
				}
			}

		}, 100);
	}

	@Override
	public void showAsDropDown(View anchor) {
		// Ignores the anchor and centers the popup on the window, as showPopup does.
		showAtLocation(this.window.getDecorView(), Gravity.CENTER, 0, 0);
		loadFriends();
	}

}
