/*
 * Turns a key-exchange payload into a stored AES key and decrypts messages that arrived before
 * that key. The constructor fills the public fields and derives chatType from the version string.
 * decryptAndDispatch then recovers the key with the local RSA private key and stores it. For
 * non-zero chat types it also calls decryptFirstMessages on the pending rows. If the key cannot be
 * recovered, it republishes the local public key and sends a reinstall invite instead.
 */
package app.message.secure;

import android.content.Context;
import android.util.Base64;

import app.chat.util.EmojiUtils;
import app.chat.util.EmoticonSpans;
import app.crypto.CryptoManager;
import app.download.MessageSender;
import app.friends.InviteSender;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.session.UserSession;
import app.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class KeyExchangeMessage {
    public static final String TAG = "j.a.a.k.f.i.c";

    public String versionString;
    public long groupId;
    public long sessionId;
    public byte[] encryptedKey;
    /**
     * Left at 0 when the version is not recognised or the payload fails to parse.
     */
    public int chatType;

    public KeyExchangeMessage(byte[] data) {
        try {
            // The payload is a JSON array of four strings: version, group id, session id and the
            // Base64 key. A JSON error leaves the later fields at their defaults.
            JSONArray arr = new JSONArray(new String(data));
            this.versionString = arr.getString(0);
            this.groupId = Long.parseLong(arr.getString(1));
            this.sessionId = Long.parseLong(arr.getString(2));
            this.encryptedKey = Base64.decode(arr.getString(3), 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if ("3_0_2".equals(this.versionString)) chatType = 0;
        else if ("3_0_3".equals(this.versionString)) chatType = 1;
        else if ("3_0_0".equals(this.versionString)) chatType = 3;
        else if ("3_0_1".equals(this.versionString)) chatType = 2;
    }

    public void decryptFirstMessages(long sessionId, int chatType, int flags, long uid) {
        Logger.logInfo(TAG, "dealFirstAeskeyDecryptMsg");
        CryptoManager crypto = new CryptoManager();
        for (ChatGroupMessage msg : ChatGroupMessageTableOperation.getMessagesByGroupOwner(sessionId, uid, flags, chatType)) {
            if (msg.messageType != 0) continue;

            // The stored text is Base64 with no line wraps (flag 2), and decoding it gives the AES
            // ciphertext.
            byte[] decoded = Base64.decode(msg.message, 2);
            byte[] decrypted = crypto.aesDecryptById(decoded, sessionId, uid, chatType);
            if (decrypted == null) {
                // retry with the key stored under the session id alone
                decrypted = crypto.aesDecryptById(decoded, sessionId, sessionId, chatType);
            }
            // Rows that neither key opens are left as they are and are not written back.
            if (decrypted == null) continue;

            try {
                msg.message = EmojiUtils.replaceEmojisWithCodes(new String(decrypted, "utf-8"));
                // Clearing the flag marks the row as decrypted. If UTF-8 decoding throws, the row
                // is still written back with its old text and old flag.
                msg.aeskeyDecryptFlag = 0;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Code 1 becomes subPath and code 2 becomes faceIndex. Either is null when the map has
            // no entry for it.
            HashMap<Integer, String> extras = EmoticonSpans.extractCodes(msg.message);
            msg.subPath = extras.get(1);
            msg.faceIndex = extras.get(2);
            ChatGroupMessageTableOperation.updateEncryptedContent(msg, flags);
        }
        Logger.logInfo(TAG, "dealFirstAeskeyDecryptMsg end");
    }

    public void decryptAndDispatch(long uid, Context context, int flags) {
        CryptoManager crypto = new CryptoManager();
        byte[] aesKey = crypto.rsaDecryptWithMyKey(this.encryptedKey);

        if (aesKey == null) {
            // the key could not be decrypted: republish our public key
            Logger.logInfo(TAG, "+++++++++++++++++ RSADecryptWithMyPriKey decrypt aesKey  Null ++++++++++++++++++++");
            String pubKey = new CryptoManager().getMyPubKeyString();
            Jucore.getInstance().getClientInstance().UpdateMyPublicKey(0L, 0, pubKey);
            Context appCtx = UserSession.getInstance().getAppContext();
            // On this path no key is stored and postSecondStop is not reached.
            InviteSender.sendReinstallInvite(uid, appCtx);
            return;
        }

        String decryptedStr = new String(aesKey);
        Logger.logInfo(TAG, "cId = " + this.sessionId + " uid = " + uid + " chatType = " + this.chatType);

        // chatType 0 stores the key under the user, otherwise under this.sessionId
        if (this.chatType == 0) {
            crypto.addAESKeyEncoded(0L, uid, this.chatType, decryptedStr, flags, context);
        } else {
            crypto.addAESKeyEncoded(this.sessionId, this.sessionId, this.chatType, decryptedStr, flags, context);
            // This runs only after the key is stored, so the pending rows can be decrypted with
            // it. Its retry passes the session id in both id positions, which matches the call
            // above.
            decryptFirstMessages(this.sessionId, this.chatType, flags, uid);
        }

        MessageSender.postSecondStop();
    }
}
