/*
 * Lets the user pick a lock-screen style from colour and picture thumbnails, then opens
 * AppLockScreenActivity in that style. onCreate inflates the layout and findViews caches the
 * thumbnail views. onClick maps each view id to a screen-type constant stored under "screentype",
 * copies in every extra of the intent that started this screen, and starts the lock screen with
 * request code 1. When the lock screen returns result code 1, this chooser finishes as well. Other
 * result codes keep it open so another style can be chosen. The back control returns RESULT_OK
 * with an empty intent.
 */
package ws.cysano.im.ui.applockmanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class AppLockChoiceActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * The thumbnail fields are null until findViews runs from onCreate.
     */
    public ImageView pictureChoice1;
    public ImageView pictureChoice2;

    public ImageView pictureChoice3;

    public ImageView colorChoice1;

    public ImageView colorChoice2;

    public ImageView colorChoice3;

    /**
     * Starts false and becomes true on the first onResume. The shown code never sets it back to
     * false, so once true it stays true for the life of the instance.
     */
    public boolean resumed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applock_choice);
        findViews();
    }

    /**
     * This must run after setContentView, since findViewById only searches the layout that has
     * already been inflated.
     */
    public final void findViews() {
        pictureChoice1 = (ImageView) findViewById(R.id.applock_choice_picture1);
        pictureChoice2 = (ImageView) findViewById(R.id.applock_choice_picture2);
        pictureChoice3 = (ImageView) findViewById(R.id.applock_choice_picture3);

        colorChoice1 = (ImageView) findViewById(R.id.applock_choice_color1);
        colorChoice2 = (ImageView) findViewById(R.id.applock_choice_color2);
        colorChoice3 = (ImageView) findViewById(R.id.applock_choice_color3);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.applock_choice_back_btn:
                // An empty Intent is sent, so the caller sees success but no extras.
                setResult(RESULT_OK, new Intent());
                finish();
                break;

            case R.id.applock_choice_color1:
                Intent intent = new Intent();
                intent.setClass(this, AppLockScreenActivity.class);
                // "screentype" is added before the caller's extras. putExtras merges keys, so if
                // the incoming intent already carries "screentype", that value replaces the one
                // set here.
                Bundle bundle = new Bundle();
                bundle.putInt("screentype", AppLockScreenActivity.screenTypeOne);
                intent.putExtras(bundle);
                intent.putExtras(getIntent());
                // Request code 1 is sent with every style, so onActivityResult cannot tell which
                // thumbnail started the lock screen.
                startActivityForResult(intent, 1);
                break;

            case R.id.applock_choice_color2:
                Intent intent2 = new Intent();
                intent2.setClass(this, AppLockScreenActivity.class);
                Bundle bundle2 = new Bundle();
                bundle2.putInt("screentype", AppLockScreenActivity.screenTypeTwo);
                intent2.putExtras(bundle2);
                intent2.putExtras(getIntent());
                startActivityForResult(intent2, 1);
                break;

            case R.id.applock_choice_color3:
                Intent intent3 = new Intent();
                intent3.setClass(this, AppLockScreenActivity.class);
                Bundle bundle3 = new Bundle();
                bundle3.putInt("screentype", AppLockScreenActivity.screenTypeThree);
                intent3.putExtras(bundle3);
                intent3.putExtras(getIntent());
                startActivityForResult(intent3, 1);
                break;


            // Picture thumbnails map to screenTypeFour through screenTypeSix, and colour
            // thumbnails map to screenTypeOne through screenTypeThree.
            case R.id.applock_choice_picture1:
                Intent intent4 = new Intent();
                intent4.setClass(this, AppLockScreenActivity.class);
                Bundle bundle4 = new Bundle();
                bundle4.putInt("screentype", AppLockScreenActivity.screenTypeFour);
                intent4.putExtras(bundle4);
                intent4.putExtras(getIntent());
                startActivityForResult(intent4, 1);
                break;


            case R.id.applock_choice_picture2:
                Intent intent5 = new Intent();
                intent5.setClass(this, AppLockScreenActivity.class);
                Bundle bundle5 = new Bundle();
                bundle5.putInt("screentype", AppLockScreenActivity.screenTypeFive);
                intent5.putExtras(bundle5);
                intent5.putExtras(getIntent());
                startActivityForResult(intent5, 1);
                break;


            case R.id.applock_choice_picture3:
                Intent intent6 = new Intent();
                intent6.setClass(this, AppLockScreenActivity.class);
                Bundle bundle6 = new Bundle();
                bundle6.putInt("screentype", AppLockScreenActivity.screenTypeSix);
                intent6.putExtras(bundle6);
                intent6.putExtras(getIntent());
                startActivityForResult(intent6, 1);
                break;


            // The two special images map to screenTypeEight (body image) and screenTypeNine (code
            // image).
            case R.id.applock_choice_special_body_img:
                Intent intent7 = new Intent();
                intent7.setClass(this, AppLockScreenActivity.class);
                Bundle bundle7 = new Bundle();
                bundle7.putInt("screentype", AppLockScreenActivity.screenTypeEight);
                intent7.putExtras(bundle7);
                intent7.putExtras(getIntent());
                startActivityForResult(intent7, 1);
                break;


            case R.id.applock_choice_special_code_img:
                Intent intent8 = new Intent();
                intent8.setClass(this, AppLockScreenActivity.class);
                Bundle bundle8 = new Bundle();
                bundle8.putInt("screentype", AppLockScreenActivity.screenTypeNine);
                intent8.putExtras(bundle8);
                intent8.putExtras(getIntent());
                startActivityForResult(intent8, 1);
                break;


            default:
                break;
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 is Activity.RESULT_FIRST_USER, not RESULT_OK (-1). requestCode is not
        // checked, so any child activity that returns 1 closes this chooser. Returning RESULT_OK
        // or RESULT_CANCELED leaves it on screen.
        if (resultCode == 1) {
            finish();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag changes only on the first resume. Later resumes, such as coming back from the
        // lock screen, leave it unchanged.
        if (!resumed) {
            resumed = true;
        }
    }

}
