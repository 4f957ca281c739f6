/*
 * Chooses a push provider, tracks its token and registers that token with the client instance. The
 * static provider field is the shared state. PushProviderTask loads it from preferences, settles
 * it after detecting the SIM country, persists it and then calls refreshPushToken. getPushToken,
 * isPushTokenRegistered and setPushTokenRegistered each dispatch on that field to the per-provider
 * token holders and their registration flags. registerPushToken needs a token to be available and
 * the core to be ready, and quietly returns otherwise.
 */
package app.notification.push;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import app.telvivex.db.PreferenceStore;
import app.session.UserSession;
import app.util.TextUtil;
import app.util.FileUtils;
import app.util.PhoneCallUtil;
import app.util.Logger;
import app.imagecache.AsyncTaskBase;
import j.a.a.g.model.Country;

import ws.cysano.im.JucoreAdp.Jucore;

public class PushManager
{
        // 0 = not chosen, 2 = FCM, 3 = JPush, 4 = Parse, 5 = Baidu
        public static int provider;


        public static void init(Context context)
        {

        }

        /**
         * Reconciles the current provider and starts a token fetch when one is needed. Provider 3
         * is moved to 4 and persisted. For provider 2 with an empty token, a Firebase instance-ID
         * request is started. The fetched token arrives later in the listener, so it cannot be
         * read right after this method returns.
         */
        public static void refreshPushToken(Context context)
        {

                // The token is read before the provider switch below, so for provider 3 the logged
                // value is the provider-3 token.
                String pushToken = getPushToken();
                if (provider == 3)
                {

                        Logger.logInfo("checkPushAccount", "jpush PushToken :+" + pushToken);
                        Logger.logInfo("checkPushAccount", "switch to Parse push!");
                        provider = 4;
                        savePushProvider(context, 4);
                }

                if (provider == 2)
                {
                        Logger.logInfo("checkPushAccount", "gcm PushToken :+" + pushToken);

                        // GcmConfig.token starts as "", so the first run triggers a fetch; once a
                        // token has been stored, no new request is made.
                        if ( pushToken.equals(""))
                        {
                                FirebaseInstanceId.getInstance().getInstanceId()
                                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
                                        {
                                                @Override
                                                public void onComplete(Task<InstanceIdResult> task)
                                                {
                                                        // On failure the token stays empty, and a later
                                                        // refreshPushToken call with provider 2 will request
                                                        // it again.
                                                        if (!task.isSuccessful())
                                                        {
                                                                Logger.logInfo("PushSetting", "getInstanceId failed" + task.getException());
                                                                return;
                                                        }

                                                        // Get new Instance ID token
                                                        String token = task.getResult()
                                                                .getToken();

                                                        // Log and keep the token
                                                        String msg =token;
                                                        Logger.logInfo("PushSetting", "get token:" + msg);
                                                        // This only stores the token; registering it with
                                                        // the server is the separate registerPushToken call.
                                                        GcmConfig.token = token;

                                                }
                                        });

                        }

                }

        }

        public static void startProviderTask(Context context)
        {
                (new PushProviderTask(context)).execute(new Void[0]);
        }

        /**
         * Returns the token held for the current provider. Provider 0, or any value not listed,
         * gives null.
         */
        public static String getPushToken()
        {
                String pushToken = null;
                if (provider == 3)
                {
                        pushToken = AddressFormatter.jpushToken;
                }
                else
                {
                        if (provider == 2)
                        {
                                {
                                        pushToken = GcmConfig.token;


                                }
                        }
                        else if (provider == 4)
                        {
                                pushToken = ParseTokenStore.ParseToken;
                        }
                        else if (provider == 5)
                                pushToken = BaiduTokenStore.BaiduToken;

                }
                return pushToken;
        }

        public static boolean isGcmTokenRegistered(Context context)
        {
                // Matches the "true" that setGcmTokenRegistered writes through String.valueOf.
                if (PreferenceStore.getString2("gcmTokenRegOnServer", context).equals("true"))
                {
                        return true;
                }
                else
                {
                        return false;
                }
        }

        /**
         * Returns false while no provider is chosen.
         */
        public static boolean isPushTokenRegistered(Context context)
        {
                boolean status = false;
                if (provider == 3)
                {
                        status = AddressFormatter.isJPushTokenRegistered(context);
                }
                else
                {
                        if (provider == 2)
                        {
                                status = isGcmTokenRegistered(context);
                        }
                        else if (provider == 4)
                        {
                                status = ParseTokenStore.isParseTokenRegistered(context);
                        }
                        else if (provider == 5)
                        {
                                status = BaiduTokenStore.isBaiduTokenRegistered(context);
                        }

                }
                return status;
        }

        /**
         * Registers the current token only when it is non-empty and the core is initialized, the
         * number is verified and a client instance exists. Otherwise it returns without
         * registering.
         */
        public static void registerPushToken()
        {

                String pushToken = getPushToken();
                Logger.logInfo("PushSetting", "registPushToken:" + pushToken + ",Jucore.initDone:" + Jucore.initDone + ",isOnline:" + UserSession.getInstance().hasVerifiedNumber);
                if (TextUtil.isEmpty(pushToken))
                {
                        return;
                }

                if (provider == 3)
                {
                        // A provider-3 token without the "CysaNo_" marker is not registered.
                        if (!pushToken.contains("CysaNo_"))
                        {
                                return;
                        }
                }

                if (!Jucore.initDone || !UserSession.getInstance().hasVerifiedNumber
                        || TextUtil.isEmpty(pushToken)
                        || Jucore.getInstance().getClientInstance() == null)
                {
                        return;
                }


                // Appends a suffix chosen by app package; packages not listed keep the bare token.
                // For example, token "abc" under ws.cysano.exsentry becomes "abc.sentry".
                if (UserSession.appPackage.equals("ws.cysano.excmn"))
                {
                        pushToken = pushToken + ".comcovermecmn";
                }
                else
                {
                        if (UserSession.appPackage.equals("ws.cysano.exsentry"))
                        {
                                pushToken = pushToken + ".sentry";
                        }
                        else
                        {
                                if (UserSession.appPackage.equals("ws.cysano.exsafetex"))
                                {
                                        pushToken = pushToken + ".safetex";
                                }
                                else if("ws.cysano.burnerline".equals( UserSession.appPackage))
                                {
                                        pushToken = pushToken + ".mlock";
                                }
                        }
                }

                Logger.logInfo("pushToken", "pushToken:" + pushToken);


                // An FCM token is sent with an "FCM." prefix and type 6 rather than its provider
                // number 2, so the "abc" example goes out as "FCM.abc.sentry" with type 6. Every
                // other provider passes its own number as the type.
                if (provider == 2)
                {
                        String fcmValue = "FCM.";
                        fcmValue = fcmValue + pushToken;
                        Jucore.getInstance().getClientInstance().RegistPushToken(0L, 0, fcmValue, 6);

                }
                else
                {

                        Jucore.getInstance().getClientInstance().RegistPushToken(0L, 0, pushToken, PushManager.provider);

                }


        }

        public static void setGcmTokenRegistered(Context context, boolean registered)
        {
                PreferenceStore.putString2("gcmTokenRegOnServer", String.valueOf(registered), context);
        }

        /**
         * Stores the number as its decimal string, the form PushProviderTask.onPreExecute compares
         * against. It does not change the static provider field; callers set that themselves.
         */
        public static void savePushProvider(Context context, int provider)
        {
                Logger.logInfo("PushSetting", "setPushProvider:" + provider);
                PreferenceStore.putString2("push_provider", String.valueOf(provider), context);
        }

        /**
         * Writes the flag of the current provider; with provider 0 nothing is written.
         */
        public static void setPushTokenRegistered(Context context, boolean registered)
        {
                if (provider == 3)
                {
                        AddressFormatter.setJPushTokenRegistered(context, registered);
                }
                else
                {
                        if (provider == 2)
                        {
                                setGcmTokenRegistered(context, registered);
                        }
                        else if (provider == 4)
                        {
                                ParseTokenStore.setParseTokenRegistered(context, registered);
                        }
                        else if (provider == 5)
                        {
                                BaiduTokenStore.setBaiduTokenRegistered(context,registered);
                        }

                }
        }

        /**
         * Decides the provider in three steps. onPreExecute loads the saved choice, doInBackground
         * detects the SIM country, and onPostExecute applies the country rule, saves any change
         * and refreshes the token.
         */
        public static class PushProviderTask extends AsyncTaskBase<Void, Void, Country>
        {
                public Context context;

                public PushProviderTask(Context context1)
                {
                        context = context1;
                }

                @Override
                public void onPreExecute()
                {
                        // Any saved value other than "2" through "5", including one never written,
                        // maps to 0, meaning not chosen.
                        String savedProvider = PreferenceStore.getString2("push_provider", context);

                        Logger.logInfo("PushSetting", "getPushProvider provider:" + savedProvider + ",VERSION.SDK_INT:" + Build.VERSION.SDK_INT);

                        if (savedProvider.equals(String.valueOf(3)))
                        {
                                provider = 3;
                        }
                        else
                        {
                                if (savedProvider.equals(String.valueOf(2)))
                                {
                                        provider = 2;
                                }
                                else if (savedProvider.equals(String.valueOf(4)))
                                {
                                        provider = 4;
                                }
                                else if (savedProvider.equals(String.valueOf(5)))
                                {
                                        provider = 5;
                                }
                                else
                                {
                                        provider = 0;
                                }

                        }
                }


                @Override
                public Country doInBackground(Void... arguments)
                {
                        return PhoneCallUtil.detectSimCountry(context);
                }

                @Override
                public void onPostExecute(Country result)
                {
                        // Without a country the loaded provider is kept as is, and
                        // refreshPushToken is not called.
                        if (result == null)
                        {
                                Logger.logInfo("PushSetting", "country:null");
                                return;
                        }
                        Logger.logInfo("PushSetting", "country:" + result.toString());
                        // First choice: China gets provider 5. Elsewhere FCM is chosen on API 15
                        // (ICE_CREAM_SANDWICH_MR1) or newer, or on older devices where Google Play
                        // is available; otherwise Parse is chosen.
                        if (provider == 0)
                        {
                                if (result.domainName.equals("CN"))
                                {
                                        provider = 5;
                                }
                                else
                                {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                                        {
                                                provider = 2;
                                        }
                                        else if (FileUtils.isGooglePlayAvailable(context))
                                        {
                                                provider = 2;
                                        }
                                        else
                                        {
                                                provider = 4;
                                        }
                                }
                                savePushProvider(context, provider);
                        }
                        else
                        {
                                // An already chosen provider is overridden only when the SIM
                                // country is China, which forces provider 5; elsewhere the saved
                                // choice is kept.
                                if (result.domainName.equals("CN"))
                                {
                                        if ( provider != 5 )
                                        {
                                                provider = 5;
                                                savePushProvider(context, provider);
                                        }
                                }
                        }

                        // Runs for every non-null country, so a loaded provider 3 is switched to 4
                        // at this point.
                        refreshPushToken(context);
                }
        }

}
