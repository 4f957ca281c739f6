package app.chat.listview.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.chat.dial.MessageStatusUi;
import app.chat.util.VCardCodec;
import app.contacts.ContactDetails;
import app.crypto2.LocalCrypto;
import app.session.UserSession;
import chat.voice.playback.PlaybackState;
import chat.voice.playback.VoiceItemBinder;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.view.ChatTalkSeekBar;

/**
 * The rows of the chat screen (ChatListViewActivity): one per message, own messages on the right
 * with their send state, received ones on the left.
 */
public class ChatListViewAdapter extends BaseAdapter {

    /** row ids (ChatGroupMessage.id) whose file is downloading, with the progress */
    public static ConcurrentHashMap<Long, Integer> downloadingIds = new ConcurrentHashMap<Long, Integer>();

    /** upload/download progress (0-99) by row id */
    public HashMap<Long, Integer> progressById = new HashMap<Long, Integer>();
    /** rows that show the "ask to save" footer */
    public ArrayList<Long> requestSaveIds = new ArrayList<Long>();
    /** rows marked as search hits */
    public ArrayList<Long> searchResultIds = new ArrayList<Long>();

    public final Context context;
    public List<ChatGroupMessage> messages = new ArrayList<ChatGroupMessage>();

    public ChatListViewAdapter(Context context, List<ChatGroupMessage> messages) {
        this.context = context;
        setMessages(messages);
    }

    public void setMessages(List<ChatGroupMessage> messages) {
        this.messages = messages == null ? new ArrayList<ChatGroupMessage>() : messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public ChatGroupMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return messages.get(position).id;
    }

