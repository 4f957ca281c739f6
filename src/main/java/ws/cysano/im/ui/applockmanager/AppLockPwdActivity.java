/*
 * Implements the disguised unlock screen for a locked package, which is read from the launching
 * Intent's "packageName" extra. initDate picks one of three layouts from the lock record's label:
 * a crash-log-style code screen, a tap-driven talk screen or a picture screen. Gestures, the idle
 * timer and button handlers all post numbered messages to uiHandler, which reveals inputs, shows
 * lockout waits and restores prompts. A correct password passes isPasswordValid, clears the
 * "applock_pwdstatus" preference and finishes. Every path counts failures in tryTime; from the
 * fourth failure a lockout grows from 6 seconds to at most 600.
 */
package ws.cysano.im.ui.applockmanager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telvivex.db.PreferenceStore;
import app.telvivex.db.LockAppTable;
import user.profile.FileRecord;
import app.crypto2.KeyLookup;
import app.applock.AppLockManager;
import app.ui.dialog.MessageDialog;
import app.util.SoftInputUtil;
import app.util.TextUtil;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.ClickDebounce;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.applockmanager.LockAppData;
import ws.cysano.im.service.CMCoreService;

public class AppLockPwdActivity extends Activity {
	/**
	 * Decoded picture-layout background; onDestroy recycles it, so it must not be drawn after the
	 * activity is destroyed.
	 */
	public Bitmap backgroundBitmap = null;
	public int screenWidth, screenHeight;
	public RelativeLayout codeLayout;
	public RelativeLayout pictureLayout;
	public EditText pictureInput;
	public Button pictureOkButton;
	public RelativeLayout bodyLayout;
	public EditText talkText;
	public TextView codeText;
	public EditText codeInput;
	public Button codeOkButton;
	/**
	 * Chosen layout, parsed from the lock record's label when its lock mode is 1; otherwise it
	 * keeps its previous value, which starts at 0 and so selects the picture layout.
	 */
	public int lockStyle;
	/**
	 * Static, so it holds the package from the most recent initDate and is shared by every
	 * instance; the unlock log lines, the password check and the service start all read it.
	 */
	public static String LockedPackageName = "";
	public ImageView bodyImage;
	/**
	 * Index of the last talk message shown, from 0 to 12; nextTalkMessage advances it and initDate
	 * resets it to 0 for the talk styles.
	 */
	public int TalkSort = 0;
	/**
	 * True once message 2 has switched the talk screen into password entry; until then, taps on
	 * the picture advance the scripted messages instead of checking input.
	 */
	public boolean isTalkInput = false;
	public AppLockManager myaAppLockManager = null;
	public LoadingDialog waitDialog;
	/**
	 * Lockout length in seconds, which message 1 sleeps for one second at a time before restoring
	 * the prompt.
	 */
	public long waitTime;
	/**
	 * Failed attempts across the code, picture and talk paths; this class only increments it, so
	 * each later failure doubles the lockout until the cap.
	 */
	public int tryTime = 0;

	/**
	 * Holds a single pending 2-second reveal; startIdleTimer creates it and any ACTION_UP cancels
	 * it.
	 */
	public Timer idleTimer = null;
	public TimerTask idleTask = null;
	public GestureDetector mGestureDetector = null;

