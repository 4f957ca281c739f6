/*
 * Reports message analytics through AnalyticsReporter.trackFirstInstall, using the application
 * context from UserSession. Each method maps a message type code to one event, and a code with no
 * matching branch reports nothing.
 */
package app.chat.groupsend;

import android.content.Context;

import app.analytics.AnalyticsReporter;
import app.session.UserSession;

public class MessageStats {

    /**
     * Receive-side codes, as the event names show, are: 1 contact, 0 photo, 7 note, 2 map, 5 voice
     * and 8 document.
     */
    public static void reportReceivedMessage(int msgType) {
        // The context is fetched from the session on each call, so callers need not hold one.
        Context context = UserSession.getInstance().getAppContext();
        if (msgType == 1) {
            AnalyticsReporter.trackFirstInstall(context, "msg_receive_contact_ga", "Messages", "receive_a_contact_message", null);
        } else if (msgType == 0) {
            AnalyticsReporter.trackFirstInstall(context, "msg_receive_photo_ga", "Messages", "receive_a_photo_message", null);
        } else if (msgType == 7) {
            AnalyticsReporter.trackFirstInstall(context, "msg_receive_note_ga", "Messages", "receive_a_note_message", null);
        } else if (msgType == 2) {
            AnalyticsReporter.trackFirstInstall(context, "msg_receive_map_ga", "Messages", "receive_a_map_message", null);
        } else if (msgType == 5) {
            AnalyticsReporter.trackFirstInstall(context, "msg_receive_voice_ga", "Messages", "receive_a_voice_message", null);
        } else if (msgType == 8) {
            AnalyticsReporter.trackFirstInstall(context, "msg_receive_document_ga", "Messages", "receive_a_document_message", null);
        }
    }

    /**
     * Send-side codes form a different set from the receive side: 4 contact, 2 photo, 60 note, 3
     * map, 18 voice and 61 document. Code 2 reports a photo here but a map event when received.
     */
    public static void reportSentMessage(int msgType) {
        Context context = UserSession.getInstance().getAppContext();
        if (msgType == 4) {
            AnalyticsReporter.trackFirstInstall(context, "msg_send_contact_ga", "Messages", "send_a_contact_message", null);
        } else if (msgType == 2) {
            AnalyticsReporter.trackFirstInstall(context, "msg_send_photo_ga", "Messages", "send_a_photo_message", null);
        } else if (msgType == 60) {
            AnalyticsReporter.trackFirstInstall(context, "msg_send_note_ga", "Messages", "send_a_note_message", null);
        } else if (msgType == 3) {
            AnalyticsReporter.trackFirstInstall(context, "msg_send_map_ga", "Messages", "send_a_map_message", null);
        } else if (msgType == 18) {
            AnalyticsReporter.trackFirstInstall(context, "msg_send_voice_ga", "Messages", "send_a_voice_message", null);
        } else if (msgType == 61) {
            AnalyticsReporter.trackFirstInstall(context, "msg_send_document_ga", "Messages", "send_a_document_message", null);
        }
    }
}
