/*
 * Lets the user pick which private number, or the device SIM, to use for a call or text to a
 * destination number passed in the launching intent. initServices reads the extras, and
 * populateList hands the list and mode title to the adapter, whose rows report taps to
 * itemClickListener. The title "query_min" routes a choice to calling and "query_text" to
 * chatting, and destType picks the target screen or action. Tapping a suspended number offers a
 * restore, which sends a settings request with cookie 4; paramReceiver applies the reply to
 * selectedPhone, stores it and redraws the list. Refill taps open the renew screen, and an OK
 * result rebuilds the list.
 */
package ws.cysano.im.ui.telvivex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.AnalyticsReporter;
import app.session.UserSession;
import j.a.a.g.model.Country;
import app.phone.number.PhoneNumberParser;
import app.phone.PhoneNumberUtils;
import app.telvivex.db.TelviVexTableOperation;
import app.chat.dial.CallRouter;
import app.ui.dialog.MessageDialog;
import app.phone.adapter.ManagePhoneNumberAdapter;
import app.util.DateUtil;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.TextUtil;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import static app.briveto.codec.PhoneNumberUtils.getRegionCode;
import static app.briveto.codec.PhoneNumberUtils.isSpainOrUk;
import static app.briveto.codec.PhoneNumberUtils.isValidForCountry;
import static app.briveto.codec.PhoneNumberUtils.keepDigits;
import static app.briveto.codec.PhoneNumberUtils.stripCountryPrefix;

public class PrivatePhoneNumberSelectToUseActivity extends BasePrivateActivity implements View.OnClickListener
{
  /**
   * Number from the "phone_number" extra; passed as the first argument when a chat is opened for
   * the chat list screen.
   */
  public String  phoneNumber;
  /**
   * Name of the calling screen from the "from" extra; "ChatListViewActivity" and
   * "ContactsDetailsShowActivity" change how a text choice is handled. It stays empty when the
   * extra is absent, so those equals checks are false.
   */
  public String  source      = "";
  public String  friendName;
  public TextView titleView;
  public ListView  phoneListView;
  /**
   * Mode key from the "title" extra, either "query_min" for calling or "query_text" for texting.
   * It must be present, since populateList and the click handler call equals on it.
   */
  public String    title;
  public ArrayList<PhoneBean> phoneList;
  public ManagePhoneNumberAdapter adapter;
  /**
   * Request code for the renew screen; an OK result for it rebuilds the list.
   */
  public final int RENEW_REQUST_CODE   = 201;
  public final int REFRESH_REQUST_CODE = 202;
  /**
   * Row last tapped. paramReceiver mutates this bean, so it must be set before a settings request
   * is sent, which the click handler does before showing the restore dialog.
   */
  public PhoneBean selectedPhone;
  /**
   * What a choice leads to: 1 opens the dial screen, 2 places the call at once, 3 opens a chat.
   */
  public int     destType        = 0;
  /**
   * Destination number, reduced with keepDigits on load and rewritten again in text mode.
   */
  public String  destPhoneNumber = "";

  /**
   * Applies the server's answer to a settings request made by updateTelviVexSetting. Tag 0
   * toggles primary and tag 1 toggles suspend on selectedPhone, then the change is stored and the
   * list redrawn.
   */
  public BroadcastReceiver paramReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      // -1 is the default when the extra is missing, so such broadcasts fail the cookie check
      // below.
      int publicCookie = intent.getIntExtra("cmdCookie", -1);
      String action = intent.getAction();

      // Only replies carrying cookie 4 are handled, which matches the 4L cookie passed to
      // TelviVexSetting. Broadcasts from other callers of the same action are ignored.
      if (publicCookie != 4) {
        return;
      }