	/**
	 * Every touch passes through here before any view sees it: lifting a finger cancels the
	 * pending reveal, then the gesture detector gets the event. With a long press, this means the
	 * finger has to stay down for 2 more seconds for the timer task to fire.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			if (idleTimer != null) {
				cancelIdleTimer();
			}
		}
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Returning false leaves unhandled touches unconsumed; gestures are read in dispatchTouchEvent
	 * instead.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logInfo("#### UI SWITCH #### onCreate", getLocalClassName() + "," + getPackageName());
		setContentView(R.layout.applock_pwd);
		initDate();
		start();
		// Gestures are the only way to reveal the password fields in the code and talk styles, so
		// the detector must exist before the first touch reaches dispatchTouchEvent.
		mGestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent ev) {
				// Taps are hit-tested against the picture and the speech bubble by their layout
				// bounds, which are in the same parent coordinates as the event only when both
				// views sit at the window origin's level; a tap inside both sends both messages,
				// picture first.
				if (lockStyle == AppLockScreenActivity.screenTypeSeven || lockStyle == AppLockScreenActivity.screenTypeEight) {
					boolean isLisg = false, islhs = false;
					float touch_X = ev.getX();
					float touch_Y = ev.getY();
					int lpic_Left = bodyImage.getLeft(), lpic_Top = bodyImage.getTop(), lpic_Right = bodyImage.getRight(), lpic_Bottom = bodyImage.getBottom();
					int ltlk_Left = talkText.getLeft(), ltlk_Top = talkText.getTop(), ltlk_Right = talkText.getRight(), ltlk_Bottom = talkText.getBottom();
					if (touch_X >= lpic_Left && touch_X <= lpic_Right && touch_Y >= lpic_Top && touch_Y <= lpic_Bottom) {
						isLisg = true;
					}
					if (touch_X >= ltlk_Left && touch_X <= ltlk_Right && touch_Y >= ltlk_Top && touch_Y <= ltlk_Bottom) {
						islhs = true;
					}
					if (isLisg) {
						uiHandler.sendEmptyMessage(4);
					}
					if (islhs) {
						uiHandler.sendEmptyMessage(5);
					}

				}
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			// A long press starts the 2-second reveal timer, and lifting the finger before it
			// fires cancels it.
			@Override
			public void onLongPress(MotionEvent e) {
				startIdleTimer();
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}

			@Override
			public boolean onDown(MotionEvent ev) {
				return false;
			}
		});

		mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A double tap in either bottom corner reveals input: the left or right sixth of
				// the width and the lowest ninth of the height. At 1080x1920 that is x up to 180
				// or above 900, with y above 1706 (15360 / 9 with integer division).
				float pos_x = e.getX();
				float pos_y = e.getY();

				if (pos_x > 0 && pos_x <= screenWidth / 6) {
					if (pos_y > screenHeight * 8 / 9 && pos_y <= screenHeight) {
						uiHandler.sendEmptyMessage(2);
					}
				}
				if (pos_x > screenWidth * 5 / 6 && pos_x <= screenWidth) {
					if (pos_y > screenHeight * 8 / 9 && pos_y <= screenHeight) {
						uiHandler.sendEmptyMessage(2);
					}
				}
				return false;
			}
		});
	}

	/**
	 * Builds the loading dialog used by message 1, then after one second asks the core service to
	 * check this package if the manager reports a root lock.
	 */
	public final void start() {
		waitDialog = new LoadingDialog(this);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				boolean appLockFlag = AppLockManager.isRootLocked(AppLockPwdActivity.this);
				if (appLockFlag) {
					Intent intent = new Intent(AppLockPwdActivity.this, CMCoreService.class);
					Bundle bundle = new Bundle();
					bundle.putString("startReason", "startOnAppLock");
					bundle.putString("packageName", LockedPackageName);
					bundle.putBoolean("isCheck", true);
					intent.putExtras(bundle);
					startService(intent);
				}

			}
		}, 1000);
	}

	/**
	 * Marks the password screen as showing, then rebuilds the layout from the current Intent.
	 * Whichever input the style uses is then hidden from the keyboard, so that resuming never pops
	 * the keyboard over a concealed field.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// This flag is set back to false only on a successful unlock, just before finish.
		PreferenceStore.putBoolean("applock_pwdstatus", true, this);
		initDate();
		if (lockStyle == AppLockScreenActivity.screenTypeNine || lockStyle == AppLockScreenActivity.screenTypeTen) {
			InputMethodManager im = (InputMethodManager) getSystemService(AppLockPwdActivity.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
		} else if (lockStyle == AppLockScreenActivity.screenTypeSeven || lockStyle == AppLockScreenActivity.screenTypeEight) {
			InputMethodManager im = (InputMethodManager) getSystemService(AppLockPwdActivity.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(talkText.getWindowToken(), 0);
		} else {
			InputMethodManager im = (InputMethodManager) getSystemService(AppLockPwdActivity.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(pictureInput.getWindowToken(), 0);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Dismisses the loading dialog only if it is still showing, then recycles the picture
	 * background; the background may be null when the picture layout was never built or its
	 * decoding failed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
			waitDialog = null;
		}
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
		}
		System.gc();
	}

	/**
	 * Re-run on each resume, so screen size, package, style, view bindings and listeners all
	 * reflect the current Intent and lock record. Because it reads getExtras() without a check,
	 * the activity must be started with extras that include "packageName".
	 */
	public final void initDate() {
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		Intent intent = getIntent();
		LockedPackageName = intent.getExtras().getString("packageName");

		LockAppData lockAppData = LockAppTable.getLockInfo(LockedPackageName);
		if (lockAppData != null) {
			// Only lock mode 1 carries a style in its label, and the label must parse as an
			// integer; an empty label leaves lockStyle unchanged.
			if (lockAppData.getLockMode() == 1) {
				if (!TextUtil.isEmpty(lockAppData.getLabel()))
					lockStyle = Integer.parseInt(lockAppData.getLabel());
			}
		}

		pictureLayout = (RelativeLayout) findViewById(R.id.applock_pwd_picture_relativelayout);
		pictureOkButton = (Button) findViewById(R.id.applock_pwd_picture_ok_btn);
		pictureInput = (EditText) findViewById(R.id.applock_pwd_picture_password_editview);

		codeLayout = (RelativeLayout) findViewById(R.id.applock_pwd_code_relativelayout);
		codeOkButton = (Button) findViewById(R.id.applock_pwd_code_ok_btn);
		codeInput = (EditText) findViewById(R.id.applock_pwd_code_password_editview);
		codeText = (TextView) findViewById(R.id.applock_pwd_code_txt);
		// The code style greets the user with this fixed log-like text, and message 2 hides it to
		// reveal the field.
		codeText.setText("E/AndroidRuntime( 5196): FATAL EXCEPTION: main\n" + "E/AndroidRuntime( 5196): java.lang.StackOverflowError\n"
				+ "E/AndroidRuntime( 5196):    at android.text.Styled.measureText(Styled.java:430)\n" + "E/AndroidRuntime( 5196):    at android.view.View.draw(View.java:6740)\n"
				+ "E/AndroidRuntime( 5196):    at android.view.View.draw(View.java:6743)\n"
				+ "E/AndroidRuntime( 5196):    at android.view.ViewGroup.dispatchDraw(ViewGroup.java:1367)\n" + "E/AndroidRuntime( 5196):    at android.view.View.draw(View.java:6743)\n"
				+ "W/ActivityManager(   71):   Force finishing activity com.baidu.test/.CloudDemActivity\n" + "W/WindowManager(   71): No window to dispatch pointer action 1");

		bodyLayout = (RelativeLayout) findViewById(R.id.applock_pwd_body_relativelayout);
		bodyImage = (ImageView) findViewById(R.id.applock_pwd_body_img);
		talkText = (EditText) findViewById(R.id.applock_pwd_body_talktxt);

		// Styles nine and ten use the code screen, seven and eight use the talk screen, and every
		// other value uses the picture screen.
		if (lockStyle == AppLockScreenActivity.screenTypeNine || lockStyle == AppLockScreenActivity.screenTypeTen) {
			setupCodeLayout();
		} else if (lockStyle == AppLockScreenActivity.screenTypeSeven || lockStyle == AppLockScreenActivity.screenTypeEight) {
			TalkSort = 0;
			isTalkInput = false;
			talkText.setInputType(InputType.TYPE_CLASS_TEXT);
			setupTalkLayout();
		} else {
			setupPictureLayout(lockAppData);
		}
		// Must be set before any password check, because isPasswordValid calls into it.
		myaAppLockManager = AppLockManager.getInstance(this);
	}

	/**
	 * Back opens the home screen as a new task instead of calling super, so back never finishes
	 * the lock screen; any failure to launch home is ignored.
	 */
	@Override
	public void onBackPressed() {
		SoftInputUtil.hideKeyboard(this);
		try {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(i);
		} catch (Throwable e) {
		}
	}

	/**
	 * Created on the main thread, so messages sent from the timer thread and the lockout thread
	 * run here on the UI thread. Message 1 starts the lockout wait, 2 reveals input, 3 restores
	 * the talk prompt after a wait, 4 handles a tap on the picture and 5 a tap on the speech
	 * bubble.
	 */
	public Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The dialog is made non-cancelable so it covers the screen for the whole wait. A
			// background thread sleeps waitTime seconds, so 12 seconds means twelve 1-second
			// sleeps; an interrupt only shortens one sleep.
			case 1: {
				if (waitDialog != null) {
					waitDialog.show();
					waitDialog.setCancelable(false);
				}
				new Thread() {
					public void run() {
						for (int i = 0; i < waitTime; i++) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// Read into a local because onDestroy may null the field; message 3 is
						// sent only if the dialog was still up, so no prompt is restored after the
						// activity is destroyed.
						LoadingDialog dialog = waitDialog;
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
							sendEmptyMessage(3);
						}
					};
				}.start();
				break;
			}
			// The keyboard request waits 500 ms so that the field just made visible can take focus
			// first.
			case 2: {
				if (lockStyle == AppLockScreenActivity.screenTypeNine || lockStyle == AppLockScreenActivity.screenTypeTen) {
					codeInput.setVisibility(View.VISIBLE);
					codeOkButton.setVisibility(View.VISIBLE);
					codeText.setVisibility(View.GONE);
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							codeInput.setFocusable(true);
							codeInput.setFocusableInTouchMode(true);
							codeInput.requestFocus();
							InputMethodManager im = (InputMethodManager) getSystemService(AppLockPwdActivity.INPUT_METHOD_SERVICE);
							im.showSoftInput(codeInput, 0);

						}
					}, 500);
				} else if (lockStyle == AppLockScreenActivity.screenTypeSeven || lockStyle == AppLockScreenActivity.screenTypeEight) {
					talkText.setVisibility(View.VISIBLE);
					// The prompt is written only on the first reveal; later reveals keep whatever
					// the user has typed.
					if (!isTalkInput) {
						isTalkInput = true;
						talkText.setEnabled(true);
						String nontalk = getString(R.string.applock_pwd_body_talk_passwd);
						talkText.setText(nontalk);
					}
				} else if (lockStyle < AppLockScreenActivity.screenTypeSeven) {
					pictureOkButton.setVisibility(View.VISIBLE);
					pictureInput.setVisibility(View.VISIBLE);
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							pictureInput.setFocusable(true);
							pictureInput.setFocusableInTouchMode(true);
							pictureInput.requestFocus();
							InputMethodManager im = (InputMethodManager) getSystemService(AppLockPwdActivity.INPUT_METHOD_SERVICE);
							im.showSoftInput(pictureInput, 0);

						}
					}, 500);
				}
				break;
			}
			// Restores the password prompt after a lockout, but only in talk mode once input has
			// been revealed.
			case 3: {

				if (lockStyle == AppLockScreenActivity.screenTypeSeven || lockStyle == AppLockScreenActivity.screenTypeEight) {
					if (isTalkInput) {
						String nontalk = getString(R.string.applock_pwd_body_talk_passwd);
						talkText.setText(nontalk);
					}
				}
				break;
			}
			// Before the reveal, each tap on the picture shows the next scripted line; after it,
			// the tap submits the bubble's text and switches the field back to plain text.
			case 4: {
				talkText.setVisibility(View.VISIBLE);
				if (!isTalkInput) {
					showNextTalk();
				} else {
					SoftInputUtil.hideKeyboard(AppLockPwdActivity.this);
					talkText.setInputType(InputType.TYPE_CLASS_TEXT);
					checkTalkInput();
				}
				break;
			}
			// Tapping the bubble clears it and masks entry as a password; it does nothing before
			// the reveal.
			case 5: {
				if (isTalkInput) {
					talkText.setText("");
					talkText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				break;
			}
			}
		}
	};

	/**
	 * The bubble starts hidden and first appears on a picture tap (message 4) or on a reveal
	 * (message 2); style eight is light on dark text and style seven is the reverse.
	 */
	public void setupTalkLayout() {
		bodyLayout.setVisibility(View.VISIBLE);
		codeLayout.setVisibility(View.GONE);
		pictureLayout.setVisibility(View.GONE);

		bodyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoftInputUtil.hideKeyboard(AppLockPwdActivity.this);
			}
		});

		if (lockStyle == AppLockScreenActivity.screenTypeEight) {
			bodyLayout.setBackgroundColor(getResources().getColor(R.color.text_white));
			talkText.setBackgroundResource(R.drawable.applock_talk_b);
			talkText.setTextColor(getResources().getColor(R.color.black));
		}
		if (lockStyle == AppLockScreenActivity.screenTypeSeven) {
			bodyLayout.setBackgroundColor(getResources().getColor(R.color.black));
			talkText.setBackgroundResource(R.drawable.applock_talk_w);
			talkText.setTextColor(getResources().getColor(R.color.text_white));
		}
		talkText.setVisibility(View.GONE);
	}

	/**
	 * Shows only the log-like text at first, with the field and OK button hidden until a double
	 * tap in a corner or a held long press sends message 2. Tapping the text or the background
	 * only hides the keyboard.
	 */
	public void setupCodeLayout() {
		codeLayout.setVisibility(View.VISIBLE);
		pictureLayout.setVisibility(View.GONE);
		bodyLayout.setVisibility(View.GONE);
		codeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoftInputUtil.hideKeyboard(AppLockPwdActivity.this);
			}
		});
		codeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager im = (InputMethodManager) getSystemService(AppLockPwdActivity.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
			}
		});
		// A click within 1 second of the last one is dropped. Blank input after trimming shows the
		// warning and clears the field, so it doesn't count as an attempt; a wrong password does
		// count.
		codeOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ClickDebounce.isFastClick(1000)) {
					return;
				}
				String text = codeInput.getText().toString().trim();
				if (!TextUtil.isEmpty(text)) {
					if (isPasswordValid(text)) {
						Logger.logInfo("AppLockTask", "AppLockPwdActivity: UnLock:" + LockedPackageName);
						SoftInputUtil.hideKeyboard(AppLockPwdActivity.this);
						PreferenceStore.putBoolean("applock_pwdstatus", false, AppLockPwdActivity.this);
						finish();
					} else {
						showTalkTextReset();
					}
				} else {
					showWarningDialog();
					codeInput.setText("");
				}
			}
		});

		codeInput.setTypeface(Typeface.SANS_SERIF);
		codeInput.requestFocus();
		// Typed text is centred and an empty field returns to left alignment, so the hint keeps
		// its usual position.
		codeInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String string = codeInput.getText().toString();
				int mStringLength = string.length();

				if (mStringLength > 0) {
					codeInput.setGravity(Gravity.CENTER);
				} else {
					codeInput.setGravity(Gravity.LEFT);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		if (lockStyle == AppLockScreenActivity.screenTypeNine) {
			codeLayout.setBackgroundColor(getResources().getColor(R.color.black));
			codeText.setTextColor(getResources().getColor(R.color.text_white));
		}
		if (lockStyle == AppLockScreenActivity.screenTypeTen) {
			codeLayout.setBackgroundColor(getResources().getColor(R.color.text_blue));
			codeText.setTextColor(getResources().getColor(R.color.text_yellow));
		}

		codeInput.setVisibility(View.GONE);
		codeOkButton.setVisibility(View.GONE);
		codeText.setVisibility(View.VISIBLE);
		codeText.requestFocus();

		SoftInputUtil.hideKeyboard(this);
	}

	/**
	 * Shows the picture layout with a background chosen by style; any decoding failure is ignored
	 * and the default background stays. The lock record's flags decide whether the password field
	 * is visible at once or waits for a reveal.
	 */
	public void setupPictureLayout(LockAppData lockAppData) {
		pictureLayout.setVisibility(View.VISIBLE);
		codeLayout.setVisibility(View.GONE);
		bodyLayout.setVisibility(View.GONE);

		pictureLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager im = (InputMethodManager) getSystemService(AppLockPwdActivity.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(pictureInput.getWindowToken(), 0);
			}
		});
		pictureOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ClickDebounce.isFastClick(1000)) {
					return;
				}
				String text = pictureInput.getText().toString().trim();
				if (!TextUtil.isEmpty(text)) {
					if (isPasswordValid(text)) {
						Logger.logInfo("AppLockTask", "AppLockPwdActivity: UnLock:" + LockedPackageName);
						SoftInputUtil.hideKeyboard(AppLockPwdActivity.this);
						PreferenceStore.putBoolean("applock_pwdstatus", false, AppLockPwdActivity.this);
						finish();
					} else {
						showTalkTextReset();
					}
				} else {
					showWarningDialog();
					pictureInput.setText("");
				}
			}
		});
		pictureInput.setTypeface(Typeface.SANS_SERIF);
		pictureInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String string = pictureInput.getText().toString();
				int mStringLength = string.length();

				if (mStringLength > 0) {
					pictureInput.setGravity(Gravity.CENTER);
				} else {
					pictureInput.setGravity(Gravity.LEFT);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// The resource comes from the style index, and its bitmap is kept in backgroundBitmap so
		// that onDestroy can recycle it.
		int backgroundRes = AppLockScreenActivity.getPictureIndex(lockStyle);
		try {
			backgroundBitmap = AppLockManager.decodeBitmap(this, backgroundRes, 2);
			if (backgroundBitmap != null) {
				pictureLayout.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
			}
		} catch (Exception error) {
		}

		// When flags equals 1 the field and button stay hidden until message 2 shows them; any
		// other value, or a missing record, shows them with focus at once.
		if (lockAppData != null && lockAppData.getFlags() == 1) {
			pictureInput.setVisibility(View.GONE);
			pictureOkButton.setVisibility(View.GONE);
		} else {
			pictureInput.setVisibility(View.VISIBLE);
			pictureInput.setFocusable(true);
			pictureInput.setFocusableInTouchMode(true);
			pictureInput.requestFocus();
			pictureOkButton.setVisibility(View.VISIBLE);
		}
	}

	// 弹出窗口
	public final void showWarningDialog() {
		// A single-button warning, used both for blank input and for each of the first three wrong
		// passwords.
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.signin_activity_warning);
		dialog.setMessage(R.string.signin_activity_warning_text);
		dialog.setSingleButton(R.string.signin_activity_warning_retry, null);
		dialog.show();
	}

	/**
	 * Looks the typed text up as a key entry and returns true only when an entry is found and the
	 * manager's isPackageLocked call returns true for that entry's record id and the current
	 * package; otherwise it returns false.
	 */
	public final boolean isPasswordValid(String password) {
		KeyLookup keyLookup = new KeyLookup();
		FileRecord fileRecord = keyLookup.findKeyEntry(password);
		if (fileRecord != null) {
			boolean unlocked = myaAppLockManager.isPackageLocked(fileRecord.recordId, LockedPackageName);
			if (unlocked) {
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Submits the talk bubble's text. Success shows the welcome line and finishes after 1 second,
	 * so the user can read it; blank text just clears the bubble without counting an attempt.
	 */
	public final void checkTalkInput() {
		String text = talkText.getText().toString().trim();
		if (!TextUtil.isEmpty(text)) {
			if (isPasswordValid(text)) {
				String welcomeHome = getString(R.string.applock_pwd_body_talk_welcome);
				talkText.setText(welcomeHome);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						PreferenceStore.putBoolean("applock_pwdstatus", false, AppLockPwdActivity.this);
						finish();
					}
				}, 1000);
			} else {
				// From the fourth failure on, message 1 starts the timed wait and the bubble shows
				// the wait length, which message 3 replaces with the prompt when the wait ends.
				tryTime++;
				if (tryTime <= 3) {
					String tryAgain = getString(R.string.applock_pwd_body_talk_fail);
					talkText.setText(tryAgain);
				} else {
					// lock out for 6 * 2^(tries - 4) seconds, at most 600
					waitTime = (long) (6 * Math.pow(2, tryTime - 4));
					// For example, the fifth failure gives 6 * 2 = 12 seconds, and the eleventh
					// would give 6 * 128 = 768, which is capped at 600.
					if (600 <= waitTime) {
						waitTime = 600;
					}
					uiHandler.sendEmptyMessage(1);
					String tryMore = getString(R.string.applock_pwd_body_talk_wait, waitTime);
					talkText.setText(tryMore);
				}
			}
		} else {
			talkText.setText("");
		}
	}

	/**
	 * Appends a space so that the heart image added by showTalkText stays apart from the text.
	 */
	public void showNextTalk() {
		String nextMgs = nextTalkMessage() + " ";
		showTalkText(nextMgs);
	}

	/**
	 * Turns the "[love]" token into a heart image fitted to the style's colours; only styles seven
	 * and eight pick a drawable, and this method is reached only from the talk path. If the
	 * message has no token, one is appended: for "Hi " the text becomes "Hi [love]" and the image
	 * covers characters 3 to 9.
	 */
	public void showTalkText(String nextMgs) {
		String insttalk = "[love]";
		int talktext = nextMgs.length();
		int imgWh = 0;
		if (lockStyle == AppLockScreenActivity.screenTypeSeven)
			imgWh = R.drawable.applock_heart_w;
		if (lockStyle == AppLockScreenActivity.screenTypeEight)
			imgWh = R.drawable.applock_heart_b;
		Drawable drawable = getResources().getDrawable(imgWh);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
		SpannableString spannable;
		// When the message already holds the token, only the last occurrence gets the image, and
		// any earlier ones show as plain text.
		if (nextMgs.contains(insttalk)) {
			spannable = new SpannableString(nextMgs);
			int tokenStart = nextMgs.lastIndexOf(insttalk);
			spannable.setSpan(imageSpan, tokenStart, tokenStart + insttalk.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		} else {
			spannable = new SpannableString(nextMgs + insttalk);
			spannable.setSpan(imageSpan, talktext, talktext + insttalk.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		talkText.setText(spannable);
	}

	public final void showTalkTextReset() {
		/** reset password **/
		pictureInput.setText("");
		codeInput.setText("");
		// The first three failures show the warning dialog, and the fourth and later ones start a
		// lockout.
		tryTime++;
		if (tryTime <= 3) {
			showWarningDialog();
		} else {
			startWaitLockout();
		}
	}

	/** starts lock out mode - displays wait dialogue **/
	public final void startWaitLockout() {
		// Same formula as the talk path: failure four waits 6 seconds, failure six waits 24, and
		// failure eleven or later waits 600. Both the timed loading dialog and the message dialog
		// stating the wait are shown.
		waitTime = (long) (6 * Math.pow(2, tryTime - 4));
		if (600 <= waitTime) {
			waitTime = 600;
		}
		Bundle args = new Bundle();
		args.putLong("waitTime", waitTime);
		uiHandler.sendEmptyMessage(1);
		showWaitDialog(0, args);
	}

	/**
	 * Advances through twelve scripted lines in order and then repeats the twelfth for every later
	 * tap.
	 */
	public String nextTalkMessage() {
		TalkSort = TalkSort + 1 > 12 ? 12 : TalkSort + 1;
		String sendMgs;
		switch (TalkSort) {
		case 1:
			sendMgs = getString(R.string.applock_pwd_body_talk1);
			break;
		case 2:
			sendMgs = getString(R.string.applock_pwd_body_talk2);
			break;
		case 3:
			sendMgs = getString(R.string.applock_pwd_body_talk3);
			break;
		case 4:
			sendMgs = getString(R.string.applock_pwd_body_talk4);
			break;
		case 5:
			sendMgs = getString(R.string.applock_pwd_body_talk5);
			break;
		case 6:
			sendMgs = getString(R.string.applock_pwd_body_talk6);
			break;
		case 7:
			sendMgs = getString(R.string.applock_pwd_body_talk7);
			break;
		case 8:
			sendMgs = getString(R.string.applock_pwd_body_talk8);
			break;
		case 9:
			sendMgs = getString(R.string.applock_pwd_body_talk9);
			break;
		case 10:
			sendMgs = getString(R.string.applock_pwd_body_talk10);
			break;
		case 11:
			sendMgs = getString(R.string.applock_pwd_body_talk11);
			break;
		case 12:
			sendMgs = getString(R.string.applock_pwd_body_talk12);
			break;
		default:
			sendMgs = getString(R.string.applock_pwd_body_talk12);
			break;
		}
		return sendMgs;
	}

	/**
	 * Only mode 0 builds a dialog; it reads the wait in seconds from the bundle and formats it
	 * into the failure message.
	 */
	public void showWaitDialog(int mode, final Bundle args) {
		if (mode == 0) {
			long wait = args.getLong("waitTime");
			StringBuffer messageBuffer = new StringBuffer().append(getResources().getString(R.string.applock_pwd_failed, wait));
			final MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(R.string.activation_dialog_title);
			dialog.setMessageText(messageBuffer.toString());
			dialog.setSingleButton(R.string.more_activity_rate_ok, null);
			dialog.show();
			dialog.setCancelable(false);
		}
	}

	/**
	 * Clears both references so that a later startIdleTimer builds new objects, because neither a
	 * cancelled Timer nor a cancelled TimerTask can be scheduled again.
	 */
	public final void cancelIdleTimer() {
		if (idleTimer != null) {
			idleTimer.cancel();
			idleTimer = null;
		}
		if (idleTask != null) {
			idleTask.cancel();
			idleTask = null;
		}

	}

	/**
	 * Cancelling first means at most one reveal is pending at a time; the task posts message 2
	 * from the timer's thread after 2 seconds.
	 */
	public final void startIdleTimer() {
		cancelIdleTimer();

		if (idleTimer == null) {
			idleTimer = new Timer();
		}

		if (idleTask == null) {
			idleTask = new TimerTask() {
				@Override
				public void run() {
					uiHandler.sendEmptyMessage(2);
				}
			};
		}

		if (idleTimer != null && idleTask != null) {
			// One-shot schedule: the task runs once, and another reveal needs a new long press.
			idleTimer.schedule(idleTask, 2000);
		}
	}

}
