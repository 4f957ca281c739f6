/*
 * Derives flags, codes and timestamp text from the fields of a ChatGroupMessageRecord through
 * static methods that share no state. Most methods test isSelf first, then msgStatus, messageType
 * or a count. convertSelfFlag, convertIsReadFlag and convertMessageTypeReverse throw
 * BlockConvertException on unmapped input, and the rest fall back to a default value. Several
 * methods reverse a mapping made by a MsgFieldConverter method.
 */
package app.chat.db;

import app.chat.util.DateTimeUtils;
import app.util.TextUtil;
import app.util.doc.PrivateDocUtils;

public class BlockEnumConverter {

    /**
     * Returns 1 when msgStatus is 5, 6, 7 or 8 and 0 otherwise; messageType plays no part.
     */
    public static int isMediaBlock(ChatGroupMessageRecord mesData) {
        int result = 0;

        int msgtype = mesData.msgStatus;

        if (5 == msgtype
                || 6 == msgtype
                || 7 == msgtype
                || 8 == msgtype) {
            result = 1;
        }

        return result;
    }


    /**
     * Only messageType 8 gets text, which is a space followed by fileTimeDuration passed through
     * PrivateDocUtils.formatFileSize; every other type yields an empty string.
     */
    public static String getSuffixText(ChatGroupMessageRecord mesData) {
        String suffixText = "";
        if (8 == mesData.messageType) {

            long fileSize = mesData.fileTimeDuration;
            suffixText = " " + PrivateDocUtils.formatFileSize(fileSize);
        } else {

            suffixText = "";
        }

        return suffixText;
    }


    /**
     * For isSelf 0, status 7 gives -1 and status 8 gives 1; these match the isDeleteFromRemote
     * values from which MsgFieldConverter.convertMsgStatus produces those statuses. Otherwise a
     * positive deleteCount gives 1 and anything else gives 0. For other isSelf values,
     * msgSubStatus 18 and 19 become 10 and 11, which reverses getRemoteDeleteCode, and any other
     * sub-status becomes -2.
     */
    public static int getReadFlag(ChatGroupMessageRecord mesData) {
        int readFlag = 0;
        if (mesData.isSelf == 0) {

            int msgStatus = mesData.msgStatus;

            if (7 == msgStatus) {
                readFlag = -1;
            } else if (8 == msgStatus) {
                readFlag = 1;
            } else if (mesData.deleteCount > 0) {
                readFlag = 1;
            }

        } else {

            int msgSubStatus = mesData.msgSubStatus;
            if (18 == msgSubStatus) {
                readFlag = 10;
            } else if (19 == msgSubStatus) {
                readFlag = 11;
            } else {
                readFlag = -2;
            }

        }

        return readFlag;
    }


    /**
     * For isSelf 0, the read time is used when status is 6 or readedCount is positive, and status
     * 8 then overwrites it with lockBeginOrDeleteTime if that is set. So status 8 with both times
     * present returns the second. For other isSelf values the read time is used whenever it is
     * present. Empty source fields leave an empty string.
     */
    public static String getTextContent(ChatGroupMessageRecord mesData) {
        String textContent = "";
        if (mesData.isSelf == 0) {

            if (6 == mesData.msgStatus
                    || mesData.readedCount > 0) {

                if (!TextUtil.isEmpty(mesData.senderReceivedReceiverReadTime)) {
                    textContent = DateTimeUtils.parseToUnixSeconds(mesData.senderReceivedReceiverReadTime);
                }

            }


            if (8 == mesData.msgStatus) {

                if (!TextUtil.isEmpty(mesData.lockBeginOrDeleteTime)) {
                    textContent = DateTimeUtils.parseToUnixSeconds(mesData.lockBeginOrDeleteTime);
                }
            }

        } else {

            if (!TextUtil.isEmpty(mesData.senderReceivedReceiverReadTime)) {
                textContent = DateTimeUtils.parseToUnixSeconds(mesData.senderReceivedReceiverReadTime);
            }

        }

        return textContent;
    }


    /**
     * Groups lockLevel back into the coarse levels that MsgFieldConverter.convertLockLevel
     * expanded: 0 stays 0, 1–7, 10 and 11 become 1, and 8 becomes 2. Anything else, including 9
     * and -1, keeps 3. For example, level 1 with lockTime "60" becomes 3 there and kind 1 here.
     */
    public static int getKindCode(ChatGroupMessageRecord mesData) {
        int kindCode = 3;
        switch (mesData.lockLevel) {
            case 0:
                kindCode = 0;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:
                kindCode = 1;
                break;
            case 8:
                kindCode = 2;
                break;

            default:
                break;
        }

        return kindCode;
    }


    /**
     * MsgFieldConverter.getFileDescribe writes messageHigh as decimal text for type 6, which
     * convertMessageTypeReverse pairs with 22, so 42 is stored as "42" and parses back to 42.
     * Non-numeric or out-of-int-range text is caught and yields 0.
     */
    public static int parseGiftCode(ChatGroupMessageRecord mesData) {
        int giftCode = 0;
        if (22 == mesData.messageType
                && !TextUtil.isEmpty(mesData.fileDescribeInfo)) {
            try {
                giftCode = Integer.parseInt(mesData.fileDescribeInfo);
            } catch (Exception e) {
                // not a number: gift code stays 0
            }
        }
        return giftCode;
    }


