/*
 * Decides when to ask Jucore's GetSMSGatewayEx for an SMS gateway between one of the user's own
 * numbers and a target number. A static map, keyed by the digits of the target number followed by
 * the own number, remembers a checked flag for each pair. resetGateway flips that flag and sends a
 * new request on every second reset. The instance fields hold one gateway loaded from
 * BriveToStore. requestGatewayForNumber falls back to a network request when any of those fields
 * is still unset.
 */
package app.telvivex.gateway;

import j.a.a.g.model.Country;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.BriveToStore;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.TextUtil;
import app.session.UserSession;
import app.briveto.codec.PhoneNumberUtils;

import java.util.HashMap;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.ui.KexinApp;

public class TelviVexGateway {
    /**
     * Shared by every instance. Entries are added or flipped here but never removed, so the map
     * gains one key for each distinct number pair seen.
     */
    public static HashMap<String, Boolean> gatewayChecked = new HashMap<>();

    /**
     * Zero or an empty string means not loaded. requestGatewayForNumber treats any one of the four
     * gateway fields in that state as a missing gateway.
     */
    public long gatewayId = 0;
    public String gatewayNumber = "";
    public long gatewayTime = 0;

    public String gatewayCode = "";

    /**
     * The first call for a pair stores true and returns true. Later calls return whatever is
     * stored, which resetGateway may have flipped to false. The key concatenates the target number
     * before the own number.
     */
    public static boolean checkGatewayOnce(String targetNumber, String phoneNumber){
        String tmpKey = PhoneNumberUtils.keepDigits(targetNumber+phoneNumber);
        if(gatewayChecked.containsKey(tmpKey)){
            return gatewayChecked.get(tmpKey);
        } else{
            gatewayChecked.put(tmpKey, true);
            return true;
        }
    }

    /**
     * Sends nothing when the current user has no active number record for myphonenumber. targetCC
     * starts at 1 and each branch may replace it. Both branches pass the record's country code,
     * provider, area code and package id, together with the target digits and an ISO string.
     */
    public static void requestGateway(String targetNumber, String myphonenumber) {
        Logger.logInfo("BriveToGateway","getBriveToGatewayEx "+targetNumber+" myphonenumber = "+myphonenumber);

        PrivatePhoneItemOfMine item = TelviVexTableOperation.queryActivePhoneBean(String.valueOf(UserSession.getInstance().getCurrentUserId()), myphonenumber);
        String iso;
        int targetCC = 1;

        if(item!=null) {
            // In this branch the target country code comes from the app.phone utility, and the ISO
            // string comes from the country table's domainName.
            if(app.phone.PhoneNumberUtils.isSpecialCountry(item.countryCode)) {

                String tp = PhoneNumberUtils.keepDigits(targetNumber);
                // If stripping leaves nothing, the raw target string is used instead, so the
                // lookup and the request still get a value.
                if(TextUtil.isEmpty(tp)){
                    tp = targetNumber;
                }
                targetCC = app.phone.PhoneNumberUtils.getCountryCode(tp);
                // A result of 0 falls back to the user's own country code.
                if(targetCC == 0){
                    targetCC = item.countryCode;
                }
                int countryCode = item.countryCode;
                Country country = PhoneCallUtil.findCountryByCode(KexinApp.getInstance().getApplicationContext(), countryCode);
                if(country!=null){
                    iso = country.domainName;
                }else{
                    // An unknown country code sends an empty ISO string rather than skipping the
                    // request.
                    iso = "";
                }
                Logger.logInfo("BriveToGateway","MC iso = "+iso+ " countryCode = "+countryCode
                        +" ps = "+item.packageServiceId
                        +" tp = "+tp
                        +" tcc = "+targetCC
                        +" providerId = "+item.providerId
                        +" areaCode = "+item.areaCode+" ");
                Jucore.getInstance().getBriveToInst().GetSMSGatewayEx(0,100,targetCC,tp,myphonenumber,item.countryCode,item.providerId,item.areaCode,item.packageServiceId,iso);

            } else{

                String tp = PhoneNumberUtils.keepDigits(targetNumber);
                String targetRegion = PhoneNumberUtils.getRegionCode(tp);

                // A region code that is not numeric leaves targetCC at 1; the exception is only
                // logged.
                if(!TextUtil.isEmpty(targetRegion)) {
                    try{
                        targetCC = Integer.parseInt(targetRegion);
                    }catch(Exception e){
                        Logger.logInfo("BriveToGateway","targetCountryCode Exception "+e.getLocalizedMessage());
                    }
                }
                int countryCode = item.countryCode;
                // The ISO string is fixed here: 44 gives GB and any other code gives US. Package
                // CM00001 then overrides either one to CA.
                if(44 == countryCode){
                    iso = "GB";
                }else{
                    iso = "US";
                }

                if("CM00001".equals(item.packageServiceId)){
                    iso = "CA";
                }

                Logger.logInfo("BriveToGateway","iso = "+iso+ " countryCode = "+countryCode
                        +" ps = "+item.packageServiceId
                        +" tp = "+tp
                        +" tcc = "+targetCC
                        +" providerId = "+item.providerId
                        +" areaCode = "+item.areaCode+" ");

                Jucore.getInstance().getBriveToInst().GetSMSGatewayEx(0,100,targetCC,tp,myphonenumber,item.countryCode,item.providerId,item.areaCode,item.packageServiceId,iso);
            }
        }

    }

    /**
     * Trace for one pair: checkGatewayOnce stores true. A first reset flips it to false and sends
     * no request. A second reset flips it back to true and calls requestGateway. An unknown pair
     * is simply stored as true, with no request.
     */
    public static void resetGateway(String targetNumber, String phoneNumber) {
        String tmpKey = PhoneNumberUtils.keepDigits(targetNumber+phoneNumber);
        if(gatewayChecked.containsKey(tmpKey)){

            boolean v = gatewayChecked.get(tmpKey);
            gatewayChecked.put(tmpKey,!v);
            if(!v)
            {
                Logger.logInfo("BriveToGateway", "resetGateway size = "+gatewayChecked.size());
                requestGateway(targetNumber, phoneNumber);
            }
        } else{
            gatewayChecked.put(tmpKey,true);
        }

    }

    /**
     * Does nothing for an empty number. Otherwise it passes tn and this instance to
     * BriveToStore.loadGateway.
     */
    public void requestSmsGateway(String tn)  {


        if(!TextUtil.isEmpty(tn))
        {
            BriveToStore.loadGateway(tn,this);
        }

    }

    /**
     * The store lookup runs only when both numbers are non-empty, and it uses their digit-only
     * forms. The network request below still runs when the lookup is skipped, as long as any
     * gateway field is zero or empty. tn appears only in the log line.
     */
    public void requestGatewayForNumber(String phoneNumber, String tn, String targetNum)
    {
        if(!TextUtil.isEmpty(targetNum) && !TextUtil.isEmpty(phoneNumber))
        {
            BriveToStore.loadGatewayByData(PhoneNumberUtils.keepDigits(targetNum), this, PhoneNumberUtils.keepDigits(phoneNumber));
        }

        if(0==gatewayTime || TextUtil.isEmpty(gatewayCode) || 0== gatewayId || TextUtil.isEmpty(gatewayNumber)  ) {
            requestGateway(targetNum, phoneNumber);
            Logger.logInfo("BriveToGateway", "Get sms Gateway ."+"phoneNumber = "+tn);
        }
    }
}
