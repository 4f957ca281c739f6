/*
 * Walks the joined group messages from getSharedJoinedMessages and writes each one's media into a
 * group album through AlbumDataTableOperation. Messages with isSelf 1 go through resendOwnMessage
 * to saveVideoAlbumForGroup, and all others go through resendToGroup to saveChatAlbumForGroup.
 * Both paths require numeric, nonzero group and owner ids and rewrite the message URL before
 * saving. Both treat messageType 2 as an image and every other type as a video.
 */
package app.backup.sync;

import android.content.Context;

import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.session.UserSession;

import java.util.List;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class GroupMessageResender {
    public static void resendAllGroupMessages(String cacheDirPath) {
        UserSession session = UserSession.getInstance();
        Context context = session.getAppContext();
        List<ChatGroupChatGroupMessage> groupMessages = ChatGroupMessageTableOperation.getSharedJoinedMessages();
        // A row whose group or message is null is skipped without writing anything.
        for(ChatGroupChatGroupMessage cgcgm : groupMessages) {
            ChatGroup chatGroup = cgcgm.cg;
            ChatGroupMessage outerGroupMsg = cgcgm.cgm;
            if(chatGroup == null) {
                continue;
            }
            if(outerGroupMsg == null) {
                continue;
            }
            try {
                // Only isSelf equal to 1 takes the own-message path; any other value, including 0,
                // goes to resendToGroup.
                if(1 == outerGroupMsg.isSelf) {
                    resendOwnMessage(chatGroup, outerGroupMsg, context);
                } else {
                    resendToGroup(chatGroup, outerGroupMsg, context);
                }
            } catch (NumberFormatException e) {
                // A message whose kexinId is not a number is skipped.
            }
        }
    }

    public static void resendOwnMessage(ChatGroup chatGroup, ChatGroupMessage outerGroupMsg, Context context) {
        long groupId = 0;
        long ownerId = 0;
        // A parse failure of either id resets both to 0, so even a valid groupId with a
        // non-numeric owner id ends the method at the checks below.
        try {
            groupId = Long.parseLong(chatGroup.groupId);
            ownerId = Long.parseLong(chatGroup.groupOwnerId);
        } catch (Exception e) {
            groupId = 0;
            ownerId = 0;
        }
        // A zero id, whether parsed as 0 or set by a failed parse, means no album row is written.
        if (0 == groupId) {
            return;
        }
        if (0 == ownerId) {
            return;
        }
        if (2 == outerGroupMsg.messageType) {
            //image
            String msgUrl = outerGroupMsg.message;
            // replaceFirst takes a regex, but this pattern has no special characters, so only the
            // first literal occurrence is swapped, e.g. host/scompress/a.jpg becomes
            // host/fcompress/a.jpg.
            msgUrl = msgUrl.replaceFirst("scompress", "fcompress");
            // kexinId is parsed outside the try, so a value that is not a number throws out of
            // here and the message is skipped by resendAllGroupMessages.
            AlbumDataTableOperation.saveVideoAlbumForGroup(
                    groupId,
                    chatGroup.groupType,
                    msgUrl,
                    outerGroupMsg.jucoreMsgId,
                    context,
                    ownerId,
                    Long.parseLong(outerGroupMsg.kexinId),
                    0,
                    0,
                    chatGroup.authorityId
            );
        } else {
            //video
            String msgUrl = outerGroupMsg.message;
            // Every messageType other than 2 lands here and is saved as a video, with the first
            // videothumb in the URL turned into videos.
            msgUrl =  msgUrl.replaceFirst("videothumb", "videos");

            // The video call passes media type 3 and the duration narrowed to int, where the image
            // call passes 0 for both.
            AlbumDataTableOperation.saveVideoAlbumForGroup(
                    groupId,
                    chatGroup.groupType,
                    msgUrl,
                    outerGroupMsg.jucoreMsgId,
                    context,
                    ownerId,
                    Long.parseLong(outerGroupMsg.kexinId),
                    3,
                    (int)outerGroupMsg.fileTimeDuration,
                    chatGroup.authorityId
            );
        }
    }

    public static void resendToGroup(ChatGroup chatGroup, ChatGroupMessage outerGroupMsg, Context context) {
        long groupId = 0;
        long ownerId = 0;
        try {
            groupId = Long.parseLong(chatGroup.groupId);
            ownerId = Long.parseLong(chatGroup.groupOwnerId);
        } catch (Exception e) {
            groupId = 0;
            ownerId = 0;
        }
        if (0 == groupId) {
            return;
        }
        if (0 == ownerId) {
            return;
        }
        String msgUrl = outerGroupMsg.message;
        int messageType;
        // messageType here is the media type handed to the album: 0 for an image, 3 for anything
        // else.
        if (2 == outerGroupMsg.messageType) {
            //image
            msgUrl = msgUrl.replaceFirst("scompress", "fcompress");
            messageType = 0;
        } else {
            //video
            msgUrl =  msgUrl.replaceFirst("videothumb", "videos");
            messageType = 3;
        }
        // lockLevel picks the second int argument: level 3 passes 3, level 0 passes 1, and any
        // other level, e.g. 1 or 2, passes 0.
        if(3 == outerGroupMsg.lockLevel){
            // kexinId is parsed inside each branch's argument list, so a non-numeric value throws
            // before the save and the message is skipped by the caller.
            AlbumDataTableOperation.saveChatAlbumForGroup(
                    groupId,
                    chatGroup.groupType,
                    msgUrl,
                    outerGroupMsg.jucoreMsgId,
                    context,
                    ownerId,
                    Long.parseLong(outerGroupMsg.kexinId),
                    messageType,
                    3,
                    chatGroup.authorityId
            );
        }else if(outerGroupMsg.lockLevel == 0){
            AlbumDataTableOperation.saveChatAlbumForGroup(
                    groupId,
                    chatGroup.groupType,
                    msgUrl,
                    outerGroupMsg.jucoreMsgId,
                    context,
                    ownerId,
                    Long.parseLong(outerGroupMsg.kexinId),
                    messageType,
                    1,
                    chatGroup.authorityId
            );
        }else{
            AlbumDataTableOperation.saveChatAlbumForGroup(
                    groupId,
                    chatGroup.groupType,
                    msgUrl,
                    outerGroupMsg.jucoreMsgId,
                    context,
                    ownerId,
                    Long.parseLong(outerGroupMsg.kexinId),
                    messageType,
                    0,
                    chatGroup.authorityId
            );
        }
    }
}