    /**
     * Gives normalized read-time text only when isSelf is 0, the status is 6 or readedCount is
     * positive, and the read time is non-empty. In every other case it returns an empty string.
     */
    public static String getRemoteText(ChatGroupMessageRecord mesData) {
        String remoteReadTime = "";
        if (6 == mesData.msgStatus
                || mesData.readedCount > 0) {

            if (!TextUtil.isEmpty(mesData.senderReceivedReceiverReadTime)) {
                if (mesData.isSelf == 0) {
                    remoteReadTime = DateTimeUtils.normalizeDateTime(mesData.senderReceivedReceiverReadTime);
                }

            }
        }
        return remoteReadTime;
    }


    public static String formatText(String value) {
        return DateTimeUtils.formatEpochSecondsDateTimeAlt(value);
    }


    /**
     * Swaps 0 and 1; any other value, such as -1 or 2, throws. MsgFieldConverter.invertFlag
     * performs the same swap but maps every nonzero value to 0 instead of throwing.
     */
    public static int convertSelfFlag(int oldIsSelf) throws BlockConvertException {
        int newIsSelf = -1;
        switch (oldIsSelf) {
            case 0:
                newIsSelf = 1;
                break;
            case 1:
                newIsSelf = 0;
                break;

            default:
                newIsSelf = -1;
                break;
        }

        if (-1 == newIsSelf) {
            throw new BlockConvertException(
                    "BlockEnumsReverse convertMessageSelf error. self = " + oldIsSelf);
        }
        return newIsSelf;
    }


    /**
     * Checks run in order and the first match wins. For isSelf 0, types 1000–1002 give 4 whatever
     * the status. Otherwise status 0 gives 10, status 1 gives 0, status 3 or 5 gives 3, and status
     * 6, 7 or 8 or any reader gives 4. So status 0 with readedCount 3 still gives 10. Status 2 or
     * 4 with no readers throws.
     */
    public static int convertIsReadFlag(ChatGroupMessageRecord cloudMsgBlockData) throws BlockConvertException {
        int self = -2;

        if (0 == cloudMsgBlockData.isSelf) {
            int msgType = cloudMsgBlockData.messageType;

            if (1000 == msgType
                    || 1001 == msgType
                    || 1002 == msgType) {
                self = 4;
            } else if (cloudMsgBlockData.msgStatus == 0) {
                self = 10;
            } else if (cloudMsgBlockData.msgStatus == 1) {
                self = 0;
            } else if (3 == cloudMsgBlockData.msgStatus
                    || 5 == cloudMsgBlockData.msgStatus) {
                self = 3;
            } else if (6 == cloudMsgBlockData.msgStatus
                    || cloudMsgBlockData.readedCount > 0
                    || 7 == cloudMsgBlockData.msgStatus
                    || 8 == cloudMsgBlockData.msgStatus) {
                self = 4;
            } else {
                throw new BlockConvertException(
                        "BlockEnumsReverse convertIsReadFlag error. cloudMsgBlockData = "
                                + cloudMsgBlockData);
            }

        } else {
            // This branch never throws: types 1000–1002 or any reader give -1, otherwise -2.
            // MsgFieldConverter.getReadedCount turns a -1 flag back into a count of 1.
            if (1000 == cloudMsgBlockData.messageType
                    || 1001 == cloudMsgBlockData.messageType
                    || 1002 == cloudMsgBlockData.messageType) {
                self = -1;
            } else if (cloudMsgBlockData.readedCount > 0) {
                self = -1;
            } else {
                self = -2;
            }

        }

        return self;
    }



    /**
     * Exact inverse of MsgFieldConverter.convertMessageType: each of the fourteen keys here is an
     * output there and vice versa. For example, 1 gives 2 here and 2 gives 1 there, and 22 gives 6
     * while 6 gives 22. Values outside the switch, such as 6 or 9, throw.
     */
    public static int convertMessageTypeReverse(int oldMsgType) throws BlockConvertException {
        int newMessageType = -1;
        switch (oldMsgType) {
            case 0:
                newMessageType = 0;
                break;
            case 1:
                newMessageType = 2;
                break;
            case 2:
                newMessageType = 5;
                break;
            case 3:
                newMessageType = 4;
                break;
            case 4:
                newMessageType = 3;
                break;
            case 5:
                newMessageType = 18;
                break;
            case 7:
                newMessageType = 60;
                break;
            case 8:
                newMessageType = 61;
                break;
            case 17:
                newMessageType = 17;
                break;

            case 22:
                newMessageType = 6;
                break;

            case 1000:
                newMessageType = 100;
                break;
            case 1001:
                newMessageType = 102;
                break;
            case 1002:
                newMessageType = 103;
                break;
            case 1003:
                newMessageType = 104;
                break;

            default:
                newMessageType = -1;
                break;
        }

        if (-1 == newMessageType) {
            throw new BlockConvertException(
                    "BlockEnumsReverse convertMessageType error. msgType = "
                            + oldMsgType);
        }
        return newMessageType;
    }
}
