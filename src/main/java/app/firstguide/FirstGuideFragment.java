/*
 * Shows one page of the first-run guide, and its start button leaves the guide for sign-in or
 * vault setup. onCreate reads the page number ("Mode") from the arguments, or from saved state
 * when there are none, and setPageLayout turns it into layoutRes. onCreateView then inflates that
 * layout, so layoutRes must be set before the view is created. A start-button click finishes the
 * activities in ActivityStack and routes on whether any row exists in KexinUserTable, also setting
 * the session's premium flag.
 */
package app.firstguide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import app.telvivex.db.PreferenceStore;
import app.telvivex.db.KexinUserTable;
import app.session.ActivityStack;
import app.session.UserSession;
import app.util.Logger;
import app.util.TextUtil;

import java.util.Date;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.login_registe.vault.VaultSetupPasswordActivity;

public class FirstGuideFragment extends Fragment implements View.OnClickListener {
    public int layoutRes;
    public int screenWidth, screenHeight, designWidth, designHeight;

    /**
     * Returns true when the stored running-time mark is more than four minutes in the past.
     */
    private boolean isAppKilledRecently(Context ct) {
        // The mark is a millisecond timestamp stored as a string; no mark gives false.
        String mark = PreferenceStore.getString2("cysano_app_normal_running_time_mark", ct);
        if (TextUtil.isEmpty(mark)) {
            return false;
        }
        // minute is 60000 ms, so the threshold below is 240000 ms: a mark 5 minutes old gives
        // 300000 and true, and one exactly 4 minutes old gives false.
        long minute = 1000 * 60;
        long differValue;
        // 判断是否超过选择的　时间
        long nowTimeVaule = new Date().getTime();// current time
        // A non-numeric mark makes parseLong throw NumberFormatException.
        long markValue = Long.parseLong(mark);
        // A mark equal to or later than now returns false, so a timestamp in the future never
        // counts.
        if (markValue < nowTimeVaule) {
            differValue = nowTimeVaule - markValue;
        } else {
            return false;
        }

        // 检测时间间隔
        if (differValue > minute * 4) {
            Logger.logInfo("FgPageOneFragment", "isInvalidateKillCysano: differValue=" + differValue + " nowTime = "
                    + nowTimeVaule + " timeMark=" + mark);
            return true;
        }
        return false;
    }

    private void navigateToNextScreen(Context ct) {
        UserSession session = UserSession.getInstance();

        // Any stored account sends the user to sign-in; an empty table starts vault password setup
        // instead.
        int userCount = KexinUserTable.countAll(ct);
        Logger.logDebug("FgPageOneFragment", "judgeToStartNextActivity  userCount=" + userCount);
        if (userCount > 0) {//has register account
            session.premium = false;
            Intent intent = new Intent(ct, SignInActivity.class);
            // Tells the sign-in screen whether the running-time mark is more than four minutes
            // old.
            intent.putExtra("popInvalidateKillCysanoDialog", isAppKilledRecently(ct));
            this.startActivity(intent);
        } else {
            // A fresh setup marks the shared session as premium, while the existing-account branch
            // above clears it.
            session.premium = true;
            Intent intent = new Intent();
            intent.setClass(ct, VaultSetupPasswordActivity.class);
            // Carries the string FgPageOneFragment under the key activity.
            intent.putExtra("activity", "FgPageOneFragment");
            this.startActivity(intent);
        }
    }

    private void setPageLayout(int mode) {
        // Modes 0 to 5 map to six page layouts; any other mode leaves layoutRes unchanged, at 0 if
        // it was never set.
        switch (mode) {
            case 0:
                layoutRes = R.layout.vault_firstguide_page1_layout;
                break;
            case 1:
                layoutRes = R.layout.vault_firstguide_page2_layout;
                break;
            case 2:
                layoutRes = R.layout.vault_firstguide_page3_layout;
                break;
            case 3:
                layoutRes = R.layout.vault_firstguide_page4_layout;
                break;
            case 4:
                layoutRes = R.layout.vault_firstguide_page5_layout;
                break;
            case 5:
                layoutRes = R.layout.vault_firstguide_page6_layout;
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params on the page layout's root element are not
        // applied.
        View view = inflater.inflate(layoutRes, null);
        // The start button that leaves the guide goes to this fragment's onClick; a page layout
        // without it is skipped.
        View startButton = view.findViewById(R.id.page6_start_btn);
        if (startButton != null) {
            startButton.setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int mMode;
        Bundle args = getArguments();
        // Screen size comes from the default display, reached through the application context held
        // by UserSession, and is kept next to a fixed 720 by 1280 design size.
        WindowManager wm = (WindowManager) UserSession.getInstance().getAppContext().getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();
        designWidth = 720;
        designHeight = 1280;
        // Arguments win over saved state, and FirstGuidePagerAdapter always sets arguments, so
        // saved state is read only for a fragment created without them.
        if (args != null) {
            mMode = args.getInt("Mode");
            setPageLayout(mMode);
        } else if (savedInstanceState != null) {
            mMode = savedInstanceState.getInt("Mode");
            setPageLayout(mMode);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Mode", layoutRes);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        Context ct;
        if (view.getId() == R.id.page6_start_btn) {
            // Tracked activities are finished first, and then the next screen is started using the
            // application context.
            ActivityStack.getInstance().finishAll();
            ct = getActivity().getApplicationContext();
            navigateToNextScreen(ct);
        }
    }
}
