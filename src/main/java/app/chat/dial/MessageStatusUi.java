/*
 * Sets the send-status look of rows in a chat ListView. styleActionButton switches errorText
 * between a fixed-size failure icon and a wrap-content cancel label, and updateStatus calls it
 * only for certain messageType and isReadedFlag pairs. showFailedStatus shows a red failed text or
 * hides the right layout. markSendingInView and refreshStatusInView walk only the on-screen rows,
 * find the row whose groupLayout tag holds a ChatGroupMessage with the given jucoreMsgId, and
 * restyle it. Each row view's tag must be a ChatMessageViewHolder.
 */
package app.chat.dial;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.chat.listview.adapter.ChatMessageViewHolder;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class MessageStatusUi {

    // Types 100, 102, 9, 0 and 6 show the failure icon, all others a cancel label
    public static void styleActionButton(int type, ChatMessageViewHolder vh, Context context) {
        // Both branches set visibility, layout params, text and background, so a recycled row
        // never keeps the other branch's look. The icon is a square whose side is the space_17
        // dimension.
        if (100 == type || 102 == type || 9 == type || 0 == type || 6 == type) {
            vh.errorText.setVisibility(View.VISIBLE);
            int size = context.getResources().getDimensionPixelSize(R.dimen.space_17);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            vh.errorText.setLayoutParams(lp);
            vh.errorText.setText("");
            vh.errorText.setBackgroundResource(R.drawable.icon_fail);
        } else {
            vh.errorText.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            vh.errorText.setLayoutParams(lp);
            vh.errorText.setText(R.string.button_cancel);
            vh.errorText.setBackgroundResource(0);
        }
    }

    /**
     * Each type is tested on its own, and types 100 and 103 share the 100 styling. For example,
     * type 102 with flag 11 gets the failure icon, while type 102 with flag 12 leaves errorText as
     * it was.
     */
    public static void updateStatus(ChatGroupMessage msg, ChatMessageViewHolder vh, Context context){
        int type = msg.messageType;
        if(100 == type ||  103 == type) {
            if(0 == msg.isReadedFlag) {
                styleActionButton(100, vh, context);
            }
        }

        if (102 == type) {
            if (11 == msg.isReadedFlag || 0 == msg.isReadedFlag) {
                styleActionButton(102, vh, context);
            }
        }

        if (9 == type) {
            if (10 == msg.isReadedFlag) {
                styleActionButton(9, vh, context);
            }
        }

        if (0 == type) {
            if (0 == msg.isReadedFlag) {
                styleActionButton(0, vh, context);
            }
        }

        if (6 == type) {
            if (0 == msg.isReadedFlag) {
                styleActionButton(6, vh, context);
                // For type 6, the date is hidden as well as the icon being shown.
                vh.dateText.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The type parameter receives a status from refreshStatusInView. Values 0 and 2 only hide
     * rightLayout; any other value hides the tag and upload areas and shows msg_sent_failed in
     * color_ff3b30.
     */
    public final void showFailedStatus(ChatMessageViewHolder vh, int type, Context context) {
        if (0 != type && 2 != type) {
            vh.tagLayout.setVisibility(View.GONE);
            vh.uploadContentLayout.setVisibility(View.GONE);
            vh.voiceBottomLayout.setVisibility(View.VISIBLE);
            vh.keyText.setVisibility(View.VISIBLE);
            vh.keyText.setTextColor(context.getResources().getColor(R.color.color_ff3b30));
            vh.keyText.setText(context.getText(R.string.msg_sent_failed));
        } else {
            vh.rightLayout.setVisibility(View.GONE);
        }
    }

    public void markSendingInView(ListView view, long msgId, Context context) {
        if (view == null) {
            return;
        }
        // getChildAt counts from the first visible row, so there are end - start + 1 children. For
        // example, first 20 and last 27 give i from 0 to 7.
        int start = view.getFirstVisiblePosition();
        int end = view.getLastVisiblePosition();
        for (int i = 0; i <= (end - start); i++) {
            View rowView = view.getChildAt(i);
            if (null != rowView) {
                ChatMessageViewHolder vh = (ChatMessageViewHolder) rowView.getTag();
                if (null != vh) {
                    Object tag1 = vh.groupLayout.getTag();
                    // The cast assumes every holder's groupLayout tag is a ChatGroupMessage.
                    ChatGroupMessage chatMessage = (ChatGroupMessage) tag1;
                    if (msgId == chatMessage.jucoreMsgId) {
                        // The sending state shows the gray pn_chat_bottom_sending text in
                        // quoteText and hides errorText and the voice bottom area.
                        vh.tagLayout.setVisibility(View.GONE);
                        vh.uploadContentLayout.setVisibility(View.VISIBLE);
                        vh.voiceBottomLayout.setVisibility(View.GONE);
                        vh.quoteText.setVisibility(View.VISIBLE);
                        vh.quoteText.setTextColor(context.getResources().getColor(R.color.color_aaaaaa));
                        vh.quoteText.setText(context.getText(R.string.pn_chat_bottom_sending));
                        vh.errorText.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    public void refreshStatusInView(ListView view, long msgId, int status, ChatGroupMessage message, Context context) {
        if (view == null) {
            return;
        }
        // Which branch runs depends on the passed message's type; the row's own message is used
        // only for the id match and for updateStatus.
        int type = message.messageType;
        int start = view.getFirstVisiblePosition();
        int end = view.getLastVisiblePosition();
        for (int i = 0; i <= (end - start); i++) {
            View rowView = view.getChildAt(i);
            if (null != rowView) {
                ChatMessageViewHolder vh = (ChatMessageViewHolder) rowView.getTag();
                if (null != vh) {
                    Object tag1 = vh.groupLayout.getTag();
                    ChatGroupMessage chatMessage = (ChatGroupMessage) tag1;
                    if (msgId == chatMessage.jucoreMsgId) {
                        if (100 == type || 103 == type) {
                            showFailedStatus(vh, status, context);
                        } else if (102 == type) {
                            // Example for type 102: status 11 hides the progress and also shows
                            // the failed text; status 12 only hides the progress; status 0 keeps
                            // the progress and hides rightLayout.
                            if (12 == status || 11 == status) {
                                vh.imageProgress.setVisibility(View.GONE);
                            }
                            if (12 != status) {
                                showFailedStatus(vh, status, context);
                            }
                        }
                        // updateStatus runs after any status change, so the failure icon is
                        // applied on top of the bottom text.
                        updateStatus(chatMessage, vh, context);
                    }
                }
            }
        }
    }

}
