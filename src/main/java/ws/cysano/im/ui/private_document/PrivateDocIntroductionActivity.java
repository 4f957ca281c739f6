package ws.cysano.im.ui.private_document;

import android.os.Bundle;
import android.view.View;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * The introduction to private documents, opened from the question mark of the document and
 * Dropbox lists. A tap anywhere closes it.
 */
public class PrivateDocIntroductionActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_private_introduction);
        setTitle(R.string.privatedoc_title);
        findViewById(android.R.id.content).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
