/*
 * Shows one premium-feature guide page whose title, description and set-up button depend on two
 * intent extras: a guide type (A, B or ClickItem) and a child type. The guide type picks which
 * content method fills the title and description. The set-up button then does one of three things:
 * it steps through the four-page A1 sequence, it records a purchase path and prompts through
 * TelviVexDialogs, or, for ClickItem, it opens the matching feature screen or an upgrade dialog.
 * guideStep is state shared by the set-up handler, the back handler and updateStepView. A logout
 * flag received from a child screen is passed back to the caller when this screen finishes.
 */
package ws.cysano.im.ui.others.advancedversion;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.PurchaseEventPath;
import app.telvivex.db.SettingTable;
import app.phone.TelviVexDialogs;
import app.ui.dialog.MessageDialog;
import app.premium.util.PremiumFeatures;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.notification_set.NotifyPersonalizeActivity;
import ws.cysano.im.ui.others.AppearanceActivity;
import ws.cysano.im.ui.others.ChangeLogoSetActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * 高级版本二级界面
 */
public class PremiumFeaturesChlidActivity extends BaseActivity implements View.OnClickListener {
    public RelativeLayout titleBackLayout;
    public TextView titleText;
    public RelativeLayout titleRightLayout;// 头右边的按钮

    public ImageView featureImage;// 引导性的图片
    public Button setUpButton;
    public TextView descriptionText;// 高级功能的描述

    /**
     * guideType and childType are read once in initFromIntent and may be null when the extras are
     * absent; every comparison puts the constant first, so null simply matches no branch.
     */
    public String guideType;// 传进来的参数
    public String childType;

    /**
     * Current page of the A1 guide, kept between 1 and 4 by the set-up and back handlers;
     * updateStepView reads it to choose the content.
     */
    public int guideStep = 1;

    /**
     * Purchase state captured once in initFromIntent and not refreshed later, so a purchase made
     * while this screen is open is not seen here.
     */
    public boolean hasPremium;

