/*
 * Lets the user pick a column type for a password entry from a set of buttons and returns it to
 * the caller as a PasswordItem. findViews must run before bindColumnButtons, which labels each
 * Button child of the layout from the password_columns array and tags it "<flag>:<index>". onClick
 * parses that tag into four flags and an index. finishWithItem then returns the caller's own
 * extras plus the new item as an OK result.
 */
package ws.cysano.im.ui.passwordmanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;
import ws.cysano.im.ui.view.BaseActivity;

public class PasswordAddColumnsActivity extends BaseActivity implements View.OnClickListener {

    public LinearLayout columnsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_password_add_columns);
        setCommonTitle(getString(R.string.pwd_add_column));
        findViews();
        bindColumnButtons();
    }

    /**
     * Bind columns texts.
     */
    public final void bindColumnButtons() {
        String[] columnsTexts = getResources().getStringArray(R.array.password_columns);
        int count = columnsLayout.getChildCount();
        int j = 0;
        // i walks every child but j counts only Buttons, so other children use up no array
        // entries. The array needs at least as many entries as there are buttons, or
        // columnsTexts[j] throws.
        for (int i = 0; i < count; i++) {
            View v = columnsLayout.getChildAt(i);
            if (v instanceof Button) {
                Button columnBtn = (Button) v;
                String columnText = columnsTexts[j];
                // Entry format: "<text>_<flag>"; the tag holds "<flag>:<index>"
                String[] flag = columnText.split("_");
                columnBtn.setText(flag[0]);
                // Example: "Website_w" at j=3 gives the text "Website" and the tag "w:3". An entry
                // with no underscore, such as "Note" at j=3, gives the tag "0:3".
                if (flag.length > 1) {
                    columnBtn.setTag(flag[1] + ":" + j);
                } else {
                    columnBtn.setTag("0:" + j);
                }
                j++;
            }
        }
    }

    /**
     * Find all views.
     */
    public final void findViews() {
        columnsLayout = (LinearLayout) findViewById(R.id.ll_columns);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.common_title_back_rl:
                finish();
                break;
            // Every view except the back button is handled as a column button: it is cast to
            // Button and its tag is read.
            default: {
                Object tag = v.getTag();
                String buttonText = ((Button) v).getText().toString();
                // Only the part before the colon is compared, ignoring case, so a flag other than
                // d, p, h or w (such as "0") leaves all four booleans false.
                boolean isDrop = (tag != null) && "d".equalsIgnoreCase(tag.toString().split(":")[0]);
                boolean isPhoto =
                        (tag != null) && "p".equalsIgnoreCase(tag.toString().split(":")[0]);
                boolean isDate = (tag != null) && "h".equalsIgnoreCase(tag.toString().split(":")[0]);
                boolean isWeb = (tag != null) && "w".equalsIgnoreCase(tag.toString().split(":")[0]);
                // The number after the colon is the button's index j, and it becomes lockLevel.
                // Example: the tag "w:3" gives isWeb true and lockLevel 3.
                int strength = Integer.parseInt(tag.toString().split(":")[1]);
                // The flags map by position: d goes to syncState, p to saveFlag, h to sortIndex
                // and w to usageCount, each as 0 or 1.
                finishWithItem(buttonText, isDrop ? 1 : 0, isPhoto ? 1 : 0, isDate ? 1 : 0,
                        isWeb ? 1 : 0,
                        strength);
                break;
            }
        }
    }

    public final void finishWithItem(String title, int syncState, int saveFlag, int sortIndex,
                                int usageCount,
                                int lockLevel) {
        PasswordItem item = new PasswordItem();
        item.title = title;
        item.syncState = syncState;
        item.saveFlag = saveFlag;
        item.sortIndex = sortIndex;
        item.usageCount = usageCount;
        item.lockLevel = lockLevel;

        Intent intent = new Intent();
        // The launching intent's extras are copied first, so the caller gets back whatever it sent
        // along with "item".
        intent.putExtras(getIntent());
        intent.putExtra("item", item);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Turns off the exit animation for every finish, both after a pick and after the back
        // button.
        overridePendingTransition(0, 0);
    }

}
