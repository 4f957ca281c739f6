/*
 * Builds and shows the app's modal dialogs. These are bottom sheets for phone actions, call lists
 * and restore; centred prompts for contact permission, detention and clearing calls; MessageDialog
 * prompts for upgrades and master-password login; and CustomDialog alerts for restore and
 * subscription states. Each static method builds or inflates a dialog, wires click handlers that
 * dismiss it and then call the caller's listener or start an activity, and shows it, keeping no
 * state between calls. Subscription checks read the CallPlanState singleton, and both subscription
 * prompts lead through startUpgrade to startSubscriptionPayment and then startPayActivity. Methods
 * wrapped in try return null, or show nothing, when any step throws.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.billing.android.AndroidPaySubsManager;
import app.billing.android.CallPlanState;
import app.billing3.CallingPlan;
import app.analytics.DtAnalytics;
import app.call.listener.CompletionCallback;
import app.consent.ConsentHelper;
import app.contacts.PhoneNumber2;
import app.contacts.SystemContacts;
import app.contacts.action.ContactActions;
import app.contacts.adapter.CallLogAdapter;
import j.a.a.k.i.callback.ContactActionListener;
import j.a.a.k.i.callback.PhoneSelectListener;
import app.drawer.callback.StateListener;
import app.permission.ActionListener;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.SettingTable;
import app.refresh.Refreshable;
import app.session.UserSession;
import app.superpassword.SuperPasswordHelper;
import app.ui.adapter.BaseListAdapter;
import app.ui.dialog.MessageDialog;
import app.util.dialog.CustomDialog;
import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordAlertActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.telvivex.PrivateSelectPhoneNumberActivity;

/**
 * All members are static and share nothing but the singletons they read, so any method can be
 * called on its own with a Context or Activity.
 */
public class PremiumDialogs {
    /**
     * Used by both subscription prompts. It delegates to startSubscriptionPayment, so a payment
     * screen opens only when the current plan is a trial plan.
     */
    public static void startUpgrade(Context context) {
        PremiumDialogs.startSubscriptionPayment(context);
    }

