/*
 * Final confirmation screen of the hide-mode setup, opened with the "isSetted" extra. On open it
 * clears the test flags "hideTestMode" and "callLaunched" and drops "directLogin". With "isSetted"
 * true, the set button hides the app through HideAppUtil, marks hide mode on in both the session's
 * chat settings and the stored settings, and closes, while back clears the saved launch key.
 * Without the extra, either button just closes the screen, and the set button first shows a toast.
 */
package ws.cysano.im.ui.hidemode;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.telvivex.db.PreferenceStore;
import app.session.UserSession;
import app.config.SecuritySettings;
import app.launcher.HideAppUtil;
import app.util.ToastUtils;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class HideSetActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Copied from the "isSetted" intent extra in onCreate. It is false when the extra is absent,
     * which selects the branch that never hides the app.
     */
    public boolean hideModeOn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.hide_set);
        setCommonTitle(HideSetActivity.this.getString(R.string.hiddenmode_set));
        initViews();

        // Resetting both flags here stops later checks of them from sending the user to this
        // screen again.
        PreferenceStore.putBoolean2("hideTestMode", false, this);
        PreferenceStore.putBoolean2("callLaunched", false, this);

        if(PreferenceStore.getFlag("directLogin", this)){
            PreferenceStore.putBoolean2("directLogin", false, this);
        }

        Intent intent = this.getIntent();
        if(intent != null){
            hideModeOn = intent.getBooleanExtra("isSetted", false);
        }
    }

    public final void initViews(){

        Button setBtn = (Button) findViewById(R.id.hide_set_btn);
        setBtn.setOnClickListener(this);

        //给提示文本设置部分颜色
        TextView hintTxt = (TextView) findViewById(R.id.hide_set_hint);
        String allStr = this.getString(R.string.hiddenmode_attention);
        CharSequence style = new SpannableString(allStr);
        String colorStr = getString(R.string.hiddenmode_attention2);
        // When the highlighted phrase is not inside the full hint, indexOf gives -1 and the plain
        // text is shown. Otherwise only the characters from start to start plus the phrase length
        // are coloured.
        int start = allStr.indexOf(colorStr);
        if (-1 != start) {
            ((SpannableString)style).setSpan(
                    new ForegroundColorSpan(getResources().getColor(
                            R.color.chat_item_listview_item_time)),
                    start,
                    start + colorStr.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            hintTxt.setText(style);
        } else {
            hintTxt.setText(allStr);
        }
    }

    @Override
    public void onClick(View view){

        HideAppUtil hideAppUtil = new HideAppUtil();

        int id = view.getId();

        if (hideModeOn==true){
            if(id == R.id.common_title_back_rl){
                // Backing out at this step removes the launch key that was saved earlier, so no
                // key is kept for a hide mode that was never turned on.
                hideAppUtil.clearLaunchKey(this);
                finish();
            }else if(id == R.id.hide_set_btn){
                hideAppUtil.hideApp(this);
                enableHideMode();
                ToastUtils.showToastResId(this,R.string.hiddenmode_has_on);
                finish();
            }
        }
        else {

            if(id == R.id.common_title_back_rl){
                finish();
            }else if(id == R.id.hide_set_btn){
                ToastUtils.showToastResId(this,R.string.hiddenmode_try_over);
                finish();
            }
        }
    }

    public final void enableHideMode(){
        // The settings object is changed, persisted through SecuritySettings.setHideMode and then
        // set back on the session, so the stored flag and the session agree.
        UserSession session = UserSession.getInstance();
        SecuritySettings chatSettings = session.getChatSettings();
        chatSettings.hideMode = true;
        SecuritySettings.setHideMode(true, this);
        session.setChatSettings(chatSettings);
    }
}
