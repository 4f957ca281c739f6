/*
 * Builds and sends the key-exchange messages for chats: a request that carries this device's
 * public key (subtype 35) and a reply that carries an AES key encrypted for each recipient with
 * that recipient's RSA key (subtype 34). Both payloads are a JSON array with a tag string and two
 * ids chosen by groupType, then the key text, ending with a NUL byte and sent as message metadata.
 * refreshKey, updateKey and ensureKey look up or obtain the AES key through CryptoManager and pass
 * it to encryptKeyForUsers, which encrypts it per recipient and calls sendKeyMessage.
 * getTargetUserIds supplies recipients from CircleMemberDao for circle group types.
 */
package app.chat.message.click;

import android.content.Context;
import android.util.Base64;

import app.telvivex.db.CircleMemberDao;
import app.session.UserSession;
import app.crypto.CryptoManager;
import app.util.Logger;
import user.profile.UserProfile;

import org.json.JSONArray;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;

/**
 * 密钥分发与同步处理器。
 */
public class ChatKeyDistributor {

    /**
     * Produces the request payload. For example, with groupType 1, own id 7 and targetId 42 the
     * array is ["3_0_3",7,42,<own public key>]. With an unknown groupType only the public key is
     * appended, giving a one-element array.
     */
    public static byte[] buildAesKeyRequest(long userId, long targetId, int groupType) {
        UserProfile userProfile = UserSession.getInstance().getSettingsStore();
        JSONArray dataArray = new JSONArray();
        // Type 0 uses the own id and a literal 0. Type 1 uses the own id and the target. Types 2
        // and 3 repeat the target id twice and differ only in the tag string.
        switch (groupType) {
            case 0:
                dataArray.put("3_0_2");
                dataArray.put(userProfile.userId);
                dataArray.put(0);
                break;
            case 1:
                dataArray.put("3_0_3");
                dataArray.put(userProfile.userId);
                dataArray.put(targetId);
                break;
            case 2:
                dataArray.put("3_0_1");
                dataArray.put(targetId);
                dataArray.put(targetId);
                break;
            case 3:
                dataArray.put("3_0_0");
                dataArray.put(targetId);
                dataArray.put(targetId);
                break;
            default:
                break;
        }

        CryptoManager crypto = new CryptoManager();
        String myPubKeyStr = crypto.getMyPubKeyString();
        dataArray.put(myPubKeyStr);

        // The '\0' becomes a trailing zero byte in the metadata. getBytes() uses the platform
        // default charset.
        String content = dataArray.toString() + '\0';
        return content.getBytes();
    }

    public static void sendAesKeyRequest(long userId, long targetId, int groupType) {
        Logger.logInfo("sendRequestAeskey", "targetId = " + userId + " circleId = " + targetId + " groupType = " + groupType);
        DtMessage message = new DtMessage();
        // The body is left empty and the whole payload travels in the metadata, with msgMetaLen
        // set to the byte length including the NUL.
        message.enumMsgType = 12;
        message.msgSubType = 35;
        message.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        message.msgContentLen = 0;
        message.pUTF8_Content = null;
        message.pUTF8_Meta = buildAesKeyRequest(userId, targetId, groupType);
        message.msgMetaLen = message.pUTF8_Meta.length;

        // The request goes to userId. The routing value 768 and the flag are passed through
        // unchanged.
        Jucore.getInstance().getMessageInstance().SendMsgToUser(userId, message, 768, true);
    }

    /**
     * Returns true when a key exists for this conversation. For groupType 0 a single lookup
     * decides. For other types it falls back to the (userId, userId) slot, which is where
     * refreshKey and updateKey store group keys.
     */
    public boolean hasKey(long userId, long targetId, int groupType) {
        if (groupType == 0) {
            return CryptoManager.hasAESKey(userId, targetId, groupType);
        }

        boolean hasGroupKey = CryptoManager.hasAESKey(userId, targetId, groupType);
        if (!hasGroupKey) {
            return CryptoManager.hasAESKey(userId, userId, groupType);
        }
        return hasGroupKey;
    }

