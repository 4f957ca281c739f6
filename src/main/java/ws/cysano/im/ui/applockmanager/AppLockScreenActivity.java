/*
 * Previews one lock screen style for a package and, once confirmed, stores that style as the
 * package's lock screen. initViews reads the "screentype" and "packageName" extras and shows
 * exactly one of three layouts: a speech-bubble body layout for types 7–8, a code layout with
 * fixed crash-log text for types 9–10, and a picture layout with a decoded bitmap background for
 * every other type. Tapping a shape flips 7↔8 or 9↔10 in place by rewriting screenType, so a later
 * OK saves the variant on screen. The OK path may stop at an upgrade or close-password dialog.
 * Otherwise it calls saveLockData, returns result 1 and finishes.
 */
package ws.cysano.im.ui.applockmanager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.telvivex.db.LockAppTable;
import app.session.UserSession;
import app.applock.AppLockManager;
import app.ui.dialog.MessageDialog;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.applockmanager.LockAppData;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class AppLockScreenActivity extends BaseActivity implements View.OnClickListener {
    public static int screenTypeOne = 1;
    public static int screenTypeTwo = 2;
    public static int screenTypeThree = 3;
    public static int screenTypeFour = 4;
    public static int screenTypeFive = 5;
    public static int screenTypeSix = 6;
    public static int screenTypeSeven = 7;
    public static int screenTypeEight = 8;
    public static int screenTypeNine = 9;
    public static int screenTypeTen = 10;

    public RelativeLayout pictureLayout;
    public RelativeLayout codeLayout;
    public RelativeLayout bodyLayout;

    public RelativeLayout bodyShapeLayout;
    public TextView bodyChbgText;
    public EditText bodyTalkText;

    public RelativeLayout codeShapeLayout;
    public TextView codeChbgText;

    public TextView codeText;
    public TextView codeDestitleText;
    public View codeLine;
    public TextView codeDesText;

    /**
     * Stays 0 until initViews reads the extra; a missing "screentype" key also gives 0 from
     * Bundle.getInt, which falls to the picture branch with resource 0.
     */
    public int screenType = 0;
    /**
     * Index 1–7 of the last bubble string shown; starting at 0 makes the first nextTalkText call
     * yield string 1.
     */
    public int talkIndex = 0;
    /**
     * Set only in the picture branch of initViews and kept so onDestroy can recycle it; it stays
     * null for body and code types.
     */
    public Bitmap backgroundBitmap = null;
    /**
     * Package whose LockAppData row saveLockData updates, from the "packageName" extra.
     */
    public String lockedPackage = "";

    /**
     * Both this activity and AppLockSettingActivity feed this value to
     * AppLockManager.decodeBitmap, so picture previews follow this mapping alone: the three colours
     * and three pictures of the choice screen, and for the body and code types the shape each one
     * shows. Any other type has no picture (0).
     */
    public static int getPictureIndex(int screentype) {
        switch (screentype) {
            case 1:
                return R.drawable.applock_color1;
            case 2:
                return R.drawable.applock_color2;
            case 3:
                return R.drawable.applock_color3;
            case 4:
                return R.drawable.applock_picture1;
            case 5:
                return R.drawable.applock_picture2;
            case 6:
                return R.drawable.applock_picture3;
            case 7:
            case 9:
                return R.drawable.applock_screen_shape_white;
            case 8:
                return R.drawable.applock_screen_shape_black;
            case 10:
                return R.drawable.applock_screen_shape_yellow;
            default:
                return 0;
        }
    }

    /**
     * Every findViewById here resolves against the applock_screen layout, so this must run after
     * setContentView. It then makes one of the three layouts visible, hides the other two and
     * colours the shown one for screenType.
     */
    public final void initViews() {
        Intent intent = getIntent();
        screenType = (intent.getExtras()).getInt("screentype");
        lockedPackage = intent.getStringExtra("packageName");

        pictureLayout = (RelativeLayout) this.findViewById(R.id.applock_screen_picture_relativelayout);
        codeLayout = (RelativeLayout) this.findViewById(R.id.applock_screen_code_relativelayout);
        bodyLayout = (RelativeLayout) this.findViewById(R.id.applock_screen_body_relativelayout);

        bodyShapeLayout = (RelativeLayout) this.findViewById(R.id.applock_screen_body_shape_relativelayout);
        bodyChbgText = (TextView) this.findViewById(R.id.applock_screen_body_chbg_txt);
        bodyTalkText = (EditText) this.findViewById(R.id.applock_screen_body_talktxt);

        codeShapeLayout = (RelativeLayout) this.findViewById(R.id.applock_screen_code_shape_relativelayout);
        codeChbgText = (TextView) this.findViewById(R.id.applock_screen_code_chbg_txt);

        codeText = (TextView) this.findViewById(R.id.applock_screen_code_txt);
        // Fixed multi-line Android crash-log text for the code layout; it is set for every type,
        // but only types 9 and 10 make that layout visible.
        codeText.setText("E/AndroidRuntime( 5196): FATAL EXCEPTION: main\n" +
                "E/AndroidRuntime( 5196): java.lang.StackOverflowError\n" +
                "E/AndroidRuntime( 5196):    at android.text.Styled.measureText(Styled.java:430)\n" +
                "E/AndroidRuntime( 5196):    at android.view.View.draw(View.java:6740)\n" +
                "E/AndroidRuntime( 5196):    at android.view.View.draw(View.java:6743)\n" +
                "E/AndroidRuntime( 5196):    at android.view.ViewGroup.dispatchDraw(ViewGroup.java:1367)\n" +
                "E/AndroidRuntime( 5196):    at android.view.View.draw(View.java:6743)\n" +
                "W/ActivityManager(   71):   Force finishing activity com.baidu.test/.CloudDemActivity\n" +
                "W/WindowManager(   71): No window to dispatch pointer action 1");
        codeDestitleText = (TextView) this.findViewById(R.id.applock_screen_code_destitle_txt);
        codeLine = this.findViewById(R.id.applock_screen_code_line);
        codeDesText = (TextView) this.findViewById(R.id.applock_screen_code_des_txt);

        // Types 7 and 8 differ only in colours: 7 is white shape, text and bubble on black, and 8
        // is the inverse with black on white.
        if (screenType == screenTypeSeven || screenType == screenTypeEight) {
            bodyLayout.setVisibility(View.VISIBLE);
            pictureLayout.setVisibility(View.GONE);
            codeLayout.setVisibility(View.GONE);

            if (screenType == screenTypeEight) {
                bodyLayout.setBackgroundColor(getResources().getColor(R.color.text_white));
                bodyShapeLayout.setBackgroundResource(R.drawable.applock_screen_shape_black);
                bodyChbgText.setTextColor(getResources().getColor(R.color.black));

                bodyTalkText.setBackgroundResource(R.drawable.applock_talk_b);
                bodyTalkText.setTextColor(getResources().getColor(R.color.black));
            } else if (screenType == screenTypeSeven) {
                bodyLayout.setBackgroundColor(getResources().getColor(R.color.black));
                bodyShapeLayout.setBackgroundResource(R.drawable.applock_screen_shape_white);
                bodyChbgText.setTextColor(getResources().getColor(R.color.text_white));

                bodyTalkText.setBackgroundResource(R.drawable.applock_talk_w);
                bodyTalkText.setTextColor(getResources().getColor(R.color.text_white));
            }

            // The bubble is shown and filled at once, so string 1 appears without waiting for a
            // tap on the body image.
            bodyTalkText.setVisibility(View.VISIBLE);
            showNextTalk();
        } else if (screenType == screenTypeNine || screenType == screenTypeTen) {
            // Type 9 styles the text, divider and shape white on black, and type 10 yellow on
            // blue; the crash text is the same for both.
            codeLayout.setVisibility(View.VISIBLE);
            bodyLayout.setVisibility(View.GONE);
            pictureLayout.setVisibility(View.GONE);

            if (screenType == screenTypeTen) {
                codeLayout.setBackgroundColor(getResources().getColor(R.color.text_blue));
                codeText.setTextColor(getResources().getColor(R.color.text_yellow));
                codeDestitleText.setTextColor(getResources().getColor(R.color.text_yellow));
                codeLine.setBackgroundColor(getResources().getColor(R.color.text_yellow));
                codeDesText.setTextColor(getResources().getColor(R.color.text_yellow));

                codeShapeLayout.setBackgroundResource(R.drawable.applock_screen_shape_yellow);
                codeChbgText.setTextColor(getResources().getColor(R.color.text_yellow));
            } else if (screenType == screenTypeNine) {
                codeLayout.setBackgroundColor(getResources().getColor(R.color.black));
                codeText.setTextColor(getResources().getColor(R.color.text_white));
                codeDestitleText.setTextColor(getResources().getColor(R.color.text_white));
                codeLine.setBackgroundColor(getResources().getColor(R.color.text_white));
                codeDesText.setTextColor(getResources().getColor(R.color.text_white));

                codeShapeLayout.setBackgroundResource(R.drawable.applock_screen_shape_white);
                codeChbgText.setTextColor(getResources().getColor(R.color.text_white));
            }


        } else {
            // Types 0–6 and any value above 10 land here; getPictureIndex gives 1–3 a colour, 4–6
            // a picture and anything else 0.
            pictureLayout.setVisibility(View.VISIBLE);
            bodyLayout.setVisibility(View.GONE);
            codeLayout.setVisibility(View.GONE);
            int pictureRes = getPictureIndex(screenType);

            try {
                // A null result or a thrown exception leaves the layout's background from the XML
                // in place; a successful bitmap is kept in the field for recycling.
                backgroundBitmap = AppLockManager.decodeBitmap(this, pictureRes, 2);
                if (backgroundBitmap != null)
                    pictureLayout.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
            } catch (Exception e) {
            }
        }

    }

    /**
     * Does nothing unless LockAppTable already has a row for pkgName. The type is stored as
     * decimal text, so 9 becomes "9", which AppLockSettingActivity later reads back with
     * Integer.parseInt after checking lock mode 1. For types 7–10 the show-password flag is forced
     * to 1; for 1–6 the row's existing flag is kept. updateLockApp then writes the row for the
     * current user id.
     */
    public final void saveLockData(String pkgName, int screenType) {
        LockAppData lockApp = LockAppTable.getLockInfo(pkgName);
        if (lockApp != null) {
            lockApp.setLabel(screenType + "");//screen Type
            if (screenType == screenTypeSeven || screenType == screenTypeEight
                    || screenType == screenTypeNine || screenType == screenTypeTen) {
                lockApp.setFlags(1);//show password
            }

            lockApp.setLockMode(1);//lock screen
            AppLockManager.getInstance(this).updateLockApp(UserSession.getInstance().getCurrentUserId(), pkgName, lockApp);
        }

    }

    /**
     * Type 0 explains the premium limit and offers the upgrade screen. Type 1 asks for
     * confirmation before saving a type that has no close password set. Both build the same
     * MessageDialog, which is shown at the end.
     */
    public void showNoticeDialog(int type, Bundle args) {

        final MessageDialog dialog = new MessageDialog(AppLockScreenActivity.this);

        if (type == 0) {
            dialog.setTitle(R.string.applock_dialog_note_title);
            StringBuffer sb = new StringBuffer();
            sb.append(getResources().getString(R.string.private_premium_tip));
            dialog.setMessageText(sb.toString());

            dialog.setNegativeButton(R.string.more_activity_rate_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Opens AdvancedVersionActivity without finishing, so this preview stays underneath on
            // the back stack.
            dialog.setPositiveButton(R.string.applock_manager_more_dlgbtn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Intent intent = new Intent(AppLockScreenActivity.this,
                            AdvancedVersionActivity.class);
                    startActivity(intent);
                }
            });
        }


        if (type == 1) {
            dialog.setTitle(R.string.applock_dialog_note_title);
            StringBuffer sb = new StringBuffer();
            sb.append(getResources().getString(R.string.applock_screen_close_passwd));
            dialog.setMessageText(sb.toString());
            dialog.setNegativeButton(R.string.more_activity_rate_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setPositiveButton(R.string.more_activity_rate_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves the current screenType, which may have been toggled since start, and
                    // returns result 1, the same ending as the direct OK path in onClick.
                    saveLockData(lockedPackage, screenType);

                    Toast.makeText(AppLockScreenActivity.this, getString(R.string.applock_screen_setok), Toast.LENGTH_SHORT).show();
                    Intent result = new Intent();
                    AppLockScreenActivity.this.setResult(1, result);
                    finish();
                }
            });
        }

        dialog.show();
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.applock_screen_body_img:
                bodyTalkText.setVisibility(View.VISIBLE);
                showNextTalk();
                break;
            case R.id.applock_screen_cancel_relativelayout:
            case R.id.applock_screen_cancel_btn:
                this.finish();
                break;
            case R.id.applock_screen_ok_relativelayout:
            case R.id.applock_screen_ok_btn:

                // The checks run in order. Any type above 3 is blocked with the upgrade dialog
                // while isTrialExpired is true. Types above 6 also need a close password, and
                // without one dialog 1 asks first. Types 1–3, and 4–6 when the trial is not
                // expired, are saved at once. Example: type 8 with the trial not expired and no
                // close password shows dialog 1; with the password set, it saves and finishes.
                if (screenType > 3 && AppLockManager.isTrialExpired(AppLockScreenActivity.this)) {
                    showNoticeDialog(0, null);
                } else if (screenType > 6) {
                    if (!AppLockManager.isClosePasswdSet(AppLockScreenActivity.this)) {
                        showNoticeDialog(1, null);
                    } else {
                        saveLockData(lockedPackage, screenType);

                        Toast.makeText(this, getString(R.string.applock_screen_setok), Toast.LENGTH_SHORT).show();
                        Intent result = new Intent();
                        // Result code 1 is Activity.RESULT_FIRST_USER, not RESULT_OK, so a caller
                        // must test for 1.
                        this.setResult(1, result);
                        finish();
                    }
                } else {
                    saveLockData(lockedPackage, screenType);
                    Toast.makeText(this, getString(R.string.applock_screen_setok), Toast.LENGTH_SHORT).show();
                    Intent result = new Intent();
                    this.setResult(1, result);
                    finish();
                }

                break;


            // Flips between 7 and 8 and repaints. The bubble is re-set afterwards because
            // setTalkText picks the heart drawable from screenType: going from 7 to 8 swaps
            // applock_heart_w for applock_heart_b.
            case R.id.applock_screen_body_shape_relativelayout:

                if (screenType == screenTypeSeven) {
                    screenType = screenTypeEight;
                    bodyLayout.setBackgroundColor(getResources().getColor(R.color.text_white));
                    bodyShapeLayout.setBackgroundResource(R.drawable.applock_screen_shape_black);
                    bodyChbgText.setTextColor(getResources().getColor(R.color.black));

                    bodyTalkText.setBackgroundResource(R.drawable.applock_talk_b);
                    bodyTalkText.setTextColor(getResources().getColor(R.color.black));
                } else if (screenType == screenTypeEight) {
                    screenType = screenTypeSeven;
                    bodyLayout.setBackgroundColor(getResources().getColor(R.color.black));
                    bodyShapeLayout.setBackgroundResource(R.drawable.applock_screen_shape_white);
                    bodyChbgText.setTextColor(getResources().getColor(R.color.text_white));

                    bodyTalkText.setBackgroundResource(R.drawable.applock_talk_w);
                    bodyTalkText.setTextColor(getResources().getColor(R.color.text_white));
                }

                // Text set earlier by setTalkText already ends with "[love]", so this call takes
                // the second branch and only replaces the heart span.
                setTalkText(bodyTalkText.getText().toString());
                break;
            // The same in-place toggle between 9 and 10 for the code layout; it has no bubble, so
            // no text needs refreshing.
            case R.id.applock_screen_code_shape_relativelayout:

                if (screenType == screenTypeNine) {
                    screenType = screenTypeTen;
                    codeLayout.setBackgroundColor(getResources().getColor(R.color.text_blue));
                    codeText.setTextColor(getResources().getColor(R.color.text_yellow));
                    codeDestitleText.setTextColor(getResources().getColor(R.color.text_yellow));
                    codeLine.setBackgroundColor(getResources().getColor(R.color.text_yellow));
                    codeDesText.setTextColor(getResources().getColor(R.color.text_yellow));

                    codeShapeLayout.setBackgroundResource(R.drawable.applock_screen_shape_yellow);
                    codeChbgText.setTextColor(getResources().getColor(R.color.text_yellow));
                } else if (screenType == screenTypeTen) {
                    screenType = screenTypeNine;
                    codeLayout.setBackgroundColor(getResources().getColor(R.color.black));
                    codeText.setTextColor(getResources().getColor(R.color.text_white));
                    codeDestitleText.setTextColor(getResources().getColor(R.color.text_white));
                    codeLine.setBackgroundColor(getResources().getColor(R.color.text_white));
                    codeDesText.setTextColor(getResources().getColor(R.color.text_white));

                    codeShapeLayout.setBackgroundResource(R.drawable.applock_screen_shape_white);
                    codeChbgText.setTextColor(getResources().getColor(R.color.text_white));
                }

                break;


        }

    }

    /**
     * Advances talkIndex and wraps it back to 1 after 7. While isTrialExpired is true it wraps
     * after 4, so only strings 1–4 appear. Example: index 4 with the trial expired steps to 5 and
     * is reset to 1. The default case returns string 1 for any index outside 1–7.
     */
    public String nextTalkText() {
        talkIndex++;
        if (talkIndex > 7) {
            talkIndex = 1;
        }

        if (AppLockManager.isTrialExpired(AppLockScreenActivity.this)) {
            if (talkIndex > 4) {
                talkIndex = 1;
            }
        }

        String talkBody = "";

        switch (talkIndex) {
            case 1:
                talkBody = getString(R.string.applock_body_talk1);
                break;
            case 2:
                talkBody = getString(R.string.applock_body_talk2);
                break;
            case 3:
                talkBody = getString(R.string.applock_body_talk3);
                break;
            case 4:
                talkBody = getString(R.string.applock_body_talk4);
                break;
            case 5:
                talkBody = getString(R.string.applock_body_talk5);
                break;
            case 6:
                talkBody = getString(R.string.applock_body_talk6);
                break;
            case 7:
                talkBody = getString(R.string.applock_body_talk7);
                break;
            default:
                talkBody = getString(R.string.applock_body_talk1);
                break;

        }

        return talkBody;
    }

    public void showNextTalk() {
        String talkBody = nextTalkText();
        // The added space separates the text from the "[love]" marker that setTalkText appends,
        // leaving a gap before the heart image.
        setTalkText(talkBody + " ");
    }

    /**
     * The heart follows screenType: white for 7 and black for 8. The marker text is kept in the
     * string, and the image span only covers it when drawn.
     */
    public void setTalkText(String talkBody) {

        int loveRes = 0;
        if (screenType == screenTypeSeven)
            loveRes = R.drawable.applock_heart_w;

        if (screenType == screenTypeEight)
            loveRes = R.drawable.applock_heart_b;

        Drawable loveDrawable = getResources().getDrawable(loveRes);
        // ImageSpan draws a drawable within its bounds, which start empty, so the heart would not
        // show without setting them to the intrinsic size.
        loveDrawable.setBounds(0, 0, loveDrawable.getIntrinsicWidth(), loveDrawable.getIntrinsicHeight());
        ImageSpan imageSpan = new ImageSpan(loveDrawable, ImageSpan.ALIGN_BASELINE);
        SpannableString spannableString = null;

        // the "[love]" marker at the end of the text is drawn as a heart image
        if (!talkBody.contains("[love]")) {
            spannableString = new SpannableString(talkBody + "[love]");
            try {
                // Six is the length of "[love]", so the span covers exactly the appended marker.
                // Example: "Hi " (3 chars) becomes "Hi [love]" with the span on characters 3 to 9.
                spannableString.setSpan(imageSpan, talkBody.length(), talkBody.length() + 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
            }
        } else {
            spannableString = new SpannableString(talkBody);

            try {
                // Text that already contains the marker, such as the current bubble text re-set by
                // the shape toggle, gets the span on its last six characters.
                spannableString.setSpan(imageSpan, talkBody.length() - 6, talkBody.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
            }
        }

        bodyTalkText.setText(spannableString);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applock_screen);
        initViews();
    }

    @Override
    public void onDestroy() {
        // Frees the pixel memory of the picture background decoded in initViews; for body and code
        // types the field is null and nothing is recycled.
        if (backgroundBitmap != null)
            backgroundBitmap.recycle();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