      if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
        int tag = intent.getIntExtra("command_tag", 0);
        boolean isSucess = intent.getBooleanExtra("param_staus", false);
        if (!isSucess) {
          Toast.makeText(context, R.string.private_toast_server_failure, Toast.LENGTH_LONG).show();
        } else {
          // The primary flag as it was before any toggle is what updatePhoneItem receives in both
          // cases.
          boolean isPrimary = selectedPhone.primaryFlag;
          switch (tag) {
            case 0:
              selectedPhone.primaryFlag = !isPrimary;
              new PhoneNumberParser().checkVoicemailFlags(
                  selectedPhone.silentFlag, selectedPhone.suspendFlag, selectedPhone.phoneNumber);
              TelviVexTableOperation.updatePhoneItem(
                  String.valueOf(UserSession.getInstance().getCurrentUserId()), selectedPhone, isPrimary);
              break;
            case 1:
              // Flips the local flag to match the inverted suspend value that
              // updateTelviVexSetting sent.
              selectedPhone.suspendFlag = !selectedPhone.suspendFlag;
              new PhoneNumberParser().checkVoicemailFlags(
                  selectedPhone.silentFlag, selectedPhone.suspendFlag, selectedPhone.phoneNumber);
              TelviVexTableOperation.updatePhoneItem(
                  String.valueOf(UserSession.getInstance().getCurrentUserId()), selectedPhone, isPrimary);
              break;
          }
          refreshList();
        }
        // The progress dialog closes after every reply for this action, successful or not.
        dismissDialog();
      }
    }
  };

  /**
   * Called from onCreate so replies to restore requests reach paramReceiver.
   */
  private void registerParamReceiver() {
    IntentFilter paramIntentFilter = new IntentFilter("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
    registerReceiverSafely(paramReceiver, paramIntentFilter);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.view_private_phone_number_select_touse);
    // Views must exist before initServices sets the title and fills the adapter.
    initViews();
    initServices();
    registerParamReceiver();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  public final void initViews() {
    titleView = (TextView) findViewById(R.id.common_title_tv);
    phoneListView = (ListView) findViewById(R.id.lv_phone);
    phoneListView = (ListView) findViewById(R.id.lv_phone);
    adapter = new ManagePhoneNumberAdapter(this);
    phoneListView.setAdapter(adapter);
  }

  public final void initServices() {
    titleView.setText(getResources().getString(R.string.Key_5033_choose_number_to_use_title));
    // Each optional string extra only replaces its field's default when present.
    if (getIntent().getStringExtra("phone_number") != null) {
      phoneNumber = getIntent().getStringExtra("phone_number");
    }
    if (getIntent().getStringExtra("from") != null) {
      source = getIntent().getStringExtra("from");
    }
    if (getIntent().getStringExtra("friendName") != null) {
      friendName = getIntent().getStringExtra("friendName");
    }
    title = getIntent().getStringExtra("title");
    destType = getIntent().getIntExtra("extra_dest_type", 0);
    phoneList = getIntent().getParcelableArrayListExtra("phone_list");
    if (getIntent().getStringExtra("extra_dest_phone_number") != null) {
      destPhoneNumber = getIntent().getStringExtra("extra_dest_phone_number");
      destPhoneNumber = keepDigits(destPhoneNumber);
    }
    // The "is_show_sim" extra is written as false here, before populateList reads it.
    getIntent().putExtra("is_show_sim", false);
    populateList();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Canceled or failed results leave the list as it is.
    if (resultCode != Activity.RESULT_OK) {
      return;
    }
    switch (requestCode) {
      case RENEW_REQUST_CODE:
        populateList();
        break;
      case REFRESH_REQUST_CODE:
        populateList();
        break;
    }
  }

  @Override
  public void onBackPressed() {
    // finish runs before the default back handling; both end the screen.
    finish();
    super.onBackPressed();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    switch (v.getId()) {
      case R.id.common_title_back_rl:
        onBackPressed();
        break;
    }
  }

  /**
   * Decides whether a row may be used. A null bean is never selectable. The SIM row is accepted in
   * text mode when SIM use is on and the "is_show_sim" extra is true. Every other row needs a plan
   * code and must be neither suspended nor expired; for example, if daysCeil of expireTime gives
   * 0, the number counts as past its time and is rejected.
   */
  public final boolean isPhoneSelectable(PhoneBean phoneBean) {
    boolean isSame = false;
    if (phoneBean == null) {
      return isSame;
    }
    if (title.equals("query_text") && PhoneCallUtil.simEnabled && getIntent()
        .getBooleanExtra("is_show_sim", false)) {
      if (!TextUtil.isEmpty(phoneBean.filterString) && phoneBean.filterString
          .equals("is_show_sim")) {
        return true;
      }
    }
    if (TextUtil.isEmpty(phoneBean.planCode)) {
      isSame = false;
    } else {
      boolean isPastTime = DateUtil.daysCeil(phoneBean.expireTime) <= 0;
      boolean isSuspended = phoneBean.suspendFlag;
      // isSame is true only when the number is neither past its time nor suspended.
      isSame = isPastTime || isSuspended ? false : true;
    }
    return isSame;
  }

  /**
   * Sends the settings request behind the restore dialog. Lapsed numbers (sourceType 4) get a
   * toast and nothing is sent. Flags are copied as 0 or 1 and other fields as they are, except
   * suspendFlag, which is inverted so the server is asked for the opposite state: a suspended
   * number is sent 0.
   */
  public final void updateTelviVexSetting(PhoneBean phoneBean) {
    int sourceType = phoneBean.sourceType;
    if (sourceType == 4) {
      Toast.makeText(PrivatePhoneNumberSelectToUseActivity.this, R.string.private_toast_number_lapsed,
          Toast.LENGTH_LONG).show();
      return;
    }
    showDialog();
    TelviVexSettingParam param = new TelviVexSettingParam();
    param.phoneNumber = phoneBean.phoneNumber;
    param.displayName = phoneBean.displayName;
    param.primaryFlag = (phoneBean.primaryFlag ? 1 : 0);
    param.silentFlag = (phoneBean.silentFlag ? 1 : 0);
    param.suspendFlag = (!phoneBean.suspendFlag ? 1 : 0);
    param.callForwardFlag = (phoneBean.callForwardFlag ? 1 : 0);
    param.forwardNumber = phoneBean.forwardNumber;
    param.forwardCountryCode = phoneBean.forwardCountryCode;
    param.forwardDestCode = phoneBean.forwardDestCode;
    param.useVoicemail = phoneBean.useVoicemail;
    param.defaultGreetings = phoneBean.defaultGreetings;
    param.autoSMSReply = phoneBean.autoSMSReply;
    param.voicemailId = phoneBean.voicemailId;
    param.autoSMSContent = phoneBean.autoSMSContent;
    Logger.logInfo("PrivatePhoneNumberSelectToUseActivity", "pause: " + param.suspendFlag);
    // If the call throws, the progress dialog shown above is closed here.
    try {
      Jucore.getInstance()
          .getBriveToInst()
          .TelviVexSetting(4L, 1, param);
    } catch (Exception ex) {
      ex.printStackTrace();
      Logger.logError("PrivatePhoneNumberSelectToUseActivity", ex.getMessage());
      dismissDialog();
    }
    showNetworkErrorDialog();
  }

  /**
   * Redraws from the same list, so changes made to a bean in place, as paramReceiver does, show
   * up.
   */
  public final void refreshList() {
    adapter.notifyDataSetChanged();
  }

  /**
   * Fills the adapter from phoneList, creating an empty list when the intent carried none, so the
   * adapter is never given null.
   */
  public final void populateList() {

    if (phoneList == null) {
      phoneList = new ArrayList<>();
    }

    String userName = String.valueOf(UserSession.getInstance().getCurrentUserId());

    // The SIM entry is only offered when choosing a number for texting
    if (!title.equals("query_min") && title.equals("query_text")
        && PhoneCallUtil.simEnabled && getIntent().getBooleanExtra("is_show_sim", false)) {
      String phone = PhoneCallUtil.getPhoneNumber(PrivatePhoneNumberSelectToUseActivity.this);
      if (TextUtil.isEmpty(phone)) {
        phone = "";
      }
      // With the plus dropped, a US number's area code sits at characters 1 to 3.
      if (phone.startsWith("+")) {
        phone = phone.substring(1);
      }
      PhoneBean phoneBean = new PhoneBean();
      phoneBean.displayName = getString(R.string.privacy_sim);
      phoneBean.filterString = "is_show_sim";
      phoneBean.sourceType = 0;
      // Only numbers longer than five characters get country data; for any other SIM country, or a
      // short or empty number, phoneNumber and countryCode stay unset.
      if (!TextUtil.isEmpty(phone) && phone.length() > 5) {
        Country country = PhoneCallUtil.detectSimCountry(PrivatePhoneNumberSelectToUseActivity.this);
        if (!TextUtil.isEmpty(country.domainName) && country.domainName.equals("CN")) {
          phoneBean.phoneNumber = phone;
          phoneBean.countryCode = 86;
        } else if (!TextUtil.isEmpty(country.domainName) && country.domainName.equals("US")) {
          phoneBean.countryCode = 1;
          // Expects a leading 1: "14155550123" gives substring(1, 4) = "415", so areaCode is 415.
          phoneBean.areaCode = Integer.parseInt(phone.substring(1, 4));
          phoneBean.phoneNumber = phone;
        }
      }
      // Added at the end, after the private numbers.
      phoneList.add(phoneList.size(), phoneBean);
    }

    adapter.updateData(phoneList, title);
    adapter.setOnItemClickListener(itemClickListener);
  }

  /**
   * Handles row and refill taps; the adapter stores the PhoneBean as each view's tag under that
   * view's own id.
   */
  public View.OnClickListener itemClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {

      switch (view.getId()) {
        case R.id.ll_bg:
          PhoneBean phoneBean = (PhoneBean) view.getTag(view.getId());
          selectedPhone = phoneBean;
          // Call mode. Suspended numbers open the restore dialog, unusable ones ignore the tap,
          // and outside special countries a destination that fails validation for the number's
          // country shows an error and keeps the screen open.
          if (title.equals("query_min")) {
            if (phoneBean != null && phoneBean.suspendFlag) {
              showRestoreDialog(selectedPhone);
              return;
            } else if (!isPhoneSelectable(phoneBean)) {
              return;
            } else if (!PhoneNumberUtils.isSpecialCountry(phoneBean.countryCode)
                && !TextUtil.isEmpty(destPhoneNumber) && !
                isValidForCountry(destPhoneNumber, (short) phoneBean.countryCode)) {
              Toast.makeText(PrivatePhoneNumberSelectToUseActivity.this, R.string.contact_phone_number_error,
                  Toast.LENGTH_SHORT).show();
              return;
            }
            if (destType == 1) {
              Intent intent = new Intent(PrivatePhoneNumberSelectToUseActivity.this, PrivateDialActivity.class);
              // CLEAR_TOP brings an existing dial screen back to the top instead of stacking
              // another.
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              intent.putExtra("localPhoneNumber", phoneBean.phoneNumber);
              intent.putExtra("count", phoneList.size());
              startActivity(intent);
            } else if (destType == 2) {
              PhoneCallUtil.placeCall(phoneBean, PrivatePhoneNumberSelectToUseActivity.this, destPhoneNumber);
              finish();
            }
          } else if (title.equals("query_text")) {
            if (phoneBean != null && phoneBean.suspendFlag) {
              showRestoreDialog(selectedPhone);
              return;
            } else if (!isPhoneSelectable(phoneBean)) {
              return;
            }
            // For special countries the destination becomes country code plus number; if that
            // leaves it empty, nothing is opened but the screen still closes below.
            if (PhoneNumberUtils.isSpecialCountry(phoneBean.countryCode)) {

              destPhoneNumber = PhoneNumberUtils.getCountryCodeAndNumber(destPhoneNumber);
              if (!TextUtil.isEmpty(destPhoneNumber)) {
                if (destType == 3) {
                  String chatNumber = phoneBean.phoneNumber;
                  // A row with no number, such as a SIM row without country data, opens a plain
                  // SMS chat; otherwise the chat is sent from that row's number.
                  if (TextUtil.isEmpty(chatNumber)) {
                    PhoneCallUtil.openSmsChat(PrivatePhoneNumberSelectToUseActivity.this, destPhoneNumber);
                  } else {
                    PhoneCallUtil.openVirtualChatMc(PrivatePhoneNumberSelectToUseActivity.this, destPhoneNumber,
                        chatNumber, destPhoneNumber);
                  }
                } else if ("ChatListViewActivity".equals(source)) {
                  CallRouter.openChatMcNumber(PrivatePhoneNumberSelectToUseActivity.this, phoneNumber,
                      phoneBean.phoneNumber, phoneBean.getFormattedPhoneNumber());
                }
              }
            } else {

              // This per-country check only runs for non-US numbers chosen from the contact
              // details screen.
              if (phoneBean.isNonUsNumber() && !TextUtil.isEmpty(destPhoneNumber)
                  && "ContactsDetailsShowActivity".equals(source)) {
                if (!isValidForCountry(destPhoneNumber, (short) phoneBean.countryCode)) {
                  Toast.makeText(PrivatePhoneNumberSelectToUseActivity.this, R.string.contact_phone_number_error,
                      Toast.LENGTH_SHORT).show();
                  return;
                }
              }

              // With a region code, the destination is rebuilt as region code followed by the number
              // with that country prefix removed.
              String regionCode = getRegionCode(destPhoneNumber);
              if (!TextUtil.isEmpty(regionCode)) {
                destPhoneNumber =
                    regionCode + stripCountryPrefix(destPhoneNumber, Short.valueOf(regionCode));
              }
              // A US number may not text a destination whose region code passes isSpainOrUk.
              if (!phoneBean.isNonUsNumber() && !TextUtil.isEmpty(regionCode) &&
                  isSpainOrUk(Integer.valueOf(regionCode))) {
                Toast.makeText(PrivatePhoneNumberSelectToUseActivity.this, R.string.contact_phone_number_error,
                    Toast.LENGTH_SHORT).show();
                return;
              }
              // A non-US number may text only such destinations, so an empty region code is
              // rejected too; the empty check comes first, so Integer.valueOf never sees an empty
              // code.
              if (phoneBean.isNonUsNumber() && (TextUtil.isEmpty(regionCode)
                  || !isSpainOrUk(Integer.valueOf(getRegionCode(destPhoneNumber))))) {
                Toast.makeText(PrivatePhoneNumberSelectToUseActivity.this, R.string.contact_phone_number_error,
                    Toast.LENGTH_SHORT).show();
                return;
              }
              if (destType == 3) {
                String chatNumber = phoneBean.phoneNumber;
                if (TextUtil.isEmpty(chatNumber)) {
                  PhoneCallUtil.openSmsChat(PrivatePhoneNumberSelectToUseActivity.this, destPhoneNumber);
                } else {
                  PhoneCallUtil.openVirtualChat(PrivatePhoneNumberSelectToUseActivity.this, destPhoneNumber, chatNumber,
                      destPhoneNumber);
                }
              } else if ("ChatListViewActivity".equals(source)) {
                CallRouter.openChat(PrivatePhoneNumberSelectToUseActivity.this, phoneNumber, phoneBean.phoneNumber,
                    phoneBean.getFormattedPhoneNumber());
              }
            }
          }
          // Any path that gets here closes the picker; the early returns above leave it open so
          // the user can choose again.
          finish();
          break;
        case R.id.tv_refill:
          // Logs the refill tap before opening the renew screen.
          AnalyticsReporter.sendLogEvent(PrivatePhoneNumberSelectToUseActivity.this, "private_number_refill",
              "select to use for refill", null, 0L);
          PhoneBean bean = (PhoneBean) view.getTag(view.getId());
          openRenewPage(bean);
          break;
      }
    }
  };

  /**
   * Opens the renew screen and waits for its result under RENEW_REQUST_CODE. The CodeBean carries
   * the number's pay type, country and area codes, with defaultFlag passed as expiredFlag.
   */
  public final void openRenewPage(PhoneBean bean) {
    Intent intent = new Intent(this, PrivateRenewDetailActivity.class);
    intent.putExtra("phone_number", bean.phoneNumber);
    CodeBean codeBean = new CodeBean();
    codeBean.phoneType = bean.payType;
    codeBean.phoneNumber = bean.phoneNumber;
    codeBean.countryCode = bean.countryCode;
    codeBean.areaCode = bean.areaCode;
    codeBean.expiredFlag = bean.defaultFlag;
    intent.putExtra("code_bean", codeBean);
    startActivityForResult(intent, RENEW_REQUST_CODE);
  }

  /**
   * Asks before restoring a suspended number: OK sends the inverted suspend flag through
   * updateTelviVexSetting, and Cancel only closes the dialog.
   */
  public final void showRestoreDialog(final PhoneBean b) {
    final MessageDialog dialog = new MessageDialog(this);
    dialog.setTitle(R.string.info);
    dialog.setMessage(R.string.Key_6214_restore_suspended);
    dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        updateTelviVexSetting(b);
      }
    });
    dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }
}
