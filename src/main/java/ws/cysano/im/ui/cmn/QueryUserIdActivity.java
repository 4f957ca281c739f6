/*
 * Returns the locally stored Kexin id to the activity that started this one for a result, then
 * closes at once without showing a layout; the id travels as the "kexinId" extra with RESULT_OK.
 */
package ws.cysano.im.ui.cmn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.telvivex.db.ProfileDb;
import app.util.Logger;

public class QueryUserIdActivity extends Activity {

    private final static String LOG_TAG = "QueryUserIdActivity";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
      String KexinId = ProfileDb.getKexinId(this);
      Intent intent = new Intent();
      intent.putExtra("kexinId", KexinId);
      
      // setResult has to come before finish() for the caller to receive this intent in
      // onActivityResult.
      setResult(RESULT_OK, intent);
      Logger.logInfo(LOG_TAG, "QueryUserId setResult KexinId:" + KexinId);
      finish();
    }

    @Override
    public void onDestroy()
    {
    	Logger.logInfo(LOG_TAG, "QueryUserId onDestroy");
    	super.onDestroy();
    }
    
}