    /**
     * Same array layout as buildAesKeyRequest, but userId takes the place of the target id. The
     * last element is the encrypted key in Base64 with NO_WRAP, so no line breaks end up inside
     * the JSON string.
     */
    public final byte[] buildKeyMessageBytes(long userId, int groupType, byte[] aesKeyWithRSAEncrypt) {
        UserProfile userProfile = UserSession.getInstance().getSettingsStore();
        JSONArray dataArray = new JSONArray();
        switch (groupType) {
            case 0:
                dataArray.put("3_0_2");
                dataArray.put(userProfile.userId);
                dataArray.put(0);
                break;
            case 1:
                dataArray.put("3_0_3");
                dataArray.put(userProfile.userId);
                dataArray.put(userId);
                break;
            case 2:
                dataArray.put("3_0_1");
                dataArray.put(userId);
                dataArray.put(userId);
                break;
            case 3:
                dataArray.put("3_0_0");
                dataArray.put(userId);
                dataArray.put(userId);
                break;
            default:
                break;
        }
        String aesKeyContent = Base64.encodeToString(aesKeyWithRSAEncrypt, Base64.NO_WRAP);
        dataArray.put(aesKeyContent);

        String content = dataArray.toString() + '\0';
        return content.getBytes();
    }

    /**
     * Sends an existing key to the single user dataId. For groupType 0 the key is read from the
     * (dataId, 0) slot. Otherwise the (targetId, own id) slot is tried first, then (targetId,
     * targetId). If no key is found, nothing is sent.
     */
    public void distributeKey(long userId, long targetId, int groupType, Context context, long dataId) {
        CryptoManager crypto = new CryptoManager();
        if (groupType == 0) {
            String key = CryptoManager.getAESKey(dataId, 0, groupType, context);
            if (key != null) {
                encryptKeyForUsers(crypto, targetId, key, groupType, new long[]{dataId});
            }
            return;
        }

        String key = CryptoManager.getAESKey(targetId, UserSession.getInstance().getSettingsStore().userId, groupType, context);
        if (key == null) {
            key = CryptoManager.getAESKey(targetId, targetId, groupType, context);
        }
        if (key != null) {
            encryptKeyForUsers(crypto, targetId, key, groupType, new long[]{dataId});
        }
    }

    /**
     * Runs once per id in userIdArray, so an empty array sends nothing. Each id gets its own
     * message, encrypted with that id's public key. The userId argument is written into the
     * payload as the conversation id.
     */
    public final void encryptKeyForUsers(CryptoManager crypto, long userId, String key, int groupType, long[] userIdArray) {
        Logger.logInfo("KeyUsageInChat", "targetId = " + userId + " groupType = " + groupType + " userIdArray =" + userIdArray);
        for (long dataId : userIdArray) {
            byte[] aesKeyWithRSAEncrypt = crypto.rsaEncryptWithFriendKey(dataId, key.getBytes());
            // A null result from rsaEncryptWithFriendKey skips that recipient without error, and
            // the loop goes on to the next id.
            if (aesKeyWithRSAEncrypt != null) {
                Logger.logInfo("KeyUsageInChat", "create aesKeyWithRSAEncrypt AESKEY--------------------- aesKey.length() = " + key.length());
                Logger.logInfo("KeyUsageInChat", "create aesKeyWithRSAEncrypt ------------------aesKeyWithRSAEncrypt.length = " + aesKeyWithRSAEncrypt.length);
                sendKeyMessage(dataId, userId, groupType, aesKeyWithRSAEncrypt);
            }
        }
    }

