/*
 * Turns a ChatGroupMessage's fields into codes, counts, text and paths through static methods that
 * share no state, branching on isSelf, messageType or a flag field. When nothing matches, most
 * methods fall back to 0, the original value or an empty string. convertMsgStatus and
 * convertMessageType throw BlockConvertException instead, and convertLockLevel returns -1.
 * BlockEnumConverter reverses several of these mappings: convertMessageType through
 * convertMessageTypeReverse, getRemoteDeleteCode through getReadFlag, and getFileDescribe through
 * parseGiftCode.
 */
package app.chat.db;

import app.chat.util.DateTimeUtils;
import app.config2.StoragePaths;
import app.util.TextUtil;
import app.util.doc.PrivateDocUtils;

import java.io.File;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.private_doc.PrivateDocData;

public class MsgFieldConverter {

    /**
     * For isSelf 1, a positive deleteCount is kept; failing that, isDeleteFromRemote 1 counts as
     * one deletion. For other isSelf values only a positive deleteCount counts, and zero or
     * negative counts give 0.
     */
    public static int getDeleteCount(ChatGroupMessage cgm) {
        int deleteNumber = 0;
        if (1 == cgm.isSelf) {
            if (cgm.deleteCount > 0) {
                deleteNumber = cgm.deleteCount;
            } else if (1 == cgm.isDeleteFromRemote) {
                deleteNumber = 1;
            }
        } else {

            if (cgm.deleteCount > 0) {
                deleteNumber = cgm.deleteCount;
            }
        }

        return deleteNumber;
    }

    public static int getGiftType(ChatGroupMessage cgm) {
        return cgm.giftType;
    }


    /**
     * Type 61 replaces fileTimeDuration with the docId parsed from the file whose path is in
     * message, using pwdId as text. If parsing returns null, the original value is kept.
     */
    public static long getFileDuration(ChatGroupMessage cgm) {
        long fileDuration = cgm.fileTimeDuration;

        if (61 == cgm.messageType) {
            File privateDocFile = new File(cgm.message);

            PrivateDocData privateDocData1 = PrivateDocUtils.parsePrivateDoc(privateDocFile,
                    String.valueOf(cgm.pwdId));
            if (privateDocData1 != null) {
                fileDuration = privateDocData1.docId;
            }

        }

        return fileDuration;
    }

    /**
     * Type 6 stores messageHigh as decimal text, so 42 becomes "42"; other types pass
     * fileDescribeInfo through unchanged.
     */
    public static String getFileDescribe(ChatGroupMessage cgm) {
        String fileDescribeInfo;
        if (6 == cgm.messageType) {

            fileDescribeInfo = "" + cgm.messageHigh;
        } else {

            fileDescribeInfo = cgm.fileDescribeInfo;
        }

        return fileDescribeInfo;
    }


    /**
     * Only isSelf 1 with isDeleteFromRemote 1 and a non-empty lockBeginTime gets formatted text;
     * every other case returns an empty string.
     */
    public static String getLockBeginText(ChatGroupMessage cgm) {
        String output = "";
        if (1 == cgm.isSelf) {

            if (1 == cgm.isDeleteFromRemote
                    && !TextUtil.isEmpty(cgm.lockBeginTime)) {

                output = DateTimeUtils.formatEpochSecondsDateMinute(cgm.lockBeginTime);

            } else {

                output = "";
            }
        }

        return output;
    }


    public static String formatPath(String path) {
        return DateTimeUtils.toUnixSecondsString(path);
    }


    /**
     * Only 0 gives 1; any other input, including -1 or 2, gives 0.
     */
    public static int invertFlag(int flag) {
        return (flag == 0) ? 1 : 0;
    }


    /**
     * isSelf 1 formats the read time to date and minute, while any other isSelf formats
     * lockBeginTime instead. A missing source field yields an empty string.
     */
    public static String getReadTimeText(ChatGroupMessage cgm) {

        String remoteReadTime = "";
        if (1 == cgm.isSelf) {


            if (!TextUtil.isEmpty(cgm.senderReceivedReceiverReadTime)) {

                remoteReadTime = DateTimeUtils.toDateMinuteString(cgm.senderReceivedReceiverReadTime);
            }

        } else {

            if (!TextUtil.isEmpty(cgm.lockBeginTime)) {

                remoteReadTime = DateTimeUtils.formatEpochSecondsDateTimeAlt(cgm.lockBeginTime);
            }
        }

        return remoteReadTime;
    }