    /**
     * Set from any child result that carries data and reported back to the caller in finish.
     */
    public boolean hasLogout = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.advanced_version_child_layout);

        // Views must be bound before initFromIntent, because the content methods it calls write
        // into titleText and descriptionText.
        initViews();
        initFromIntent();
    }

    /**
     * A goes through updateStepView using guideStep, while B and ClickItem map the child type to a
     * content method; an unknown guide type leaves the layout defaults in place.
     */
    public final void initFromIntent() {
        Intent intent = getIntent();
        guideType = intent.getStringExtra("Premium_feature_guide_type");
        childType = intent.getStringExtra("Premium_feature_guide_child_type");
        hasPremium = PremiumFeatures.isPremiumPurchased();
        if ("A".equals(guideType)) {
            updateStepView();
        } else if ("B".equals(guideType)) {
            showGuideForB();
        } else if ("ClickItem".equals(guideType)) {
            showGuideForItem();
        }

        // Runs after the content methods and sets the title-bar and button visibility for B and
        // ClickItem; for A this was already done by updateStepView.
        updateSetUpButtonVisibility();
    }

    /**
     * 点击每个Item都修改一下标题栏的内容
     */
    public final void showGuideForItem() {
        // Indices into PremiumFeatures.MODULE_NAMES map to content: 0 uses the step-three text, 1
        // lock screen, 2 notifications, 3 decoy password, 4 call protection and 5 vault; the same
        // indices drive openClickItemTarget and the button rules.
        if (PremiumFeatures.MODULE_NAMES[0].equals(childType)) {
            showStep3Content();
        } else if (PremiumFeatures.MODULE_NAMES[1].equals(childType)) {
            showDiscreetLockContent();
        } else if (PremiumFeatures.MODULE_NAMES[2].equals(childType)) {
            showNotificationContent();
        } else if (PremiumFeatures.MODULE_NAMES[3].equals(childType)) {
            showDecoyPasswordContent();
        } else if (PremiumFeatures.MODULE_NAMES[4].equals(childType)) {
            showCallProtectionContent();
        } else if (PremiumFeatures.MODULE_NAMES[5].equals(childType)) {
            showVaultContent();
        }
    }

    /**
     * B1 to B5 map to the same five content methods that trackPurchaseSource pairs with purchase
     * path prefixes; any other value leaves the text unchanged.
     */
    public final void showGuideForB() {
        if ("B1".equals(childType)) {
            showNotificationContent();
        } else if ("B2".equals(childType)) {
            showDecoyPasswordContent();
        } else if ("B3".equals(childType)) {
            showDiscreetLockContent();
        } else if ("B4".equals(childType)) {
            showCallProtectionContent();
        } else if ("B5".equals(childType)) {
            showVaultContent();
        }
    }

    public final void initViews() {
        titleBackLayout = (RelativeLayout) findViewById(R.id.common_title_back_rl);
        titleText = (TextView) findViewById(R.id.common_title_tv);
        titleRightLayout = (RelativeLayout) findViewById(R.id.common_title_right_tv_rl);
        TextView titleRightText = (TextView) findViewById(R.id.common_title_right_tv);
        // The right-hand title action is labelled close, and onClick finishes the activity when
        // its layout is the clicked view.
        titleRightText.setText(R.string.close);

        setUpButton = (Button) findViewById(R.id.premium_feature_set_up_button);
        featureImage = (ImageView) findViewById(R.id.premium_feature_child_imageview);
        descriptionText = (TextView) findViewById(R.id.premium_feature_child_description_textview);
        setUpButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Back in the title bar steps the guide back, close finishes at once, and the set-up
        // button runs handleSetUpClick.
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                handleBackClick();
                break;
            case R.id.common_title_right_tv_rl:
                finish();
                break;
            case R.id.premium_feature_set_up_button:
                handleSetUpClick();
                break;
            default:
                break;
        }
    }

    /**
     * 设置事件
     */
    public void handleSetUpClick() {
        // For A1, clicks at steps 1 to 3 advance guideStep and redraw the page. At step 4 the
        // button has become the more-features button, so a click marks the A guide as seen, tags
        // the purchase path and prompts. Example: starting at step 1, three clicks reach step 4
        // and the fourth click prompts.
        if ("A".equals(guideType)) {
            if ("A1".equals(childType)) {
                if (4 == guideStep) {
                    SettingTable.saveBooleanSetting("GuidePagePremiumFeaturesAOnce", true, this);
                    PurchaseEventPath.setPathPrefix("pfBuy_from_A1");
                    TelviVexDialogs.checkNumberAndPrompt(this);
                } else {
                    if (guideStep < 4) {
                        guideStep += 1;
                    }
                    updateStepView();
                }
            } else if ("A2".equals(childType)) {
                // A2 is a single page, so one click saves its own seen flag and prompts.
                SettingTable.saveBooleanSetting("GuidePagePremiumFeaturesACallOnce", true, this);
                PurchaseEventPath.setPathPrefix("pfBuy_from_A2");
                TelviVexDialogs.checkNumberAndPrompt(this);
            }
        } else if ("B".equals(guideType)) {
            trackPurchaseSource();
            TelviVexDialogs.checkNumberAndPrompt(this);
        } else if ("ClickItem".equals(guideType)) {
            // Without premium, every module except index 5 gets an upgrade dialog; for index 5 the
            // button is hidden by updateSetUpButtonVisibility and this branch does nothing.
            if (!hasPremium) {
                if (!PremiumFeatures.MODULE_NAMES[5].equals(childType)) {
                    MessageDialog messageDialog = new MessageDialog(this);
                    messageDialog.setTitle(R.string.warning);
                    messageDialog.setMessage(R.string.Premium_key_0065);
                    messageDialog.setPositiveButton(R.string.upgrade, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intentUpgrade = new Intent();
                            // The upgrade itself is not started here; the caller is told through
                            // the upgrade extra with RESULT_OK, and this screen closes.
                            intentUpgrade.putExtra("upgrade", true);
                            setResult(RESULT_OK, intentUpgrade);
                            finish();
                        }
                    });
                    messageDialog.setNegativeButton(R.string.cancel, null);
                    messageDialog.show();
                }
            } else {
                openClickItemTarget();
            }
        }
    }

    /**
     * Only module 0 is started for a result, so only its reply reaches onActivityResult and can
     * set hasLogout; modules 3 and 5 open nothing.
     */
    public final void openClickItemTarget() {
        if (PremiumFeatures.MODULE_NAMES[0].equals(childType)) {
            Intent intent = new Intent(this, ChangeLogoSetActivity.class);
            startActivityForResult(intent, 65283);
        } else if (PremiumFeatures.MODULE_NAMES[1].equals(childType)) {
            Intent intent = new Intent(this, AppearanceActivity.class);
            startActivity(intent);
        } else if (PremiumFeatures.MODULE_NAMES[2].equals(childType)) {
            Intent intent = new Intent(this, NotifyPersonalizeActivity.class);
            startActivity(intent);
        } else if (PremiumFeatures.MODULE_NAMES[3].equals(childType)) {

        } else if (PremiumFeatures.MODULE_NAMES[4].equals(childType)) {
            Intent intent = new Intent(this, PrivatePhoneNumberManagerActivity.class);
            startActivity(intent);
        } else if (PremiumFeatures.MODULE_NAMES[5].equals(childType)) {

        }
    }

    /**
     * The prefix is set before the prompt so that a later purchase can be attributed to the B page
     * that was shown; an unknown child type sets no prefix.
     */
    public final void trackPurchaseSource() {
        if ("B1".equals(childType)) {
            PurchaseEventPath.setPathPrefix("pfBuy_from_B_Notif");
        } else if ("B2".equals(childType)) {
            PurchaseEventPath.setPathPrefix("pfBuy_from_B_Decoy_Pass");
        } else if ("B3".equals(childType)) {
            PurchaseEventPath.setPathPrefix("pfBuy_from_B_Lock_Screen");
        } else if ("B4".equals(childType)) {
            PurchaseEventPath.setPathPrefix("pfBuy_from_B_Private_Call");
        } else if ("B5".equals(childType)) {
            PurchaseEventPath.setPathPrefix("pfBuy_from_B_Storage");
        }
    }

    /**
     * 设置标题左边按钮的事件
     */
    public void handleBackClick() {
        // For A1 the step goes down but never below 1, then the page is redrawn; A2 and B do
        // nothing, and ClickItem closes the screen. Example: at step 3, back gives step 2 and the
        // notification page.
        if ("A".equals(guideType)) {
            if ("A1".equals(childType)) {
                if (guideStep > 1) {
                    guideStep -= 1;
                }
                updateStepView();
            } else if ("A2".equals(childType)) {

            }
        } else if ("B".equals(guideType)) {

        } else if ("ClickItem".equals(guideType)) {
            PremiumFeaturesChlidActivity.this.finish();
        }
    }

    /**
     * 显示步骤界面
     */
    public final void updateStepView() {
        // Step 1 hides the back control because there is no earlier page, and steps 2 to 4 show
        // it. The button reads next until step 4, where its text changes to more features and
        // handleSetUpClick prompts instead of advancing. The close control stays hidden on every
        // step.
        if ("A1".equals(childType)) {
            if (1 == guideStep) {
                titleBackLayout.setVisibility(View.GONE);
                titleRightLayout.setVisibility(View.GONE);
                setUpButton.setVisibility(View.VISIBLE);
                setUpButton.setText(R.string.Key_5159_next);
                showDiscreetLockContent();//修改页面内容
            } else if (2 == guideStep) {
                titleBackLayout.setVisibility(View.VISIBLE);
                titleRightLayout.setVisibility(View.GONE);
                setUpButton.setVisibility(View.VISIBLE);
                setUpButton.setText(R.string.Key_5159_next);
                showNotificationContent();//修改页面内容
            } else if (3 == guideStep) {
                titleBackLayout.setVisibility(View.VISIBLE);
                titleRightLayout.setVisibility(View.GONE);
                setUpButton.setVisibility(View.VISIBLE);
                setUpButton.setText(R.string.Key_5159_next);
                showStep3Content();//修改页面内容
            } else if (4 == guideStep) {
                titleBackLayout.setVisibility(View.VISIBLE);
                titleRightLayout.setVisibility(View.GONE);
                setUpButton.setVisibility(View.VISIBLE);
                setUpButton.setText(R.string.Key_6501_more_pf);
                showDecoyPasswordContent();//修改页面内容
            }
        } else if ("A2".equals(childType)) {
            // A2 shows call protection as its only page, with no back control.
            titleBackLayout.setVisibility(View.GONE);
            titleRightLayout.setVisibility(View.GONE);
            setUpButton.setVisibility(View.VISIBLE);
            setUpButton.setText(R.string.Key_6501_more_pf);
            showCallProtectionContent();//修改页面内容
        }
    }

    /**
     * 第B1步骤显示的内容
     * Notification Personalization Premium
     */
    public final void showNotificationContent() {
        descriptionText.setText(R.string.Key_6495_personalized_notification_premium_detail);
        titleText.setText(R.string.Key_6447_personalized_notification_premium);
    }

    /**
     * 第B2步骤显示的内容
     * Decoy Password Premium
     */
    public final void showDecoyPasswordContent() {
        descriptionText.setText(R.string.Key_6494_decoy_password_premium_detail);
        titleText.setText(R.string.Key_6449_decoy_password_premium);
    }

    /**
     * 第B3步骤显示的内容
     * Discreet Lock Screen Premium
     */
    public final void showDiscreetLockContent() {
        descriptionText.setText(R.string.Key_6493_discreet_lock_premium_detail);
        titleText.setText(R.string.Key_6445_discreet_lock_premium);
    }

    /**
     * 第B4步骤显示的内容
     * Private Call Premium
     */
    public final void showCallProtectionContent() {
        descriptionText.setText(R.string.Key_6496_call_protection_premium_detail);
        titleText.setText(R.string.Key_6451_call_protection_premium);
    }

    /**
     * 第B5步骤显示的内容
     * Storage Premium
     */
    public final void showVaultContent() {
        descriptionText.setText(R.string.Key_6492_vault_premium_detail);
        titleText.setText(R.string.Key_6453_vault_premium);
    }

    /**
     * 显示到第三步的时候修改描述
     */
    public final void showStep3Content() {
        // Shared by A1 step 3 and module index 0 in the ClickItem flow.
        descriptionText.setText(R.string.Key_6517_cmn_ifo_new);
        titleText.setText(R.string.Key_6443_cmn_premium);
    }

    /**
     * 根据引导类型设置标题栏和按钮的显示状态
     */
    public final void updateSetUpButtonVisibility() {
        // A is left alone because updateStepView has already set the title bar and button.
        if ("A".equals(guideType)) {

        } else if ("B".equals(guideType)) {
            // B pages hide back and offer close instead, and the button leads to the purchase
            // prompt.
            titleBackLayout.setVisibility(View.GONE);
            titleRightLayout.setVisibility(View.VISIBLE);
            setUpButton.setVisibility(View.VISIBLE);
            setUpButton.setText(R.string.Key_6501_more_pf);
        } else if ("ClickItem".equals(guideType)) {
            // Taken together, both branches hide the button only for module index 5, with or
            // without premium, and show it for every other module; what a click does then depends
            // on hasPremium in handleSetUpClick.
            if (hasPremium && !PremiumFeatures.MODULE_NAMES[5].equals(childType)) {
                setUpButton.setVisibility(View.VISIBLE);
            } else {
                if (!PremiumFeatures.MODULE_NAMES[5].equals(childType)) {
                    setUpButton.setVisibility(View.VISIBLE);
                } else {
                    setUpButton.setVisibility(View.GONE);
                }
            }

            titleRightLayout.setVisibility(View.GONE);
            titleBackLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 返回是否已登出的状态
     */
    @Override
    public void finish() {
        // The hasLogout extra is returned under result code 65284 only when a logout was reported;
        // otherwise the caller gets whatever result was set before, such as the upgrade reply.
        if (hasLogout) {// 如果需要改变状态
            Intent intent = new Intent();
            intent.putExtra("hasLogout", hasLogout);
            setResult(65284, intent);
        }
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returned data overwrites hasLogout, so a later reply without the extra resets it to
        // false.
        if (data != null) {
            hasLogout = data.getBooleanExtra("hasLogout", false);
        }
    }

    /**
     * 屏蔽返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Only ClickItem pages keep normal back handling; in the A and B guides the key is
        // consumed here.
        if ((KeyEvent.KEYCODE_BACK == keyCode) && !"ClickItem".equals(guideType)) {//表示按下的是返回键,禁止
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
