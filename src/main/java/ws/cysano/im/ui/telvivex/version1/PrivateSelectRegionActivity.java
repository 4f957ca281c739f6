/*
 * Lets the user pick a region for a new phone number. A list of area-code items from the country
 * code database is shown, and typing letters filters it by area name. A numeric code of at least
 * three digits starts a server search instead. Search and number-check requests go out through the
 * Jucore instance with tag 26, and their replies come back as broadcasts to resultReceiver, which
 * fills the adapter with the returned numbers or shows errors. onCreate must bind views before
 * initServices and setupListeners, because both read the bound view fields.
 */
package ws.cysano.im.ui.telvivex.version1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.DtAnalytics;
import app.analytics.PurchaseTracker;
import app.telvivex.db.CountryCodeDatabase;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.UsAreaCodeDb;
import app.session.UserSession;
import app.billing.android.CallPlanState;
import j.a.a.g.session.BlPasswordManager;
import app.ui.dialog.MessageDialog;
import app.phone.select.adapter.SelectRegionAdapter;
import app.util.ClickDebounce;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.PrivateConfirmPhoneNumberActivity;

/**
 * Acts as its own click, item-click and editor-action listener; the two scroll callbacks have
 * empty bodies.
 */
public class PrivateSelectRegionActivity extends BasePrivateActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener,
		AbsListView.OnScrollListener {

	/**
	 * Set in onCreate from the password flow state; when it is false, the title back button is
	 * hidden.
	 */
	public boolean showBack;

	/**
	 * The number picked from server results. checkItemStatus sets it, and openConfirmActivity does
	 * nothing while it is null.
	 */
	public CodeBean selectedCode;

	public TextView tipTextView;
	public LinearLayout emptyLayout;
	public ListView listView;
	public EditText codeEdit;
	public ImageView deleteButton;
	public Button searchButton;

	public SelectRegionAdapter adapter;
	/**
	 * Created while the activity is built, so runnables posted through it run on the main thread;
	 * the worker thread in resultReceiver uses it to update the adapter.
	 */
	public Handler handler = new Handler();
	/**
	 * Makes the first-touch analytics events on the code field fire once per activity instance.
	 */
	public boolean initViewLogged = false;

	/**
	 * Three-digit prefix of the last numeric search, parsed in onEditorAction.
	 */
	public int areaCode;
	/**
	 * False when the last search prefix was a known Canada area code, true otherwise.
	 */
	public boolean isSpecialArea = true;
	public boolean searching; // mark if is searching by area code
	/**
	 * Copied from the search reply's freechance extra and then stored into each returned bean's
	 * ownerId.
	 */
	public int freeChance = 0;

	/**
	 * One header item, then mainAreaItems, then extraAreaItems; buildAllItems replaces this list
	 * each time it runs.
	 */
	public ArrayList<SelectRegionAdapter.RegionItem> allItems;
	public ArrayList<SelectRegionAdapter.RegionItem> mainAreaItems;
	public ArrayList<SelectRegionAdapter.RegionItem> extraAreaItems;

	/**
	 * Registered in setupListeners for the two private-number actions and unregistered in
	 * onDestroy.
	 */
	public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Replies that arrive while isDialogAllowed is false are dropped before hideDialog
			// runs.
			if (!isDialogAllowed())
				return;
			// Only results tagged 26 are handled. Both RequestTelviVex and CheckNumberStatus
			// below pass 26 as their second argument, so the two values must change together.
			if (26 != intent.getIntExtra("command_tag", 0))
				return;

			String action = intent.getAction();

			// Search reply: on success the list is replaced by the returned numbers; on failure
			// the list is emptied and the no-result tip is shown.
			if ("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER".equals(action)) {
				searching = false;

				if (intent.getBooleanExtra("result", false)) {
					DtAnalytics.trackEventNoLabel("guide_process",
							"adpromote_searchArea_SeachPhoneNumberSuccess");
					// The numbers are read from the session's pendingCodes list, not from the
					// intent, and that same list is changed in place below.
					final List codeBeans = UserSession.getInstance().pendingCodes;
					if (codeBeans != null && !codeBeans.isEmpty()) {
						// The table lookup runs on a new thread; the adapter update is then posted
						// back through handler.
						new Thread(new Runnable() {
							public void run() {
								int free = intent.getIntExtra("freechance", 0);
								freeChance = free;

								List<String> phoneNumbers = TelviVexTableOperation
										.getAllPhoneNumbers();
								// Walks backwards so that removing index i does not shift items
								// not yet visited. Example: with three beans where index 1 is
								// already stored, i=2 keeps its bean, i=1 removes one, and i=0
								// still points at the first bean.
								for (int i = codeBeans.size() - 1; i >= 0; i--) {
									CodeBean codeBean = (CodeBean) codeBeans.get(i);
									if (phoneNumbers.contains(codeBean.phoneNumber)) {
										codeBeans.remove(i);
									}
								}
								handler.post(new Runnable() {
									public void run() {
										ArrayList<SelectRegionAdapter.RegionItem> items = new ArrayList<SelectRegionAdapter.RegionItem>();

										// Each remaining bean gets ownerId set to the free chance
										// count and a capitalized city name, and is then wrapped
										// as a RegionItem.
										for (CodeBean bean : (List<CodeBean>) codeBeans) {
											bean.ownerId = freeChance;
											bean.cityName = TelviVexUtil
													.capitalizeWords(bean.cityName);
											SelectRegionAdapter.RegionItem item = new SelectRegionAdapter.RegionItem();
											item.code = bean;
											items.add(item);
										}

										// Both server-reply paths pass true here, while
										// searchWatcher passes false for local filter results.
										adapter.setItems(items, true);
										searchButton.setVisibility(View.GONE);
									}
								});
							}
						}).start();
					}
				} else {
					DtAnalytics.trackEventNoLabel("guide_process",
							"adpromote_searchArea_SeachPhoneNumberFail");
					searchButton.setVisibility(View.GONE);
					// Empties the list; the tip then repeats the typed code in the no-result
					// message.
					adapter.setItems(
							new ArrayList<SelectRegionAdapter.RegionItem>(),
							true);
					if (adapter.isEmpty()) {
						tipTextView.setVisibility(View.VISIBLE);
						if (null != codeEdit) {
							String areaCode = codeEdit.getText().toString()
									.trim();
							tipTextView.setText(getString(
									R.string.phone_search_no_result, areaCode));
						}
					}

					// The default is -1 when no errCode extra is present, so such a reply is shown
					// as a timeout. An errCode of 0 shows no toast, and any other value shows the
					// unavailable message.
					int errCode = intent.getIntExtra("errCode", -1);
					if (errCode == -1 || errCode == -2) {
						Toast.makeText(context, R.string.timeout_content,
								Toast.LENGTH_LONG).show();
					} else if (errCode != 0) {
						Toast.makeText(context,
								R.string.private_toast_phone_number_unavailable,
								Toast.LENGTH_LONG).show();
					}
				}
				// Closes the progress dialog on both outcomes; on success the list is filled later
				// by the posted runnable.
				hideDialog();
			} else if ("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER"
					.equals(action)) {
				// Check reply for selectedCode: success continues through confirmUsNumber, and
				// failure uses the same error-code mapping as the search reply.
				hideDialog();
				if (intent.getBooleanExtra("result", false)) {
					confirmUsNumber();
				} else {
					int errCode = intent.getIntExtra("errCode", -1);
					if (errCode == -1 || errCode == -2) {
						Toast.makeText(context, R.string.timeout_content,
								Toast.LENGTH_LONG).show();
					} else if (errCode != 0) {
						Toast.makeText(context,
								R.string.private_toast_phone_number_unavailable,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_private_select_region);
		setCommonTitle(getString(R.string.private_title_select_phone));

		bindViews();

		showBack = BlPasswordManager.hasPasswordFlowPassed();
		if (!showBack) {
			findViewById(R.id.common_title_back_rl).setVisibility(View.GONE);
		}

		// initServices needs listView and tipTextView, so it must come after bindViews.
		initServices();

		setupListeners();
		DtAnalytics.trackEventNoLabel("category_buy", "region_selection_view");
	}

	/**
	 * Loads the current-state items and all items from the country code database, then attaches a
	 * new adapter with tipTextView as its empty view and both section sizes.
	 */
	public final void initServices() {
		mainAreaItems = CountryCodeDatabase.getInstance()
				.getCodeItemsForCurrentState();
		extraAreaItems = CountryCodeDatabase.getInstance()
				.getAllCodeItems();
		buildAllItems();

		adapter = new SelectRegionAdapter(this);
		adapter.setEmptyView(tipTextView);
		adapter.setRegionItems(allItems, mainAreaItems.size(),
				extraAreaItems.size());

		listView.setAdapter(adapter);
	}

	/**
	 * Example: 5 main and 40 extra items give 46 entries, with the header at position 0.
	 */
	public final void buildAllItems() {
		SelectRegionAdapter.RegionItem head = new SelectRegionAdapter.RegionItem();
		head.type = SelectRegionAdapter.RegionItem.TYPE_HEADER;
		allItems = new ArrayList<SelectRegionAdapter.RegionItem>();
		allItems.add(head);
		allItems.addAll(mainAreaItems);
		allItems.addAll(extraAreaItems);
	}

	@Override
	public void onClick(View v) {
		if (ClickDebounce.isFastDoubleClick())
			return;
		switch (v.getId()) {
		case R.id.btn_search: {
			// v is a Button, which is a TextView subclass, so the cast holds; this reuses the
			// keyboard search path.
			onEditorAction((TextView) v, EditorInfo.IME_ACTION_SEARCH, null);
			break;
		}
		case R.id.iv_delete: {
			// Clearing the field runs searchWatcher; refreshList then restores the full local
			// list.
			codeEdit.setText("");
			refreshList();
			break;
		}
		case R.id.common_title_back_rl: {
			DtAnalytics.trackEventNoLabel("guide_process",
					"adpromote_searchArea_backAction");
			if (adapter != null) {

				// While server results are shown, back returns to the local list instead of
				// closing the screen.
				if (adapter.getRecommended()) {
					refreshList();
				} else {
					finish();
				}
			}
			break;

		}
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in setupListeners.
		unregisterReceiver(resultReceiver);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the search action is handled, and false is always returned, so the editor still
		// does its default handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {

			String areaCode = codeEdit.getText().toString().trim();
			// Non-numeric text only hides the keyboard; letter input is filtered locally by
			// searchWatcher.
			if (TelviVexUtil.isNumeric(areaCode)) {
				Logger.logInfo("PrivateSelectRegionActivity", "search area code:"
						+ areaCode);
				// Fewer than three digits cannot give the three-digit prefix parsed below.
				if (areaCode.length() < 3) {
					this.showTooShortDialog();
				} else {
					DtAnalytics.trackEventNoLabel("guide_process",
							"adpromote_searchArea_ClickSeachPhoneNumber");
					adapter.clear();
					showDialog();

					// Example: "41655512" becomes "416555" with prefix 416, and 40823 is passed as
					// the fifth argument; "416" passes -1 instead.
					if (areaCode.length() >= 6)
						areaCode = areaCode.substring(0, 6);

					try {
						DtAnalytics
								.trackEventNoLabel("guide_process",
										"adpromote_searchArea_StartSeachPhoneNumber");
						this.areaCode = Integer.parseInt(areaCode.substring(0,
								3));
						// Known Canada prefixes use the request form that ends with true. All
						// other prefixes pass nearby area codes from the US area code database and
						// 0.
						if (CountryCodeDatabase.getInstance()
								.isKnownCanadaAreaCode(this.areaCode)) {
							isSpecialArea = false;
							// The 26 passed here is the tag that resultReceiver checks.
							Jucore.getInstance()
									.getBriveToInst()
									.RequestTelviVex(0L, 26, 1,
											Integer.parseInt(areaCode),
											areaCode.length() >= 6 ? 40823 : -1,
											true);
						} else {
							isSpecialArea = true;
							Jucore.getInstance()
									.getBriveToInst()
									.RequestTelviVex(
											0L,
											26,
											1,
											Integer.parseInt(areaCode),
											areaCode.length() >= 6 ? 40823 : -1,
											UsAreaCodeDb.getInstance()
													.findNearbyAreaCodes(
															areaCode), 0);
						}
					} catch (Exception e) {
						// A parse or request exception closes the progress dialog opened above.
						e.printStackTrace();
						Logger.logError("PrivateSelectRegionActivity", e.getMessage());
						hideDialog();
					}
					showNetworkErrorDialog();
				}
			} else {
				TelviVexUtil.hideKeyboard(this, v);
			}
		}
		return false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// In server-result mode a tap checks that number; otherwise it opens the number list for
		// the tapped area.
		if (adapter.getRecommended()) {
			this.checkItemStatus(adapter.getItem(position));
		} else {
			TelviVexUtil.hideKeyboard(this, view);
			SelectRegionAdapter.RegionItem item = adapter.getItem(position);
			PrivatePhoneInfoCanApply code = item.code;

			// open select your phone number
			Intent intent = new Intent(this,
					PrivateSelectYourTelviVexActivity.class);
			// The header row sends area code "0" and does not read its code field.
			if (SelectRegionAdapter.RegionItem.TYPE_HEADER == item.type)
				intent.putExtra("areaCode", String.valueOf(0));
			else
				intent.putExtra("areaCode", String.valueOf(code.areaCode));
			// Extras from the launching intent are passed on to the next screen.
			intent.putExtras(this.getIntent());
			startActivity(intent);

			if (SelectRegionAdapter.RegionItem.TYPE_HEADER == item.type)
				DtAnalytics
						.trackEventNoLabel("guide_process",
								"adpromote_searchArea_ClickRandomAreaCode");

		}
	}

	/**
	 * Reached from a successful check reply; it records the purchase source and then opens
	 * confirmation with the US flag set.
	 */
	public final void confirmUsNumber() {
		PurchaseTracker.storePurchaseNumber("select_num_in_region");
		openConfirmActivity(true);
	}

	/**
	 * With a call plan selected, opens the phone number confirm screen; otherwise it records a
	 * different purchase source and opens the general confirm screen. Both screens receive the
	 * launching extras, the code bean and, for US numbers, isUsPhone.
	 */
	public final void openConfirmActivity(boolean isUsPhone) {
		if (null == selectedCode)
			return;

		DtAnalytics.trackEventNoLabel("guide_process",
				"adpromote_searchArea_lockPhoneSuccess");
		if (CallPlanState.getInstance().isSelected()) {
			Intent intent = new Intent(this,
					PrivateConfirmPhoneNumberActivity.class);
			intent.putExtras(this.getIntent());
			if (isUsPhone) {
				intent.putExtra("isUsPhone", true);
			}
			intent.putExtra("code_bean", selectedCode);
			startActivity(intent);
		} else {
			DtAnalytics.trackEventNoLabel("guide_process",
					"adpromote_searchArea_selectPhone_gotoSubView");
			PurchaseTracker.storePurchaseNumber("select_num_in_number");

			Intent intent = new Intent(this, PrivateConfirmActivity.class);
			intent.putExtras(this.getIntent());
			if (isUsPhone) {
				intent.putExtra("isUsPhone", true);
			}
			intent.putExtra("code_bean", selectedCode);
			startActivity(intent);
		}
	}

	/**
	 * Canada numbers skip the server check and go straight to confirmation without the US flag.
	 * Any other number sends CheckNumberStatus with tag 26 and waits for the CHECK_PRIVATE_NUMBER
	 * broadcast.
	 */
	public final void checkItemStatus(SelectRegionAdapter.RegionItem item) {
		selectedCode = item.code;
		if (null != selectedCode) {
			showDialog();

			String ISO = selectedCode.isoCountryName;
			if (ISO != null && ISO.equals("CA")) {
				PurchaseTracker.storePurchaseNumber("select_num_in_region");
				openConfirmActivity(false);
				hideDialog();
			} else {
				try {
					Jucore.getInstance()
							.getBriveToInst()
							.CheckNumberStatus(0L, 26, selectedCode.countryCode,
									selectedCode.areaCode,
									selectedCode.phoneType,
									selectedCode.phoneNumber);
				} catch (Exception e) {
					e.printStackTrace();
					Logger.logError("PrivateSelectRegionActivity", e.getMessage());
					hideDialog();
				}
				showNetworkErrorDialog();
			}
		}
	}

	/**
	 * Rebuilds from the cached section lists without querying the database again; it does nothing
	 * before initServices has created the adapter.
	 */
	public final void refreshList() {
		if (adapter != null) {
			buildAllItems();
			adapter.setRegionItems(allItems, mainAreaItems.size(),
					extraAreaItems.size());
		}
	}

	/**
	 * Must run before any code that reads the view fields.
	 */
	public final void bindViews() {
		listView = (ListView) this.findViewById(R.id.state_lv);
		codeEdit = (EditText) this.findViewById(R.id.edt_code);
		deleteButton = (ImageView) findViewById(R.id.iv_delete);
		searchButton = (Button) findViewById(R.id.btn_search);
		tipTextView = (TextView) this.findViewById(R.id.tip_text_view);
		emptyLayout = (LinearLayout) this.findViewById(R.id.ll_empty);
	}

	/**
	 * Also registers resultReceiver, so replies are only received after onCreate has called this.
	 */
	private void setupListeners() {
		listView.setOnItemClickListener(this);

		codeEdit.addTextChangedListener(searchWatcher);

		codeEdit.setOnEditorActionListener(this);
		codeEdit.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Touch restores focusability, which requestCodeFocus also sets after the
						// retry dialog closes.
						codeEdit.setFocusable(true);
						codeEdit.setFocusableInTouchMode(true);// 获取touch事件

						// Log data via DtAnalytics
						if (initViewLogged == false) {
							initViewLogged = true;
							DtAnalytics
									.trackEventNoLabel("guide_process",
											"adpromote_searchArea_initView");
							DtAnalytics.trackEvent("EVENT_TOKEN",
									"adpromote_searchArea_initView");
						}
						// Returning false lets the edit text handle the touch normally.
						return false;
					}
				});

		setupInputFilter();

		IntentFilter filter = new IntentFilter(
				"ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER");
		filter.addAction("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER");
		registerReceiver(resultReceiver, filter);
	}

	/* 对输入的字符进行限制 */

	public final void setupInputFilter() {
		// Returns null to accept input unchanged, or a replacement to change it. On an empty field
		// the first character must pass isValidChar, or it is dropped and the retry dialog is
		// shown. Once the field starts with a letter, input that has digits or symbols shows the
		// dialog and loses its non-letters.
		InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				if (null == codeEdit)
					return null;

				// Filters run before the edit is applied, so text is the field content before this
				// change.
				String text = codeEdit.getText().toString().trim();

				if (text.length() < 1) {
					if (null != source && source.length() > 0) {
						if (!TelviVexUtil.isValidChar(source.charAt(0))) {
							showRetryDialog();
							return "";
						}
					}
					return null;
				}

				if (null != dest && dest.length() == 0)
					return null;

				// Only letter-first content is restricted further; digit-first content passes here
				// and is handled in searchWatcher.
				if (TelviVexUtil.isLetter(text.charAt(0))) {
					// 区域第一个字符是字母
					// 如果用户输入的是其它不允许的字符
					String content = source.toString();
					if (!TextUtil.isEmpty(content)
							&& TelviVexUtil.containsDigitOrSymbol(content)) {
						showRetryDialog();
					} else {
						return null;
					}

					// A builder is edited in place, deleting from the end so earlier indices stay
					// valid; for example "ab1" becomes "ab".
					if (source instanceof SpannableStringBuilder) {
						SpannableStringBuilder sp = (SpannableStringBuilder) source;
						for (int i = end - 1; i >= start; i--) {
							if (!Character.isLetter(source.charAt(i)))
								sp.delete(i, i + 1);
						}
						return source;
					} else if ((end - start) == 1) {
						// A single rejected character is dropped.
						return "";
					}

					// cut off the trailing non-letter characters
					if (source instanceof SpannableString) {
						Logger.logInfo("PrivateSelectRegionActivity",
								"SpannableString end - start > 1");
						SpannableString sp = (SpannableString) source;
						// index ends at the first of the trailing non-letters. Example: "abc12"
						// with start 0 gives index 3 and keeps "abc". When the last character is a
						// letter, index stays -1 and the whole input is dropped.
						int index = -1;
						for (int i = end - 1; i >= start
								&& !Character.isLetter(source.charAt(i)); i--) {
							index = i;
						}
						if (-1 != index) {
							return sp.subSequence(0, index);
						}
					}
					return "";
				}
				return null;
			}
		};
		// Replaces the field's whole filter array, so any filter set on it earlier is removed.
		codeEdit.setFilters(new InputFilter[] { filter });
	}

	public final void showTooShortDialog() {
		MessageDialog dialog = new MessageDialog(PrivateSelectRegionActivity.this);
		dialog.setTitle(R.string.info);
		dialog.setMessage(R.string.Key_6985);
		dialog.setSingleButton(R.string.ok, null);
		dialog.show();
	}

	/**
	 * Posts the focus and keyboard request 100 ms later through handler instead of running it at
	 * once.
	 */
	public final void requestCodeFocus() {
		if (null != handler) {
			handler.postDelayed(new Runnable() {
				public void run() {
					if (null != codeEdit) {
						codeEdit.setFocusable(true);
						codeEdit.setFocusableInTouchMode(true);
						showSoftKeyboard();
					}
				}
			}, 100);
		}
	}

	/**
	 * Tapping outside cannot close it; its OK button returns focus and the keyboard to the code
	 * field.
	 */
	public final void showRetryDialog() {
		MessageDialog dialog = new MessageDialog(PrivateSelectRegionActivity.this);
		dialog.disableOutsideCancel();
		dialog.setTitle(R.string.Key_6992);
		dialog.setMessageText(getString(R.string.Key_6993) + "\n" + getString(R.string.Key_6994));
		dialog.setSingleButton(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestCodeFocus();
			}
		});
		dialog.show();
	}

	public final void showSoftKeyboard() {
		if (null != codeEdit) {
			codeEdit.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(codeEdit, 0);
		}
	}

	/**
	 * Runs on every change to the code field. Numeric input shows the search and delete buttons,
	 * input that starts with a digit and has letters after it hides search, and any other text
	 * filters the local list by area prefix.
	 */
	public TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String text = s.toString().trim();

			// After a search reply, the first text change only clears the flag.
			if (PrivateSelectRegionActivity.this.searching) {
				PrivateSelectRegionActivity.this.searching = false;
				if (TelviVexUtil.isNumeric(s.toString().trim()))
					searchButton.setVisibility(View.VISIBLE);
				return;
			}

			// 只保留前三位数字区号
			if (null != codeEdit) {
				Editable ed = codeEdit.getText();
				int length = ed.length();
				// setText runs this watcher again with three characters, which then take the
				// normal path. The cursor is clamped to the new length; for example, cursor 5 in
				// "41655" ends at 3.
				if (length > 3) {
					if (!TextUtil.isEmpty(text) && 3 <= text.length()
							&& TelviVexUtil.isNumeric(text.substring(0, 3))) {
						int tempSelection = Selection.getSelectionEnd(ed);
						PrivateSelectRegionActivity.this.codeEdit.setText(ed.toString().substring(0, 3));
						Editable trimmedText = PrivateSelectRegionActivity.this.codeEdit
								.getText();

						int selectionEnd = trimmedText.length();
						if (tempSelection > selectionEnd)
							tempSelection = selectionEnd;
						Selection.setSelection(trimmedText, tempSelection);
						return;
					}
				}
			}

			deleteButton.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);

			// An empty field while server results are shown keeps those results instead of going
			// back to the local list.
			if (TextUtil.isEmpty(text) && adapter.getRecommended()
					&& !adapter.isEmpty())
				return;

			if (TelviVexUtil.isNumeric(s.toString().trim())) {
				searchButton.setVisibility(View.VISIBLE);
				deleteButton.setVisibility(View.VISIBLE);
			} else {
				// 代码程序执行到这边的话，表明搜索框存在数字和字母的一般混合输入，跟我们的期望不符合
				// 需要禁掉搜索按钮
				if (!TextUtil.isEmpty(text) && text.length() > 1) {
					// Example: "4ab" starts with a digit and has letters after it, so search stays
					// hidden and the list is not filtered.
					char firstC = text.charAt(0);
					String otherStrs = text.substring(1);
					if (TelviVexUtil.isDigitChar(firstC) && TelviVexUtil.containsLetterOrSymbol(otherStrs)) {
						searchButton.setVisibility(View.GONE);
						return;
					}
				}

				if (!TextUtil.isEmpty(text)) {
					deleteButton.setVisibility(View.VISIBLE);
				}

				adapter.setItems(
						CountryCodeDatabase
								.getInstance()
								.findCodeItemsByAreaPrefix(
										s.toString().trim().toLowerCase()),
						false);
				DtAnalytics
						.trackEventNoLabel("guide_process",
								"adpromote_searchArea_ClickSearchAreaCode");
				// No match for typed text shows emptyLayout; an emptied field restores the full
				// list through refreshList.
				if (adapter.isEmpty()) {
					if (!TextUtil.isEmpty(text)) {
						emptyLayout.setVisibility(View.VISIBLE);
					} else {
						emptyLayout.setVisibility(View.GONE);
						refreshList();
					}
				} else {
					emptyLayout.setVisibility(View.GONE);
				}
			}
		}
	};

}