    /**
     * A positive readedCount always wins. Otherwise isReadedFlag 4 (for isSelf 1) or -1 (for other
     * isSelf values) counts as a single reader; these are the flags
     * BlockEnumConverter.convertIsReadFlag emits for read messages. Anything else gives 0.
     */
    public static int getReadedCount(ChatGroupMessage cgm) {
        int readerNumber = 0;

        if (1 == cgm.isSelf) {

            if (cgm.readedCount > 0) {
                readerNumber = cgm.readedCount;
            } else if (4 == cgm.isReadedFlag) {
                readerNumber = 1;
            }

        } else {

            if (cgm.readedCount > 0) {
                readerNumber = cgm.readedCount;
            } else if (-1 == cgm.isReadedFlag) {

                readerNumber = 1;
            }
        }
        return readerNumber;
    }


    /**
     * Works in two passes: types 100, 102 and 103 get a type-specific mapping first, and if that
     * leaves -1 the general rules run. For isSelf 1, order matters: isReadedFlag 0 gives 1 before
     * any delete flag is checked, and isDeleteFromRemote -1 or 1 gives 7 or 8 before read flags 3
     * and 4. So a deleted message with flag 4 reports 8, not 6. Example: type 0, flag 3 and
     * deliverConfirm 1 give 5.
     */
    public static int convertMsgStatus(ChatGroupMessage cgm) throws BlockConvertException {
        int statusInNormal = -1;
        if (1 == cgm.isSelf) {
            if ((100 == cgm.messageType
                    || 102 == cgm.messageType
                    || 103 == cgm.messageType)
                    ) {
                if (10 == cgm.isReadedFlag) {
                    statusInNormal = 1;
                } else if (4 == cgm.isReadedFlag) {
                    statusInNormal = 2;
                } else if (0 == cgm.isReadedFlag) {
                    statusInNormal = 3;
                }
            }


            if (-1 == statusInNormal) {
                if (0 == cgm.isReadedFlag) {
                    statusInNormal = 1;
                } else if (-1 == cgm.isDeleteFromRemote) {
                    statusInNormal = 7;
                } else if (1 == cgm.isDeleteFromRemote) {
                    statusInNormal = 8;
                } else if (3 == cgm.isReadedFlag) {
                    if (1 == cgm.deliverConfirm) {
                        statusInNormal = 5;
                    } else {
                        statusInNormal = 3;
                    }
                } else if (4 == cgm.isReadedFlag) {
                    statusInNormal = 6;
                }
            }

        } else {

            // For other isSelf values, the three special types always give 0. Otherwise
            // receiverReceivedFlag 0 gives 21, and 1 or 2 gives 20.
            if ((100 == cgm.messageType
                    || 102 == cgm.messageType
                    || 103 == cgm.messageType)
                    ) {
                statusInNormal = 0;
            }

            if (-1 == statusInNormal) {
                if (0 == cgm.receiverReceivedFlag) {
                    statusInNormal = 21;
                } else if (1 == cgm.receiverReceivedFlag
                        || 2 == cgm.receiverReceivedFlag) {
                    statusInNormal = 20;
                }
            }

        }

        // Reached when no rule matched, for example isSelf 1, type 0, isReadedFlag 2 and
        // isDeleteFromRemote 0.
        if (-1 == statusInNormal) {
            throw new BlockConvertException(
                    "BlockEnumsConvertconvertMsgStatus error. cgm = " + cgm);
        }
        return statusInNormal;
    }


    /**
     * Only isSelf 0 yields a code: isDeleteFromRemote 10 gives 18 and 11 gives 19. Everything else
     * gives 0.
     */
    public static int getRemoteDeleteCode(ChatGroupMessage cgm) {
        if (cgm.isSelf == 0) {
            if (10 == cgm.isDeleteFromRemote) {
                return 18;
            } else if (11 == cgm.isDeleteFromRemote) {
                return 19;
            }
        }

        return 0;
    }



