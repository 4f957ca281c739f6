/*
 * Implements PhoneBeanHandler for the TelviVex phone settings sent to the native Jucore BriveTo
 * instance. The methods differ in which TelviVexSettingParam fields take a caller's argument
 * instead of the bean's value. bindPhone forces forwarding on to a given target, unbindPhone
 * replaces useVoicemail, updatePhone replaces the greeting and voicemail fields, setPhoneEnabled
 * replaces the forwarding flag, and syncPhoneContacts adds a filter JSON. All but
 * syncPhoneContacts send with the arguments 4 and 3; syncPhoneContacts uses its own pair and then
 * pushes call flags through PhoneNumberParser.
 */
package app.phone.number;

import j.a.a.g.r0.filter.FilterJsonBuilder;
import j.a.a.g.r0.filter.entry.FilterEntry;
import app.util.Logger;

import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.telvivex.bean.PhoneBean;

/**
 * Each method copies a PhoneBean into a new TelviVexSettingParam, overrides a few fields, and
 * sends it with TelviVexSetting. False is returned only when that call throws. The bean
 * itself is never modified.
 */
public class TelviVexSetterImpl implements PhoneBeanHandler{
    /**
     * Forwarding target comes entirely from the arguments: number, countryCode and destCode
     * replace the bean's forward fields.
     */
    @Override
    public boolean bindPhone(int countryCode,int destCode,String number ,PhoneBean phoneBean) {
        TelviVexSettingParam setting = new TelviVexSettingParam();
        setting.phoneNumber = phoneBean.phoneNumber;
        setting.displayName = phoneBean.displayName;
        // Booleans are sent as 1 or 0, the same conversion the other methods write inline.
        int i = phoneBean.primaryFlag?1:0;
        setting.primaryFlag = i;
        int s = phoneBean.silentFlag?1:0;
        setting.silentFlag = s;
        int p = phoneBean.suspendFlag?1:0;
        setting.suspendFlag = p;
        // Forwarding is switched on unconditionally; the bean's callForwardFlag is ignored here.
        setting.callForwardFlag = 1;
        setting.forwardNumber = number;
        setting.forwardCountryCode = countryCode;
        setting.forwardDestCode = destCode;
        setting.useVoicemail = phoneBean.useVoicemail;
        setting.defaultGreetings = phoneBean.defaultGreetings;
        setting.autoSMSReply = phoneBean.autoSMSReply;
        setting.voicemailId = phoneBean.voicemailId;
        setting.autoSMSContent = phoneBean.autoSMSContent;
        // Logs the phone number, forwarding flag and number, voicemail use, voicemail id and
        // greeting setting under the "dev" tag before sending.
        Logger.logInfo("dev", "使用的号码--" + setting.phoneNumber + " 是否设置了转移"+setting.callForwardFlag+" 转移号码-"+setting.forwardNumber
                +" 是否使用了语音邮箱 "+ setting.useVoicemail+"语音邮箱的路径url " + setting.voicemailId+" 设置的语音方式："+setting.defaultGreetings);
        try {
            // bindPhone, unbindPhone, updatePhone and setPhoneEnabled all send with the arguments
            // 4 and 3.
            Jucore.getInstance().getBriveToInst().TelviVexSetting(4, 3, setting);
            return true;
        } catch (Exception e) {
            // The exception is printed and swallowed, so callers learn of the failure only through
            // the false result.
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean unbindPhone(int voicemailId, PhoneBean phoneBean) {
        TelviVexSettingParam setting = new TelviVexSettingParam();
        setting.phoneNumber = phoneBean.phoneNumber;
        setting.displayName = phoneBean.displayName;
        setting.primaryFlag = phoneBean.primaryFlag?1:0;
        setting.silentFlag = phoneBean.silentFlag?1:0;
        setting.suspendFlag = phoneBean.suspendFlag?1:0;
        setting.callForwardFlag = phoneBean.callForwardFlag?1:0;
        setting.forwardNumber = phoneBean.forwardNumber;
        setting.forwardCountryCode = phoneBean.forwardCountryCode;
        setting.forwardDestCode = phoneBean.forwardDestCode;
        // The argument named voicemailId goes into useVoicemail, while setting.voicemailId keeps
        // the bean's value.
        setting.useVoicemail = voicemailId;
        setting.defaultGreetings = phoneBean.defaultGreetings;
        setting.autoSMSReply = phoneBean.autoSMSReply;
        setting.voicemailId = phoneBean.voicemailId;
        setting.autoSMSContent = phoneBean.autoSMSContent;
        Logger.logInfo("dev", "使用的号码--" + setting.phoneNumber + " 是否设置了转移"+setting.callForwardFlag+" 转移号码-"+setting.forwardNumber
                +" 是否使用了语音邮箱 "+ setting.useVoicemail+"语音邮箱的路径url " + setting.voicemailId+" 设置的语音方式："+setting.defaultGreetings);
        try {
            Jucore.getInstance().getBriveToInst().TelviVexSetting(4, 3, setting);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Reached only when the send did not throw.
        return true;
    }

    @Override
    public boolean syncPhoneContacts(PhoneBean phoneBean, ArrayList<FilterEntry> allowedList, ArrayList<FilterEntry> blockList, int contactFetchType, boolean allContactsIfEmpty) {
        TelviVexSettingParam setting = new TelviVexSettingParam();
        setting.phoneNumber = phoneBean.phoneNumber;
        setting.displayName = phoneBean.displayName;
        setting.primaryFlag = phoneBean.primaryFlag?1:0;
        setting.silentFlag = phoneBean.silentFlag?1:0;
        setting.suspendFlag = phoneBean.suspendFlag?1:0;
        setting.callForwardFlag = phoneBean.callForwardFlag?1:0;
        setting.forwardNumber = phoneBean.forwardNumber;
        setting.forwardCountryCode = phoneBean.forwardCountryCode;
        setting.forwardDestCode = phoneBean.forwardDestCode;
        setting.useVoicemail = phoneBean.useVoicemail;
        setting.defaultGreetings = phoneBean.defaultGreetings;
        setting.autoSMSReply = phoneBean.autoSMSReply;
        setting.voicemailId = phoneBean.voicemailId;
        setting.autoSMSContent = phoneBean.autoSMSContent;
        // The filter JSON is built outside the try block, so an exception from the builder
        // propagates to the caller instead of giving false.
        FilterJsonBuilder builder = new FilterJsonBuilder();
        setting.filterSetting = builder.buildFilterSettingJson(phoneBean, allowedList, blockList, contactFetchType);
        try {
            // The first argument is 0, and the second is 8 when allContactsIfEmpty is set,
            // otherwise -1.
            Jucore.getInstance().getBriveToInst().TelviVexSetting(0, allContactsIfEmpty?8:-1, setting);
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        // Runs only after a successful send: it pushes the bean's silent and suspend flags with
        // forwarding off and voicemail on, and its result is discarded, so the method still
        // returns true.
        PhoneNumberParser parser = new PhoneNumberParser();
        parser.checkCallSettings(phoneBean.silentFlag, phoneBean.suspendFlag, false, true, phoneBean.phoneNumber);
        return true;
    }

    @Override
    public boolean updatePhone(int voicemailId, String voiceMailPath, PhoneBean phoneBean) {
        TelviVexSettingParam setting = new TelviVexSettingParam();
        setting.phoneNumber = phoneBean.phoneNumber;
        setting.displayName = phoneBean.displayName;
        setting.primaryFlag = phoneBean.primaryFlag?1:0;
        setting.silentFlag = phoneBean.silentFlag?1:0;
        setting.suspendFlag = phoneBean.suspendFlag?1:0;
        setting.callForwardFlag = phoneBean.callForwardFlag?1:0;
        setting.forwardNumber = phoneBean.forwardNumber;
        setting.forwardCountryCode = phoneBean.forwardCountryCode;
        setting.forwardDestCode = phoneBean.forwardDestCode;
        setting.useVoicemail = phoneBean.useVoicemail;
        // The argument named voicemailId is written into defaultGreetings, and voiceMailPath into
        // setting.voicemailId.
        setting.defaultGreetings = voicemailId;
        setting.autoSMSReply = phoneBean.autoSMSReply;
        setting.voicemailId = voiceMailPath;
        setting.autoSMSContent = phoneBean.autoSMSContent;
        Logger.logInfo("dev", "使用的号码--" + setting.phoneNumber + " 是否设置了转移"+setting.callForwardFlag+" 转移号码-"+setting.forwardNumber
                +" 是否使用了语音邮箱 "+ setting.useVoicemail+"语音邮箱的路径url " + setting.voicemailId+" 设置的语音方式："+setting.defaultGreetings);
        try {
            Jucore.getInstance().getBriveToInst().TelviVexSetting(4, 3, setting);
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean setPhoneEnabled(boolean callForwardFlag, PhoneBean phoneBean) {
        TelviVexSettingParam setting = new TelviVexSettingParam();
        setting.phoneNumber = phoneBean.phoneNumber;
        setting.displayName = phoneBean.displayName;
        setting.primaryFlag = phoneBean.primaryFlag?1:0;
        setting.silentFlag = phoneBean.silentFlag?1:0;
        setting.suspendFlag = phoneBean.suspendFlag?1:0;
        // Only the forwarding flag is overridden; every other field is copied from the bean.
        setting.callForwardFlag = callForwardFlag?1:0;
        setting.forwardNumber = phoneBean.forwardNumber;
        setting.forwardCountryCode = phoneBean.forwardCountryCode;
        setting.forwardDestCode = phoneBean.forwardDestCode;
        setting.useVoicemail = phoneBean.useVoicemail;
        setting.defaultGreetings = phoneBean.defaultGreetings;
        setting.autoSMSReply = phoneBean.autoSMSReply;
        setting.voicemailId = phoneBean.voicemailId;
        setting.autoSMSContent = phoneBean.autoSMSContent;
        Logger.logInfo("dev", "使用的号码--" + setting.phoneNumber + " 是否设置了转移"+setting.callForwardFlag+" 转移号码-"+setting.forwardNumber
                +" 是否使用了语音邮箱 "+ setting.useVoicemail+"语音邮箱的路径url " + setting.voicemailId+" 设置的语音方式："+setting.defaultGreetings);
        try {
            Jucore.getInstance().getBriveToInst().TelviVexSetting(4, 3, setting);
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