    /**
     * Sizes an already built dialog to 87% of the display width, centred, with its height wrapping
     * content. Callers here run it after setContentView and before show. For example, a
     * 1080-pixel-wide display gives (int)(1080 * 0.87) = 939 pixels. Any exception is printed and
     * swallowed, and the dialog then keeps its default size.
     */
    public static void setDialogWidth(Context context, Dialog dialog) {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            d.getMetrics(dm);
            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            double tempWidth = dm.widthPixels;
            // The cast truncates toward zero, so 1000 px gives 870 and 999 px gives 869 (from
            // 869.13).
            int width = (int) (tempWidth * 0.87);
            lp.width = width;
            lp.gravity = Gravity.CENTER;

            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Tells the dialog its attributes changed, so the width, gravity and height edited in
            // place on lp take effect.
            dialog.onWindowAttributesChanged(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Full-width bottom sheet whose rows map to listener callbacks: delete_phone_view to
     * onItemRefresh, choose_phone_view to onItemAction, take_phone_view to onItemClear. Each row
     * dismisses first and then calls the listener only if it is non-null. showDelete controls
     * whether delete_phone_view and delete_line_view appear. Returns the shown dialog, or null if
     * inflation or any view lookup throws.
     */
    public static Dialog showPhoneOptionsDialog(Context context, boolean showDelete, final ContactActionListener listener) {
        try {
            View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_add_portrait_view, null);
            final Dialog dialog = new Dialog(context, R.style.MyDialog);
            // Touching outside does not close the sheet. The cancel row or an action row close it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(inflate);
            dialog.getWindow().setWindowAnimations(R.style.sky_bottom_pop);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            // The display's full width is stored in p, but it takes effect only when setAttributes
            // runs just before show.
            final Display d = dialog.getWindow().getWindowManager().getDefaultDisplay();

            android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
            p.width = d.getWidth();
            View cancelView = inflate.findViewById(R.id.cancel_view);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            View deleteLineView = inflate.findViewById(R.id.delete_line_view);
            View deletePhoneView = inflate.findViewById(R.id.delete_phone_view);
            // GONE rather than INVISIBLE, so the hidden delete rows take no space and the sheet
            // gets shorter.
            if (showDelete) {
                deleteLineView.setVisibility(View.VISIBLE);
                deletePhoneView.setVisibility(View.VISIBLE);
            } else {
                deleteLineView.setVisibility(View.GONE);
                deletePhoneView.setVisibility(View.GONE);
            }

            deletePhoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null)
                        listener.onItemRefresh();
                }
            });

            View choosePhoneView = inflate.findViewById(R.id.choose_phone_view);
            choosePhoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null)
                        listener.onItemAction();
                }
            });

            View takePhoneView = inflate.findViewById(R.id.take_phone_view);
            takePhoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null)
                        listener.onItemClear();
                }
            });

            // Applies the full-width params before show, so the sheet opens at its final size.
            dialog.getWindow().setAttributes(p);
            dialog.show();
            return dialog;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Bottom sheet listing phone numbers. A tap passes the number to ContactActions.callPhone when
     * callMode is true, or to ContactActions.sendSms otherwise, and then closes the sheet.
     * callMode is also passed to the adapter's setCompact. The context is cast to Activity inside
     * the tap handler. If that cast or the action throws, the error is ignored and the sheet still
     * closes. Returns null if building the sheet throws.
     */
    public static Dialog showCallListDialog(final Context context, List<PhoneNumber2> phoneList, final boolean callMode) {
        try {
            View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_call_lists_view, null);
            final Dialog dialog = new Dialog(context, R.style.MyDialog);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(inflate);
            dialog.getWindow().setWindowAnimations(R.style.sky_bottom_pop);
            dialog.getWindow().setGravity(Gravity.BOTTOM);

            Display d = dialog.getWindow().getWindowManager().getDefaultDisplay();
            android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
            p.width = d.getWidth();


            // A RecyclerView shows no rows without a layout manager. This one is vertical and not
            // reversed.
            RecyclerView listView = (RecyclerView) inflate.findViewById(R.id.recyc_view);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
            listView.setLayoutManager(linearLayoutManager);

            View cancelView = inflate.findViewById(R.id.cancel_view);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            final CallLogAdapter adapter = new CallLogAdapter(context);
            listView.setAdapter(adapter);
            adapter.setCompact(callMode);
            adapter.setItems(phoneList);
            adapter.setSelectListener(new BaseListAdapter.OnItemSelectListener() {
                @Override
                public void onItemSelect(int position, Object item) {
                    // Items that are not PhoneNumber2 skip the action and only close the sheet.
                    if (item != null && item instanceof PhoneNumber2) {
                        try {
                            if (callMode) {
                                ContactActions.callPhone((Activity) context, ((PhoneNumber2) item).number);
                            } else {
                                ContactActions.sendSms((Activity) context, ((PhoneNumber2) item).number);
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Dismiss runs on every tap, after the action, whether the action succeeded or
                    // threw.
                    dialog.dismiss();
                }
            });

            dialog.getWindow().setAttributes(p);
            dialog.show();
            return dialog;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Centred confirmation for clearing all calls. The clear button dismisses and then calls
     * cal.onComplete if cal is non-null, and cancel only dismisses. The listeners are attached
     * before setContentView, which works because the views already exist in the inflated tree.
     * setDialogWidth is not called, so the dialog keeps the width its style gives. Returns null on
     * any exception.
     */
    public static Dialog showClearCallsDialog(final Context context, final CompletionCallback cal) {
        try {
            View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_call_all_clear_view, null);
            final Dialog dialog = new Dialog(context, R.style.MyDialog);

            View cancelView = inflate.findViewById(R.id.cancel_view);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            View clearView = inflate.findViewById(R.id.clear_view);
            clearView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (cal != null) {
                        cal.onComplete();
                    }
                }
            });

            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(inflate);
            dialog.show();
            return dialog;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Upgrade prompt for a locked feature. The positive button starts AdvancedVersionActivity, and
     * the negative button is given no listener.
     */
    public static void showUpgradeDialog(final Activity activity) {
        final MessageDialog md = new MessageDialog(activity);
        md.setTitle(R.string.premium_feature);
        md.setMessage(R.string.cmn_use_lock_level_upgrade);
        md.setPositiveButton(R.string.upgrade, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, AdvancedVersionActivity.class);
                AppInstallUtil.isVaultPackage(activity);
                activity.startActivity(i);
            }
        });
        md.setNegativeButton(R.string.cancel, null);
        md.show();
    }

    /**
     * Same flow as showUpgradeDialog, with a different message and a learn-more label. Unlike that
     * method, it also calls setCancelable(false).
     */
    public static void showPrivatePremiumDialog(final Activity activity) {
        final MessageDialog md = new MessageDialog(activity);
        md.setTitle(R.string.premium_feature);
        md.setMessage(R.string.private_premium_tip);
        md.setCancelable(false);
        md.setPositiveButton(R.string.secretary_learn_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, AdvancedVersionActivity.class);
                AppInstallUtil.isVaultPackage(activity);
                activity.startActivity(i);
            }
        });
        md.setNegativeButton(R.string.cancel, null);
        md.show();
    }

    /**
     * Variant of the upgrade prompt with its own message and button label. It starts the same
     * AdvancedVersionActivity.
     */
    public static void showVaultUpgradeDialog(final Activity activity) {
        final MessageDialog md = new MessageDialog(activity);
        md.setTitle(R.string.premium_feature);
        md.setMessage(R.string.cmn_use_vault_upgrade);
        md.setPositiveButton(R.string.advan_ver_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, AdvancedVersionActivity.class);
                AppInstallUtil.isVaultPackage(activity);
                activity.startActivity(i);
            }
        });
        md.setNegativeButton(R.string.cancel, null);
        md.show();
    }

    /**
     * Shows the contact-permission explainer only when SystemContacts.lacksReadContacts returns
     * false. When it returns true, onConfirm runs at once with no dialog. type picks the text: 1
     * is permission_contact_dialog_c1, 2 is the _create string, 3 is _blacklist and 4 is _share.
     * Any other value shows an empty message.
     */
    public static void checkContactPermission(Context context, ActionListener actionListener, int type) {
        if (!SystemContacts.lacksReadContacts(context)) {
            String content = "";
            if (1 == type) {
                content = context.getString(R.string.permission_contact_dialog_c1);
            } else if (2 == type) {
                content = context.getString(R.string.permission_contact_dialog_c1_create);
            } else if (3 == type) {
                content = context.getString(R.string.permission_contact_dialog_c1_blacklist);
            } else if (4 == type) {
                content = context.getString(R.string.permission_contact_dialog_c1_share);
            }
            // The dialog type is fixed at 1 and the caller's type is passed as kind. For example,
            // type 3 gives the _blacklist text and, since kind is not 1, the
            // permission_contact_read header image.
            showPermissionContactDialog(content, 1, context, actionListener, type);
        } else {
            if (actionListener != null)
                actionListener.onConfirm();
        }
    }

    /**
     * Centred two-button dialog whose text depends on isTrial. A trial gets its own title and a
     * three-part message: plain text, then a part in bl_color_FF6225, then a part in black.
     * Otherwise it shows a fixed title and content. The commit button dismisses and calls onHide,
     * and the cancel button dismisses and calls onShow, each only when listener is non-null.
     * Returns null on any exception.
     */
    public static Dialog showDetentionDialog(Context context, boolean isTrial, final StateListener listener) {
        try {
            View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_sub_detention_view, null);
            final Dialog dialog = new Dialog(context, R.style.MyDialog);
            TextView titleView = (TextView) inflate.findViewById(R.id.title_view);
            TextView contentView = (TextView) inflate.findViewById(R.id.content_view);
            TextView commitView = (TextView) inflate.findViewById(R.id.commit_view);
            TextView cancleView = (TextView) inflate.findViewById(R.id.cancle_view);
            if (isTrial) {
                titleView.setText(R.string.key_detention_dialog_ft_title);
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                // A space is appended after each part except the last, so the three strings read
                // as one run of text.
                ssb.append((context.getString(R.string.key_detention_dialog_ft_content) + " "));
                ssb.append(TelviVexUtil.colorizeText(context.getString(R.string.key_detention_dialog_ft_content_1), R.color.bl_color_FF6225, context)).append(" ");
                ssb.append(TelviVexUtil.colorizeText(context.getString(R.string.key_detention_dialog_ft_content_2), R.color.black, context));
                contentView.setText(ssb);
            } else {
                titleView.setText(R.string.key_detention_dialog_title);
                contentView.setText(R.string.key_detention_dialog_content);
            }
            commitView.setText(R.string.private_continue);
            cancleView.setText(R.string.key_detention_dialog_cancel);

            commitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onHide();
                    }

                }
            });
            cancleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onShow();
                    }
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(inflate);
            // Called after setContentView and before show, the same order used in
            // showPermissionContactDialog.
            setDialogWidth(context, dialog);
            dialog.show();
            return dialog;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Like showCallListDialog, but a tap hands the number to selectListener.onPhoneSelected with
     * null as the first argument instead of acting on it. setCompact is not called here. A null
     * selectListener throws inside the inner try, which is swallowed, and the sheet still closes.
     */
    public static Dialog showCallListDialogWithCallback(final Context context, List<PhoneNumber2> phoneList, final PhoneSelectListener selectListener) {
        try {
            View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_call_lists_view, null);
            final Dialog dialog = new Dialog(context, R.style.MyDialog);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(inflate);
            dialog.getWindow().setWindowAnimations(R.style.sky_bottom_pop);
            dialog.getWindow().setGravity(Gravity.BOTTOM);

            Display d = dialog.getWindow().getWindowManager().getDefaultDisplay();
            android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
            p.width = d.getWidth();


            RecyclerView listView = (RecyclerView) inflate.findViewById(R.id.recyc_view);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
            listView.setLayoutManager(linearLayoutManager);

            View cancelView = inflate.findViewById(R.id.cancel_view);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Declared as the base adapter type, since only setItems and setSelectListener are
            // needed here.
            final BaseListAdapter<PhoneNumber2> adapter = new CallLogAdapter(context);
            listView.setAdapter(adapter);
            adapter.setItems(phoneList);
            adapter.setSelectListener(new BaseListAdapter.OnItemSelectListener() {
                @Override
                public void onItemSelect(int position, Object item) {
                    if (item != null && item instanceof PhoneNumber2) {
                        try {
                            selectListener.onPhoneSelected(null, ((PhoneNumber2) item).number);
                        } catch (Exception e) {
                        }
                    }
                    dialog.dismiss();
                }
            });

            dialog.getWindow().setAttributes(p);
            dialog.show();
            return dialog;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Picks one of three prompts for reaching a number. The choice depends on whether
     * TelviVexTableOperation.hasActiveTelviVex is true for the current user and whether the SIM is
     * ready. When it is true, a MessageDialog opens PrivatePhoneNumberManagerActivity and, with a
     * ready SIM, also offers an SMS chat to phoneNumber. When it is false and the SIM is ready, a
     * three-button promo dialog offers cancel, learn more or SMS. When it is false and there is no
     * SIM, two buttons offer cancel and learn more.
     */
    public static void showChooseFriendDialog(final Activity activity, final String phoneNumber) {
        boolean hasTelviVex = TelviVexTableOperation.hasActiveTelviVex("" + UserSession.getInstance().getCurrentUserId());
        boolean isSimCardReady = PhoneCallUtil.isSimReady(activity);

        if (hasTelviVex) {
            final MessageDialog md = new MessageDialog(activity);
            md.setTitle(R.string.choose_friend_tip_no_buy_dialog_title);
            md.setMessage(R.string.choose_friend_tip_buy_dialog_content);
            if (isSimCardReady) {
                md.setPositiveButton(R.string.private_number_check, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(activity, PrivatePhoneNumberManagerActivity.class);
                        activity.startActivity(i);
                    }
                });
                md.setNegativeButton(R.string.choose_friend_use_sim_phone_number, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhoneCallUtil.openSmsChat(activity, phoneNumber);
                    }
                });
            } else {
                // Without a ready SIM there is no SMS button, so the single button opens the
                // number manager.
                md.setSingleButton(R.string.private_number_check, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(activity, PrivatePhoneNumberManagerActivity.class);
                        activity.startActivity(i);
                    }
                });
            }
            md.show();

        } else {
            if (isSimCardReady) {
                // Fully qualified because this is a different MessageDialog class from the
                // imported app.ui.dialog one. It offers three button slots.
                final app.promo.MessageDialog md = new app.promo.MessageDialog(activity);
                md.setTitle(R.string.choose_friend_tip_no_buy_dialog_title);
                md.setMessage(ConsentHelper.getChooseFriendTip(activity));
                md.setOneButton(R.string.cancel, null);
                md.setTwoButton(R.string.choose_friend_learn_more, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, PrivateSelectPhoneNumberActivity.class);
                        activity.startActivity(intent);
                    }
                });
                md.setThreeButton(R.string.choose_friend_use_sim_phone_number, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhoneCallUtil.openSmsChat(activity, phoneNumber);
                    }
                });
                md.show();
            } else {
                final MessageDialog md = new MessageDialog(activity);
                md.setTitle(R.string.choose_friend_tip_no_buy_dialog_title);
                // On this MessageDialog, the other methods here use setMessage with resource ids
                // and setMessageText with strings built at runtime, as this tip is.
                md.setMessageText(ConsentHelper.getChooseFriendTip(activity));
                // Here the positive slot holds cancel and the negative slot holds learn more, the
                // reverse of the upgrade prompts above.
                md.setPositiveButton(R.string.cancel, null);
                md.setNegativeButton(R.string.choose_friend_learn_more, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, PrivateSelectPhoneNumberActivity.class);
                        activity.startActivity(intent);
                    }
                });
                md.show();
            }
        }
    }

    /**
     * Returns true when it has shown a subscription prompt, so the caller can tell the user was
     * stopped; false means no prompt was shown. Only trial plans are checked. An enabled trial
     * that has run out of texts or of minutes gets showNoRemainsUpgradeDialog, and a trial that is
     * not enabled gets showSubsUpgradeDialog. For example, an enabled trial with texts left but no
     * minutes shows the no-remains prompt and returns true, while any non-trial plan returns false
     * without a prompt.
     */
    public static boolean checkSubscriptionAndPrompt(Context context) {
        CallPlanState callPlanState = CallPlanState.getInstance();
        if (AndroidPaySubsManager.isTrialPackage(callPlanState.getPlanName())) {
            if (callPlanState.isEnabled()) {
                // Running out of either quota is enough; both must remain for the check to pass.
                if (!callPlanState.hasRemainingTexts() || !callPlanState.hasRemainingMinutes()) {
                    showNoRemainsUpgradeDialog(context);
                    return true;
                }
            } else {
                showSubsUpgradeDialog(context);
                return true;
            }
        }
        return false;
    }

    /**
     * Single-button warning whose button only dismisses.
     */
    public static void showDeleteConfirmDialog(Activity activity) {
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(R.string.warning);
        dialog.setMessage(R.string.Key_6150_3_app_delete_one);
        dialog.setSingleButton(R.string.main_sure, new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Single-button login warning. Its message is the Key_5212 format string with email
     * substituted.
     */
    public static void showLoginWarningDialog(Activity activity, final boolean sendEmailFlag, String content, String email) {
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(R.string.Key_5105_master_password_login_box_warning_3_title);
        dialog.setMessageText(activity.getString(R.string.Key_5212_login_page_warning_3_content, email));
        dialog.setSingleButton(R.string.more_activity_rate_ok, new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows the dialog for alertType. Cases 4, 5 and 16 ask for the master password, 0 is a
     * network error and 10 a login email error. Cases 11 and 6 offer to set a password, 7 and 8
     * warn about tries left, and 9 reports hours left. Other values show nothing. It returns early
     * for a null or finishing activity, because showing a window for one fails. data is read only
     * in cases 7, 8 and 9 and must be non-null there.
     */
    public static void showSuperPasswordDialog(int alertType, final Activity activity, Bundle data) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final MessageDialog dialog;
        switch (alertType) {
            case 4:
                new MessageDialog(activity);
                // falls through to the master password entry dialog
            case 5:
            case 16:
                dialog = new MessageDialog(activity);
                // hasSuperPassword picks the rewrite_ strings over the plain ones. The same split
                // appears in cases 7, 8 and 9.
                if (SuperPasswordHelper.hasSuperPassword()) {
                    // The title goes through Html.fromHtml so markup in the string resource is
                    // rendered as spans.
                    dialog.setTitleSpanned(Html.fromHtml(activity.getString(R.string.rewrite_Key_5107_master_password_login_box_title)));
                    dialog.setLinkMessage(activity.getString(R.string.rewrite_Key_5216_forget_master_password));
                } else {
                    dialog.setTitleSpanned(Html.fromHtml(activity.getString(R.string.Key_5107_master_password_login_box_title)));
                    dialog.setLinkMessage(activity.getString(R.string.Key_5216_forget_master_password));
                }
                // showPasswordEdit returns the field that the OK handler reads later. It is final
                // so the anonymous listener can capture it.
                final EditText et = dialog.showPasswordEdit();
                // Request code 2 marks the reset flow for the activity's onActivityResult, as in
                // cases 8 and 9. This dialog is dismissed after the reset screen is started.
                dialog.messageLayout.setOnClickListener(new android.view.View.OnClickListener() {       //忘记超级密码
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(activity, ReSetSuperPasswordFirstActivity.class);
                        i.putExtra("from", "resetpwd");
                        activity.startActivityForResult(i, 2);
                        dialog.dismiss();
                    }
                });

                // The OK handler below does not call dismiss. Cancel and the reset link both do.
                dialog.setCancelable(false);
                dialog.setPositiveButton(R.string.ok, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String password = et.getText().toString();
                        // An empty entry skips verification entirely.
                        if (!TextUtil.isEmpty(password)) {
                            String bindEmail = SettingTable.getStringSetting(PreferenceStore.bindedEmail, activity);
                            Jucore jucore = Jucore.getInstance();
                            IClientInstance client = jucore.getClientInstance();
                            // The stored bound email is passed through MD5Digest first, so
                            // VeryfyEmailAccount receives its digest rather than the address.
                            bindEmail = client.MD5Digest(bindEmail);

                            // The password digest is chained three times, md53 =
                            // MD5Digest(MD5Digest(MD5Digest(password))). md53 is stored in
                            // UserSession's getSlideshowSettings field and passed to
                            // VeryfyEmailAccount. The verification result is not handled in this
                            // method.
                            String md5 = client.MD5Digest(password);
                            String md52 = client.MD5Digest(md5);
                            String md53 = client.MD5Digest(md52);
                            UserSession.getInstance().getSlideshowSettings = md53;
                            client.VeryfyEmailAccount(0L, 10, bindEmail, md53, 0L);
                        }
                    }
                });
                dialog.setNegativeButton(R.string.cancel, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            // Network error: a title, a message and a single OK with no listener.
            case 0:
                dialog = new MessageDialog(activity);
                dialog.setTitle(R.string.net_error_title);
                dialog.setMessage(R.string.net_error);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                break;
            case 10:
                dialog = new MessageDialog(activity);
                dialog.setTitle(R.string.my_account_first_login_fail);
                dialog.setMessage(R.string.my_account_first_login_email_error);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                break;
            // Opens SetSuperPasswordAlertActivity with plain startActivity and dismisses this
            // dialog afterwards.
            case 11:
                dialog = new MessageDialog(activity);
                dialog.setTitle(R.string.tip);
                dialog.setMessage(R.string.Key_5100_please_set_master_password_warning);
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.setPositiveButton(R.string.secretary_button_enable_now, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(activity, SetSuperPasswordAlertActivity.class);
                        activity.startActivity(i);
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            // Unlike case 11, the same screen is started for result with request code 1, and this
            // handler does not dismiss the dialog.
            case 6:
                dialog = new MessageDialog(activity);
                dialog.setTitle(R.string.attention);
                dialog.setMessage(R.string.Key_5265_choose_password);
                dialog.setNegativeButton(R.string.cancel, null);
                //设置超级密码窗口
                dialog.setPositiveButton(R.string.setup_continue, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(activity, SetSuperPasswordAlertActivity.class);
                        activity.startActivityForResult(i, 1);
                    }
                });
                dialog.show();
                break;
            case 7:
                // Bundle.getInt returns 0 for a missing key, so an absent count shows as 0 tries
                // left.
                int leftTimes = data.getInt("superpasswordTryLoginleftTimes");
                dialog = new MessageDialog(activity);
                if (SuperPasswordHelper.hasSuperPassword()) {
                    dialog.setTitle(R.string.rewrite_Key_5101_master_password_login_box_warning_1_title);
                    dialog.setMessageText(activity.getString(R.string.rewrite_Key_5102_master_password_login_box_warning_1_content, leftTimes));
                } else {
                    dialog.setTitle(R.string.Key_5101_master_password_login_box_warning_1_title);
                    dialog.setMessageText(activity.getString(R.string.Key_5102_master_password_login_box_warning_1_content, leftTimes));
                }
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                break;
            case 8:
                // Reuses the leftTimes declared in case 7. All cases of a switch share one scope,
                // so it is assigned here, not redeclared.
                leftTimes = data.getInt("superpasswordTryLoginleftTimes");
                dialog = new MessageDialog(activity);
                // Starts as the rewrite_ link label and switches to the plain one only when no
                // master password is set.
                int resource = R.string.rewrite_Key_5104_master_password_login_box_warning_2_link;
                if (SuperPasswordHelper.hasSuperPassword()) {
                    dialog.setTitle(R.string.rewrite_Key_5101_master_password_login_box_warning_1_title);
                    dialog.setMessageText(activity.getString(R.string.rewrite_Key_5103_master_password_login_box_warning_2_content, leftTimes));
                } else {
                    dialog.setTitle(R.string.Key_5101_master_password_login_box_warning_1_title);
                    dialog.setMessageText(activity.getString(R.string.Key_5103_master_password_login_box_warning_2_content, leftTimes));
                    resource = R.string.Key_5104_master_password_login_box_warning_2_link;
                }
                dialog.setPositiveButton(resource, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(activity, ReSetSuperPasswordFirstActivity.class);
                        i.putExtra("from", "resetpwd");
                        activity.startActivityForResult(i, 2);
                    }
                });
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.show();
                break;
            case 9:
                // leftHours is turned into a string before formatting, so the format string
                // receives text rather than an int.
                int leftHours = data.getInt("leftSuperpasswordLoginHours");
                dialog = new MessageDialog(activity);
                dialog.setTitle(R.string.Key_5105_master_password_login_box_warning_3_title);
                dialog.setMessageText(activity.getString(R.string.Key_5106_master_password_login_box_warning_3_content, "" + leftHours));
                // Same label choice as case 8, set the other way round: plain by default, rewrite_
                // when a master password exists.
                int res = R.string.Key_5104_master_password_login_box_warning_2_link;
                if (SuperPasswordHelper.hasSuperPassword()) {
                    res = R.string.rewrite_Key_5104_master_password_login_box_warning_2_link;
                }
                dialog.setPositiveButton(res, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(activity, ReSetSuperPasswordFirstActivity.class);
                        i.putExtra("from", "resetpwd");
                        activity.startActivityForResult(i, 2);
                    }
                });
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.show();
                break;
        }
    }

    /**
     * Centred explainer with accept and deny buttons. Accept dismisses and then calls onConfirm,
     * and deny dismisses and then calls onCancel, each only for a non-null listener. The header
     * image is set only when type is 1: kind 1 uses permission_contact_msg and any other kind
     * permission_contact_read. Exceptions are swallowed, so on failure no dialog appears and
     * neither callback runs.
     */
    public static void showPermissionContactDialog(String content, int type, Context context, final ActionListener listener, int kind) {
        try {
            View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_permission_contact_view, null);
            final Dialog dialog = new Dialog(context, R.style.MyDialog);
            TextView contentView = (TextView) inflate.findViewById(R.id.permission_contact_content);
            contentView.setText(content);
            View topView = inflate.findViewById(R.id.top_iv);
            if (1 == type) {
                if (1 == kind) {
                    topView.setBackgroundResource(R.drawable.permission_contact_msg);
                } else {
                    topView.setBackgroundResource(R.drawable.permission_contact_read);
                }
            }
            View acceptView = inflate.findViewById(R.id.accept_tv);
            acceptView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null)
                        listener.onConfirm();
                }
            });
            View denyView = inflate.findViewById(R.id.deny_tv);
            denyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null)
                        listener.onCancel();
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(inflate);
            setDialogWidth(context, dialog);
            dialog.show();

        } catch (Exception e) {
        }
    }

    /**
     * Single-button warning with the recommend message; the button only dismisses.
     */
    public static void showRecommendDialog(Activity activity) {
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(R.string.warning);
        dialog.setMessage(R.string.Key_6551_us_recommend);
        dialog.setSingleButton(R.string.main_sure, new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Full-width bottom sheet. The restore row calls refreshable.refresh and then dismisses, and
     * cancel only dismisses. Returns the dialog, or null if building it throws.
     */
    public static Dialog showRestoreDialog(Context context, final Refreshable refreshable) {
        try {
            View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_restore_sub_view, null);
            final Dialog dialog = new Dialog(context, R.style.MyDialog);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(inflate);
            dialog.getWindow().setWindowAnimations(R.style.sky_bottom_pop);
            dialog.getWindow().setGravity(Gravity.BOTTOM);

            Display d = dialog.getWindow().getWindowManager().getDefaultDisplay();
            android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
            p.width = d.getWidth();


            View cancelView = inflate.findViewById(R.id.cancel_view);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            View refreshView = inflate.findViewById(R.id.restore_view);
            refreshView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // refresh runs before dismiss, so it executes while the sheet is still
                    // showing.
                    if (refreshable != null)
                        refreshable.refresh();
                    dialog.dismiss();
                }
            });

            dialog.getWindow().setAttributes(p);
            dialog.show();
            return dialog;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Alert built with CustomDialog's AlertDialogBuilder: a title, a message and an OK button that
     * only dismisses.
     */
    public static void showRestoreFailDialog(Context context) {
        new CustomDialog
                .AlertDialogBuilder(context)
                .setTitle(context.getString(R.string.restore_fail_title_dialog))
                .setMessage(context.getString(R.string.restore_fail_content_dialog))
                .setPositiveButton(
                        context.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    /**
     * Same builder pattern as showRestoreFailDialog, but with a message and no title.
     */
    public static void showRestoreSuccessDialog(Context context) {
        new CustomDialog
                .AlertDialogBuilder(context)
                .setMessage(context.getString(R.string.restore_success_dialog))
                .setPositiveButton(
                        context.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    /**
     * Shows a caller-supplied string in the same builder alert, with a dismiss-only OK button.
     */
    public static void showMessageDialog(String content, Activity activity) {
        new CustomDialog
                .AlertDialogBuilder(activity)
                .setMessage(content)
                .setPositiveButton(
                        activity.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    /**
     * Shown by checkSubscriptionAndPrompt when the trial is not enabled. OK starts the upgrade,
     * and touching outside does not close the dialog.
     */
    public static void showSubsUpgradeDialog(Context context) {
        CustomDialog dialog = new CustomDialog
                .AlertDialogBuilder(context)
                .setTitle(context.getString(R.string.key_detention_dialog_title))
                .setMessage(context.getString(R.string.key_bl_ft_cancel_subs_upgrade_tip))
                .setPositiveButton(
                        context.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // When ClickDebounce.isFastClick(1000L) reports a fast click, the
                                // handler returns before dismissing, so a quick repeat tap cannot
                                // call startUpgrade a second time.
                                if (ClickDebounce.isFastClick(1000L)) {
                                    return;
                                }
                                dialog.dismiss();
                                // context is a parameter the anonymous listener captures; Java
                                // requires it to be effectively final.
                                startUpgrade(context);
                            }
                        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Same as showSubsUpgradeDialog but with the no-remains message and an upgrade label. It is
     * shown for an enabled trial that has run out of texts or minutes.
     */
    public static void showNoRemainsUpgradeDialog(Context context) {
        CustomDialog dialog = new CustomDialog
                .AlertDialogBuilder(context)
                .setTitle(context.getString(R.string.key_detention_dialog_title))
                .setMessage(context.getString(R.string.key_bl_ft_no_remains_upgrade_tip))
                .setPositiveButton(
                        context.getString(R.string.upgrade),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Same fast-click guard as in showSubsUpgradeDialog: a repeat tap
                                // within the window leaves the dialog open and starts nothing.
                                if (ClickDebounce.isFastClick(1000L)) {
                                    return;
                                }
                                dialog.dismiss();
                                startUpgrade(context);
                            }
                        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Opens payment only when the current plan name is non-empty and is a trial package. The paid
     * plan comes from CallingPlan.mapTrialToPaid and is passed as both the plan id and the new
     * package, with the trial as the old package. The analytics event is tracked on every call,
     * even when no payment screen opens.
     */
    public static void startSubscriptionPayment(Context context) {
        String oldPackage = CallPlanState.getInstance().getPlanName();
        if (!TextUtil.isEmpty(oldPackage) && AndroidPaySubsManager.isTrialPackage(oldPackage)) {
            String paidPackage = CallingPlan.mapTrialToPaid(oldPackage);
            startPayActivity(paidPackage, oldPackage, paidPackage, context);
        }
        DtAnalytics.trackEventNoLabel("category_buy", "upgrade_package_click");
    }

    /**
     * Starts AndroidPayMainActivity for a subscription purchase of paidPlan. The price comes from
     * CallingPlan.getBlPrice(paidPlan), isSubs is true, is_renew is false, and orderAction and
     * receiver_user_id are empty strings.
     */
    public static void startPayActivity(String paidPlan, String oldPackage, String newPackage, Context context) {
        Intent i = new Intent(context, AndroidPayMainActivity.class);
        i.putExtra("planId", paidPlan);
        i.putExtra("price", CallingPlan.getBlPrice(paidPlan));
        i.putExtra("tag", 34);
        i.putExtra("orderAction", "");
        i.putExtra("is_renew", false);
        i.putExtra("receiver_user_id", "");
        i.putExtra("isSubs", true);
        i.putExtra("subsPId", paidPlan);   //当前计划
        i.putExtra("oldPackage", oldPackage);   //之前的套餐
        i.putExtra("newPackage", newPackage);   //新套餐
        context.startActivity(i);
    }
}