    /**
     * Covers the same fourteen codes as BlockEnumConverter.convertMessageTypeReverse in the other
     * direction; for example, 18 gives 5 and 104 gives 1003. Codes outside the switch, such as 1
     * or 101, throw.
     */
    public static int convertMessageType(int oldMessageType) throws BlockConvertException {
        int newMessageType = -1;
        switch (oldMessageType) {
            case 0:
                newMessageType = 0;
                break;
            case 2:
                newMessageType = 1;
                break;
            case 3:
                newMessageType = 4;
                break;
            case 4:
                newMessageType = 3;
                break;
            case 5:
                newMessageType = 2;
                break;
            case 6:
                newMessageType = 22;
                break;
            case 17:
                newMessageType = 17;
                break;
            case 18:
                newMessageType = 5;
                break;
            case 60:
                newMessageType = 7;
                break;
            case 61:
                newMessageType = 8;
                break;
            case 100:
                newMessageType = 1000;
                break;
            case 102:
                newMessageType = 1001;
                break;
            case 103:
                newMessageType = 1002;
                break;
            case 104:
                newMessageType = 1003;
                break;

            default:
                newMessageType = -1;
                break;
        }

        if (-1 == newMessageType) {
            throw new BlockConvertException(
                    "BlockEnumsConvert convertMessageType error . msgtype = "
                            + oldMessageType);
        }

        return newMessageType;
    }


    // lock level 1 is refined by the lock time, which is stored as text
    public static int convertLockLevel(ChatGroupMessage cgm) {
        int lockLevel = cgm.lockLevel;
        if (lockLevel == 0) {
            return 0;
        }
        // lockTime must be non-null here and must equal one of the nine decimal strings exactly.
        // "720" gives 4, while "0720" or an unlisted value falls through to -1. Levels 2 and 3
        // become 8 and 9, which keeps them distinct from the level 1 results 1–7, 10 and 11.
        if (lockLevel == 1) {
            if (cgm.lockTime.equals(String.valueOf(5))) {
                return 1;
            }
            if (cgm.lockTime.equals(String.valueOf(15))) {
                return 2;
            }
            if (cgm.lockTime.equals(String.valueOf(60))) {
                return 3;
            }
            if (cgm.lockTime.equals(String.valueOf(720))) {
                return 4;
            }
            if (cgm.lockTime.equals(String.valueOf(1440))) {
                return 5;
            }
            if (cgm.lockTime.equals(String.valueOf(10080))) {
                return 6;
            }
            if (cgm.lockTime.equals(String.valueOf(43200))) {
                return 7;
            }
            if (cgm.lockTime.equals(String.valueOf(30))) {
                return 10;
            }
            if (cgm.lockTime.equals(String.valueOf(180))) {
                return 11;
            }
        } else if (lockLevel == 2) {
            return 8;
        } else if (lockLevel == 3) {
            return 9;
        }
        return -1;
    }


    /**
     * Types 2 and 102 replace the first "scompress" in message with "fcompress", so
     * "a/scompress/x.jpg" becomes "a/fcompress/x.jpg". Type 5 keeps only the file name and places
     * it under StoragePaths.FILE_MSG_DIR, and type 61 uses subPath. Other types return an empty
     * string.
     */
    public static String getMessagePath(ChatGroupMessage cgm) {
        String messagePath = "";

        int messageType = cgm.messageType;
        if (2 == messageType) {
            messagePath = cgm.message.replaceFirst("scompress", "fcompress");
        } else if (5 == messageType) {
            File mFile  = new File(cgm.message);
            messagePath = StoragePaths.FILE_MSG_DIR + mFile.getName();
        } else if (61 == messageType) {
            messagePath = cgm.subPath;
        } else if (102 == messageType) {
            messagePath = cgm.message.replaceFirst("scompress", "fcompress");
        }

        return messagePath;
    }


}