    /**
     * Wraps one encrypted key as a subtype-34 message and sends it to dataId. Each call allocates
     * a fresh message id.
     */
    public void sendKeyMessage(long dataId, long userId, int groupType, byte[] aesKeyWithRSAEncrypt) {
        DtMessage message = new DtMessage();
        message.enumMsgType = 12;
        message.msgSubType = 34;
        message.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        message.msgContentLen = 0;
        message.pUTF8_Content = null;
        message.pUTF8_Meta = buildKeyMessageBytes(userId, groupType, aesKeyWithRSAEncrypt);
        message.msgMetaLen = message.pUTF8_Meta.length;

        Jucore.getInstance().getMessageInstance().SendMsgToUser(dataId, message, 768, true);
    }

    /**
     * Chooses key recipients. groupType 0 yields a one-element array holding userId. Types 1, 2
     * and 3 yield the circle members for userId. Any other type yields null, which updateKey
     * checks before sending.
     */
    public final long[] getTargetUserIds(Context context, int groupType, long userId) {
        UserSession.getInstance();
        if (groupType == 0) {
            return new long[]{userId};
        }

        if (1 == groupType || 3 == groupType) {
            return CircleMemberDao.getDataIdsByCircle(userId, context);
        }
        if (2 == groupType) {
            long dataIds[] = CircleMemberDao.getDataIdsByCircle(userId, context);
            return dataIds;
        }
        return null;
    }

    /**
     * Acts only when hasKey is false. It stores the key from getOwnAESKeyBase64 under (userId,
     * targetId) for groupType 0, or under (userId, userId) otherwise, so hasKey finds it later. It
     * then sends the key to extraUserIds if that array is non-null. When a key already exists,
     * nothing is stored or sent.
     */
    public void refreshKey(long userId, long targetId, int groupType, Context context, int sendFlag, long[] extraUserIds) {
        CryptoManager crypto = new CryptoManager();
        if (!hasKey(userId, targetId, groupType)) {
            String aesKey = crypto.getOwnAESKeyBase64(userId, targetId, groupType, context);
            if (groupType == 0) {
                crypto.addAESKeyEncoded(userId, targetId, groupType, aesKey, sendFlag, context);
            } else {
                crypto.addAESKeyEncoded(userId, userId, groupType, aesKey, sendFlag, context);
            }
            if (extraUserIds != null) {
                encryptKeyForUsers(crypto, userId, aesKey, groupType, extraUserIds);
            }
        }
    }

    /**
     * Like refreshKey, except that recipients come from getTargetUserIds. They are computed before
     * the hasKey check, even on calls that end up sending nothing.
     */
    public void updateKey(long userId, long targetId, int groupType, Context context, int sendFlag) {
        CryptoManager crypto = new CryptoManager();
        boolean hasKey = hasKey(userId, targetId, groupType);

        long[] dataIds = getTargetUserIds(context, groupType, userId);
        if (!hasKey) {
            String key = crypto.getOwnAESKeyBase64(userId, targetId, groupType, context);
            if (groupType == 0) {
                crypto.addAESKeyEncoded(userId, targetId, groupType, key, sendFlag, context);
            } else {
                crypto.addAESKeyEncoded(userId, userId, groupType, key, sendFlag, context);
            }

            if (dataIds != null) {
                encryptKeyForUsers(crypto, userId, key, groupType, dataIds);
            }
        }
    }

    /**
     * Resends an existing key and does nothing when hasKey is false. The (userId, userId) slot is
     * read first, then (userId, targetId), which is the reverse of distributeKey's order.
     */
    public void ensureKey(long userId, long targetId, int groupType, Context context, int sendFlag, long[] dataIds) {
        CryptoManager crypto = new CryptoManager();
        boolean hasKey = hasKey(userId, targetId, groupType);
        if (hasKey) {
            String key = CryptoManager.getAESKey(userId, userId, groupType, context);
            if (key == null) {
                key = CryptoManager.getAESKey(userId, targetId, groupType, context);
            }
            if (dataIds != null) {
                encryptKeyForUsers(crypto, userId, key, groupType, dataIds);
            }
        }
    }
}
