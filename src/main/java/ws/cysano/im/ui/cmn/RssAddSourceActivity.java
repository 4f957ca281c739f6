/*
 * Lets the user add an RSS source by name and url. onCreate builds the views and then binds the
 * click handler. onClick checks the fields, stores a new RssSource through RssSourceTable, and
 * closes with RESULT_OK when the save succeeds, so the caller can reload its list when that result
 * arrives. A failed save keeps the screen open.
 */
package ws.cysano.im.ui.cmn;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.telvivex.db.RssSourceTable;
import rss.model.RssSource;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.ClickRelativelayout;
import ws.cysano.im.ui.view.CmnBaseActivity;

/**
 * Add source activity.
 */
public class RssAddSourceActivity extends CmnBaseActivity implements View.OnClickListener {

    public EditText nameEditText = null;
    public EditText urlEditText = null;
    public Button verifyButton = null;

    public ClickRelativelayout backLayout = null;
    public TextView titleView = null;
    public Button infoButton = null;

    /**
     * Must run before bindListeners, which dereferences verifyButton. The header views are looked
     * up inside the included top layout, and the info button is hidden because this screen has no
     * action for it.
     */
    public final void initViews() {
        this.setContentView(R.layout.cmn_rss_add_source);
        nameEditText = (EditText) findViewById(R.id.cmn_rss_add_source_name_edittext);
        urlEditText = (EditText) findViewById(R.id.cmn_rss_add_source_url_edittext);
        verifyButton = (Button) findViewById(R.id.cmn_rss_add_source_verify);

        RelativeLayout head = (RelativeLayout) findViewById(R.id.cmn_rss_add_source_top_layout);
        backLayout = (ClickRelativelayout) head.findViewById(R.id.cmn_rss_head_back_layout);
        backLayout.setBtn((Button)head.findViewById(R.id.cmn_rss_head_back_btn));
        titleView = (TextView) head.findViewById(R.id.cmn_rss_head_title_textview);
        infoButton = (Button) head.findViewById(R.id.cmn_rss_head_info_img);
        titleView.setText(getString(R.string.cmn_rss_add_source_title));
        infoButton.setVisibility(View.INVISIBLE);
    }

    public final void bindListeners() {
        verifyButton.setOnClickListener(this);
    }

    /**
     * verifyButton gets this listener in bindListeners; the back button reaches it through its
     * layout's android:onClick.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cmn_rss_add_source_verify:
            String name = nameEditText.getText().toString();
            String url = urlEditText.getText().toString();

            // If either field is left empty, a toast is shown and nothing is saved; text made only
            // of spaces is not treated as empty.
            if (name == null || url == null || "".equals(name) || "".equals(url)) {
                Toast.makeText(this, getString(R.string.Key_6089_cmn_rss_add_source_empty), Toast.LENGTH_LONG).show();
            } else {
                RssSource source = new RssSource();
                source.name = name;
                source.url = url;
                
                if(!url.startsWith("http://") && !url.startsWith("https://")) {
                    source.url = "http://" + url;
                }

                // Only a true return from saveSource ends the activity with RESULT_OK; otherwise
                // the added toast is shown and the entered text stays in place.
                if (RssSourceTable.saveSource(source, this)) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(this, getString(R.string.Key_6090_cmn_rss_add_source_added), Toast.LENGTH_LONG).show();
                }

            }
            break;
        case R.id.cmn_rss_head_back_btn:
            finish();
            break;
        default:
            break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        bindListeners();
    }
}
