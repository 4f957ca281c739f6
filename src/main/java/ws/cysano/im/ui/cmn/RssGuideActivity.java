/*
 * Shows a first-run guide. On creation it makes sure builtin RSS sources are in the table and sets
 * the session's first-run and wifi-only flags, which onDestroy clears again. The back key is
 * swallowed, so the close button is the only way on; it opens the news list and finishes this
 * activity.
 */
package ws.cysano.im.ui.cmn;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import app.telvivex.db.RssSourceTable;
import app.session.UserSession;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.CmnBaseActivity;

/**
 * Activity class when first used.
 */
public class RssGuideActivity extends CmnBaseActivity implements View.OnClickListener {

    public Button closeButton = null;

    /**
     * Called after initViews in onCreate; the flags stay true for as long as this activity lives.
     */
    public final void initAppState() {
        RssSourceTable.insertBuildInSourcesIfNeeded(this);

        UserSession.getInstance().isWifiOnly = true;
        UserSession.getInstance().isFirstRun = true;
    }

    public final void initViews() {
        this.setContentView(R.layout.cmn_guide);
        closeButton = (Button) findViewById(R.id.cmn_guide_close_button);
    }

    public final void bindListeners() {
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            Intent intent = new Intent(RssGuideActivity.this, RssNewsListActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initAppState();
        bindListeners();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        UserSession.getInstance().isWifiOnly = false;
        UserSession.getInstance().isFirstRun = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Returning true consumes back, so the guide cannot be dismissed without the close
            // button; other keys get the default handling.
            return true;

        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

}
