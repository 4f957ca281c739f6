/*
 * Re-keys stored group messages. For each message returned by getMessagesWithDataFlagMinus1, it
 * Base64-decodes the body and decrypts it with LocalCrypto's default key. It then re-encrypts the
 * text under the message's authorityId and writes the result back by message id.
 */
package app.chat.maintenance;

import android.util.Base64;

import app.telvivex.db.ChatGroupMessageTableOperation;
import app.crypto2.LocalCrypto;

import java.util.List;

import ws.cysano.im.model.messages.ChatGroupMessage;

public class GroupMessageMigrator {

    public static void migrateGroupMessages() {
        List<ChatGroupMessage> orphanMessages = ChatGroupMessageTableOperation.getMessagesWithDataFlagMinus1();

        LocalCrypto localCrypto = new LocalCrypto();
        for (ChatGroupMessage message : orphanMessages) {
            byte[] oldKeyData = localCrypto.decryptBytesDefault(Base64.decode(message.message, Base64.NO_WRAP));
            // Bytes are decoded with the platform default charset, which is UTF-8 on Android.
            String plainText = new String(oldKeyData);
            String encrpyted = localCrypto.encryptText(plainText, message.authorityId);
            ChatGroupMessageTableOperation.updateMessageAndSubMessage(encrpyted, message.id);
        }

    }


}
