/*
 * Shows four country rows, marks the one chosen earlier with a flag, and returns the newly picked
 * index to the caller. The caller passes selectIndex in. Each row click returns a selectIndex from
 * 0 to 3 with RESULT_OK and finishes. initViews must run before showSelectedFlag, because that
 * method uses the flag fields.
 */
package ws.cysano.im.ui.telvivex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class PrivateSelectCountryActivity extends BaseActivity implements View.OnClickListener {

    public ImageView usaFlag, chinaFlag, canadaFlag, mexicoFlag;

    /**
     * Makes one flag visible and hides none, so the other flags keep their layout visibility.
     * Indexes 0, 1 and 3 map to the usa, china and mexico flags; every other value, 2 included,
     * falls through to the canada flag. With no extra, the default 0 marks usa, and with a null
     * intent nothing is marked.
     */
    public final void showSelectedFlag() {
        Intent intent = getIntent();
        if (intent != null) {
            int selectIndex = intent.getIntExtra("selectIndex", 0);
            if (selectIndex == 0) {
                usaFlag.setVisibility(View.VISIBLE);
            } else if (selectIndex == 1) {
                chinaFlag.setVisibility(View.VISIBLE);
            } else if (selectIndex == 3) {
                mexicoFlag.setVisibility(View.VISIBLE);
            } else {
                canadaFlag.setVisibility(View.VISIBLE);
            }
        }

    }

    public final void initViews() {
        usaFlag = (ImageView) findViewById(R.id.private_select_country_usa_imageview);
        chinaFlag = (ImageView) findViewById(R.id.private_select_country_china_imageview);
        canadaFlag = (ImageView) findViewById(R.id.private_select_country_canada_imageview);
        mexicoFlag = (ImageView) findViewById(R.id.private_select_country_mexico_imageview);
    }

    @Override
    public void onClick(View v) {
        // Each row click shows its own flag, hides the rest and returns its index: usa 0, china 1,
        // canada 2, mexico 3, the same mapping showSelectedFlag reads. The back button finishes
        // without setResult, so the caller receives RESULT_CANCELED.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;

            case R.id.private_select_country_usa_relativelayout:
                usaFlag.setVisibility(View.VISIBLE);
                chinaFlag.setVisibility(View.GONE);
                canadaFlag.setVisibility(View.GONE);
                mexicoFlag.setVisibility(View.GONE);
                intent.putExtra("selectIndex", 0);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.private_select_country_china_relativelayout:
                usaFlag.setVisibility(View.GONE);
                chinaFlag.setVisibility(View.VISIBLE);
                canadaFlag.setVisibility(View.GONE);
                mexicoFlag.setVisibility(View.GONE);
                intent.putExtra("selectIndex", 1);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.private_select_country_canada_relativelayout:
                usaFlag.setVisibility(View.GONE);
                chinaFlag.setVisibility(View.GONE);
                canadaFlag.setVisibility(View.VISIBLE);
                mexicoFlag.setVisibility(View.GONE);
                intent.putExtra("selectIndex", 2);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.private_select_country_mexico_relativelayout:
                usaFlag.setVisibility(View.GONE);
                chinaFlag.setVisibility(View.GONE);
                canadaFlag.setVisibility(View.GONE);
                mexicoFlag.setVisibility(View.VISIBLE);
                intent.putExtra("selectIndex", 3);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, otherwise Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_private_select_country);
        setCommonTitle(getString(R.string.private_forward_country));
        initViews();
        showSelectedFlag();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
