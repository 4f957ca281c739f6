/*
 * Shows a preset group prompt. When the add button is tapped, it opens GroupNewActivity with the
 * title text as the default name and the preset type taken from its own intent. It then finishes,
 * so going back from the new-group screen does not return here.
 */
package ws.cysano.im.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class GroupPresetActivity extends BaseActivity implements View.OnClickListener {
    public TextView textView;
    public ImageView imageView;
    public Button addButton;
    public int presetType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.group_reset_layout);

        setCommonTitle("tip");
        initViews();
        loadPresetType();

    }

    public final void loadPresetType() {
        // Defaults to 0 when the extra is absent, and is forwarded unchanged to GroupNewActivity.
        presetType = getIntent().getIntExtra("GroupPresetType", 0);
    }

    public final void initViews() {
        addButton = (Button) findViewById(R.id.add_button);
        addButton.setOnClickListener(this);

        textView = (TextView) findViewById(R.id.text_view);
        imageView = (ImageView) findViewById(R.id.image_view);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.add_button:
                // add circle activity
                Intent intent = new Intent(this, GroupNewActivity.class);
                TextView titleTextView = (TextView) findViewById(R.id.common_title_tv);
                // Reads whatever text the common title view shows at tap time and uses it as the
                // suggested group name.
                String defaultName = titleTextView.getText().toString();
                intent.putExtra("DefaultName", defaultName);
                intent.putExtra("GroupPresetType", presetType);

                startActivity(intent);
                // Finishing leaves the new-group screen in place of this one in the back stack.
                finish();
                break;
            default:
                break;

        }

    }
}
