/*
 * Parses a secret-chat payload that carries a version, group id, session id and public key. It
 * stores the key for userId when none is held yet, then passes the ids and chat type to
 * ChatKeyDistributor.
 */
package app.message.secure;

import android.content.Context;

import app.chat.message.click.ChatKeyDistributor;
import app.crypto.CryptoManager;
import app.util.TextUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class SecretChatInfo {
    public String versionString;
    public long groupId;
    public long sessionId;
    public String publicKey;
    public int chatType;

    public SecretChatInfo(byte[] data) {
        try {
            JSONArray arr = new JSONArray(new String(data));
            this.versionString = arr.getString(0);
            this.groupId = Long.parseLong(arr.getString(1));
            this.sessionId = Long.parseLong(arr.getString(2));
            this.publicKey = arr.getString(3);
        } catch (JSONException e2) {
            e2.printStackTrace();
            // A null version marks the payload as unusable, and processSecretMessage then does
            // nothing.
            this.versionString = null;
        }

        if ("3_0_2".equals(this.versionString)) {
            this.chatType = 0;
        } else if ("3_0_3".equals(this.versionString)) {
            this.chatType = 1;
        } else if ("3_0_0".equals(this.versionString)) {
            this.chatType = 3;
        } else if ("3_0_1".equals(this.versionString)) {
            this.chatType = 2;
        }
    }

    public void processSecretMessage(long userId, Context context) {
        if (this.versionString == null) {
            return;
        }
        if (!TextUtil.isEmpty(this.publicKey)) {
            CryptoManager crypto = new CryptoManager();
            // An existing key for the user is kept. The received key is stored only when none
            // exists and the payload carried a non-empty key.
            if (!crypto.hasRSAKey(userId)) {
                crypto.addFriendPubKey(userId, this.publicKey, context);
            }
        }

        ChatKeyDistributor distributor = new ChatKeyDistributor();
        // This runs whenever versionString is non-null, whether or not a key was stored.
        distributor.distributeKey(this.groupId, this.sessionId, this.chatType, context, userId);
    }
}