    /** the unread dot of a received message not yet read (isReadedFlag -2) */
    public static void showUnreadMark(ChatGroupMessage msg, ChatMessageViewHolder vh, Context context) {
        if (vh != null && vh.unreadText != null) {
            vh.unreadText.setVisibility(-2 == msg.isReadedFlag ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessageViewHolder vh;
        LinearLayout row;
        if (convertView == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            vh = new ChatMessageViewHolder();
            vh.dateText = new TextView(context);
            vh.messageText = new TextView(context);
            vh.readText = new TextView(context);
            vh.unreadText = new TextView(context);
            vh.unreadText.setText("\u25CF");
            row.addView(vh.dateText);
            row.addView(vh.messageText);
            // a photo's or a video's picture
            vh.contentIcon = new ImageView(context);
            row.addView(vh.contentIcon);
            row.addView(buildVoiceViews(vh));
            row.addView(buildProgressViews(vh));
            row.addView(vh.readText);
            row.addView(vh.unreadText);
            // the "next" button of a search hit (MessageSearcher marks it; it steps to the next hit)
            vh.groupLayout = new android.widget.RelativeLayout(context);
            vh.leftButton = new android.widget.Button(context);
            vh.rightButton = new android.widget.Button(context);
            for (android.widget.Button next : new android.widget.Button[] {vh.leftButton, vh.rightButton}) {
                next.setText(R.string.chat_item_search_next);
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (context instanceof ChatListViewActivity
                                && null != ((ChatListViewActivity) context).searcher) {
                            ((ChatListViewActivity) context).searcher.moveToPrevious();
                        }
                    }
                });
                vh.groupLayout.addView(next);
            }
            row.addView(vh.groupLayout);
            // the "ask to save" footer (SaveListUpdater)
            vh.footerText = new TextView(context);
            vh.footerText.setVisibility(View.GONE);
            row.addView(vh.footerText);
            row.setTag(vh);
        } else {
            row = (LinearLayout) convertView;
            vh = (ChatMessageViewHolder) row.getTag();
        }
        ChatGroupMessage msg = getItem(position);
        vh.warningLayout.setTag(msg);
        vh.groupLayout.setTag(msg);
        boolean self = 1 == msg.isSelf;
        boolean hit = searchResultIds.contains(msg.id);
        vh.rightButton.setVisibility(hit && self ? View.VISIBLE : View.GONE);
        vh.leftButton.setVisibility(hit && !self ? View.VISIBLE : View.GONE);
        row.setGravity(self ? Gravity.END : Gravity.START);
        vh.dateText.setText(msg.time);
        vh.dateText.setVisibility(View.VISIBLE);
        vh.messageText.setText(contentOf(msg));
        Integer progress = progressById.get(msg.id);
        if (self) {
            vh.readText.setVisibility(View.VISIBLE);
            vh.readText.setText(progress != null ? progress + "%" : stateOf(msg));
        } else {
            vh.readText.setVisibility(progress != null ? View.VISIBLE : View.GONE);
            vh.readText.setText(progress != null ? progress + "%" : "");
        }
        showUnreadMark(msg, vh, context);
        bindContent(vh, msg);
        vh.errorText.setVisibility(View.GONE);
        MessageStatusUi.updateStatus(msg, vh, context);
        return row;
    }

    /** the views VoiceItemBinder sets: own (wave, seek bar, label, duration), received (talk or jumbo) */
    public View buildVoiceViews(ChatMessageViewHolder vh) {
        vh.voiceLayout = new android.widget.RelativeLayout(context);
        LinearLayout voice = new LinearLayout(context);
        voice.setGravity(Gravity.CENTER_VERTICAL);
        vh.waveIcon = new ImageView(context);
        vh.rightIcon = new ImageView(context);
        vh.jumboIcon = new ImageView(context);
        vh.progressSeekBar = new ChatTalkSeekBar(context);
        vh.talkSeekBar = new ChatTalkSeekBar(context);
        vh.voiceSeekBar = new ChatTalkSeekBar(context);
        vh.labelText = new TextView(context);
        vh.infoText = new TextView(context);
        vh.yearText = new TextView(context);
        vh.tagText = new TextView(context);
        vh.lengthText = new TextView(context);
        vh.labelText.setText(R.string.chat_voice_message);
        vh.infoText.setText(R.string.chat_voice_message);
        int bar = (int) (96 * context.getResources().getDisplayMetrics().density);
        for (View v : new View[] {vh.waveIcon, vh.rightIcon, vh.jumboIcon, vh.progressSeekBar, vh.talkSeekBar,
                vh.voiceSeekBar, vh.labelText, vh.infoText, vh.yearText, vh.tagText, vh.lengthText}) {
            voice.addView(v, v instanceof ChatTalkSeekBar ? new LinearLayout.LayoutParams(bar,
                    LinearLayout.LayoutParams.WRAP_CONTENT) : new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        vh.voiceLayout.addView(voice);
        return vh.voiceLayout;
    }

    /** the views FileProgressHandler and MessageStatusUi set: transfer progress and the failure mark */
    public View buildProgressViews(ChatMessageViewHolder vh) {
        LinearLayout bar = new LinearLayout(context);
        vh.warningLayout = new android.widget.RelativeLayout(context);
        vh.errorText = new TextView(context);
        vh.errorText.setVisibility(View.GONE);
        vh.warningLayout.addView(vh.errorText);
        bar.addView(vh.warningLayout);
        vh.extraInfoText = new TextView(context);
        vh.voiceBottomLayout = new android.widget.RelativeLayout(context);
        vh.qrIcon = new ImageView(context);
        vh.loadingProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        vh.playProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        vh.downloadProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        int width = (int) (96 * context.getResources().getDisplayMetrics().density);
        for (View v : new View[] {vh.extraInfoText, vh.voiceBottomLayout, vh.qrIcon, vh.loadingProgress,
                vh.playProgress, vh.downloadProgress}) {
            v.setVisibility(View.GONE);
            bar.addView(v, v instanceof ProgressBar ? new LinearLayout.LayoutParams(width,
                    LinearLayout.LayoutParams.WRAP_CONTENT) : new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return bar;
    }

    /** decrypted pictures of photo, video and location rows, by their file */
    public HashMap<String, Bitmap> pictures = new HashMap<String, Bitmap>();

    /**
     * A voice row (18, and a voicemail 104) shows what VoiceItemBinder binds (its length, its
     * state); a photo, a video or a location its picture, decrypted with the account's key as
     * the photo viewer does (PhotoPagerAdapter), the nophoto image while there is none; a contact
     * card its contact's name. A message burnt (isDeleteFromRemote 10) or recalled (11) shows
     * that notice in place of its content, as the Messages tab does (MessagesCommItemView.setMessageText).
     */
    public void bindContent(ChatMessageViewHolder vh, ChatGroupMessage msg) {
        boolean gone = 10 == msg.isDeleteFromRemote || 11 == msg.isDeleteFromRemote;
        boolean voice = !gone && (18 == msg.messageType || 104 == msg.messageType);
        boolean picture = !gone && (2 == msg.messageType || 102 == msg.messageType || 5 == msg.messageType
                || 3 == msg.messageType);
        vh.voiceLayout.setVisibility(voice ? View.VISIBLE : View.GONE);
        vh.contentIcon.setVisibility(picture ? View.VISIBLE : View.GONE);
        vh.messageText.setVisibility(voice || picture ? View.GONE : View.VISIBLE);
        if (gone) {
            vh.messageText.setText(10 == msg.isDeleteFromRemote ? R.string.chat_text_soft_delete_receive
                    : R.string.Key_6316_message_recalled);
        } else if (voice) {
            for (View v : new View[] {vh.waveIcon, vh.rightIcon, vh.jumboIcon, vh.progressSeekBar, vh.talkSeekBar,
                    vh.voiceSeekBar, vh.labelText, vh.infoText, vh.yearText, vh.tagText, vh.lengthText}) {
                v.setVisibility(View.GONE);
            }
            VoiceItemBinder.bindVoiceBubble(vh, new PlaybackState(), msg, context);
        } else if (picture) {
            Bitmap bitmap = pictures.get(msg.message);
            if (null == bitmap && null != msg.message && new File(msg.message).isFile()) {
                bitmap = new LocalCrypto().decryptThumbnail(msg.message, 0, 0,
                        UserSession.getInstance().getCurrentUserId());
                if (null != bitmap) {
                    pictures.put(msg.message, bitmap);
                }
            }
            if (null != bitmap) {
                vh.contentIcon.setImageBitmap(bitmap);
            } else {
                vh.contentIcon.setImageResource(R.drawable.nophoto);
            }
        } else if (4 == msg.messageType && null != msg.message && new File(msg.message).isFile()) {
            try {
                ContactDetails card = new VCardCodec().importVCard(msg.message, context);
                if (null != card && null != card.displayName) {
                    vh.messageText.setText(card.displayName);
                }
            } catch (java.io.IOException e) {
                // not readable yet: its file's name stays
            }
        }
    }

    /** the text of a message; a file message shows its file's name */
    public static String contentOf(ChatGroupMessage msg) {
        switch (msg.messageType) {
            case 0:
            case 6:
            case 9:
            case 100:
            case 105:
            case 106:
            case 107:
                return msg.message;
            case 17:
                return msg.message;
            default:
                if (msg.message == null) {
                    return "";
                }
                return null != msg.fileDescribeInfo && !"".equals(msg.fileDescribeInfo) && 6 != msg.messageType
                        && 3 != msg.messageType ? msg.fileDescribeInfo : new File(msg.message).getName();
        }
    }

    /** the send state of an own message: isReadedFlag 10 sending, 0 failed, 3 delivered, 4 read */
    public static String stateOf(ChatGroupMessage msg) {
        switch (msg.isReadedFlag) {
            case 10:
            case 12:
                return "\u2026";
            case 0:
                return "!";
            case 3:
                return "\u2713";
            case 4:
                return "\u2713\u2713";
            default:
                return "";
        }
    }
}
