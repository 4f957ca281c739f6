/*
 * Decides whether GDPR consent applies by matching a country code, taken from the SIM or else the
 * device locale, against a resource list of European codes, and tracks whether the user agreed.
 * One instance is created lazily through the holder class, and its constructor runs init, so the
 * country and the stored flag are read once unless init is called again. setAgreed updates both
 * the in-memory flag and ConsentPrefs, which init reads back on the next start.
 */
package app.consent;

import app.analytics.AnalyticsReporter;
import app.util.AppInstallUtil;
import app.util.Logger;
import app.util.SimUtil;
import app.util.TextUtil;

import java.util.Arrays;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;

public class ConsentManager {

    public List<String> europeanCountries;
    public boolean requestConsent;
    public String countryCode;


    public boolean ready = false;

    public static ConsentManager getInstance() {
        return InstanceHolder.getInstance();
    }
    public static final class InstanceHolder {
        public static final ConsentManager INSTANCE = new ConsentManager();

        public static ConsentManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Outside the EU check, consent counts as granted; inside it, the answer is the stored or set
     * flag, which stays false until setAgreed(true).
     */
    public boolean isConsentGranted() {
        if (!isInEuropeanUnion()) {
            return true;
        }
        return requestConsent;
    }

    public final void init() {
        requestConsent = ConsentPrefs.isConsentRequested();
        europeanCountries = Arrays.asList(KexinApp.getInstance().getApplicationContext().getResources().getStringArray(R.array.european));
        countryCode = SimUtil.getSimCountryCode(KexinApp.getInstance());
        if (TextUtil.isEmpty(countryCode)) {
            countryCode = KexinApp.getInstance().getResources().getConfiguration().locale.getCountry();
        }

        Logger.logInfo("RequestConsentManager", "cc = " + countryCode);

    }

    public boolean isInEuropeanUnion() {
        // False on an empty list, an empty country code, or when isExPackage fails; the code is
        // uppercased before the lookup, so "de" matches an entry "DE".
        if(europeanCountries == null || (europeanCountries != null && europeanCountries.size() == 0) || TextUtil.isEmpty(countryCode)){
            return false;
        }

        if(!AppInstallUtil.isExPackage(KexinApp.getInstance())){
            return false;
        }

        return europeanCountries.contains(countryCode.toUpperCase());
    }


    public boolean shouldShowConsent() {
        return (isInEuropeanUnion() || ConsentPrefs.isConsentRequested());
    }

    public void setAgreed(boolean agreed) {
        requestConsent = agreed;
        ConsentPrefs.setConsentRequested(agreed);
        // The event is sent for either value of agreed.
        AnalyticsReporter.sendLogEvent(KexinApp.getInstance(), "GDPR", "Agree", null, (long) 0);
    }

    public ConsentManager(){
        init();
    }

}
