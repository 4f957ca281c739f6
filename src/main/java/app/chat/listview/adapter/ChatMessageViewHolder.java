/*
 * Holds references to the widgets of one chat-message list row in public fields, with no
 * constructor, methods or logic of its own. Code outside this class fills the fields it needs and
 * reads them back. Any field left unassigned stays null, so readers must not assume every field is
 * set for every row layout.
 */
package app.chat.listview.adapter;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ws.cysano.im.ui.chat.view.AnimatedImageView;
import ws.cysano.im.ui.chat.view.ChatTalkSeekBar;

/**
 * Fields are assigned directly rather than through setters, so each field's declared type fixes
 * what a looked-up view must be cast to. A view of any other class fails at that cast with a
 * ClassCastException.
 */
public class ChatMessageViewHolder {
    /**
     * These are plain references, so a holder keeps its row's views reachable for as long as the
     * holder itself is reachable.
     */
    public ImageView bubbleImage;
    public CheckBox selectCheckBox;
    public TextView dateText;
    public TextView journalText;
    public TextView userNameText;
    public TextView messageText;
    public TextView infoText;
    public TextView footerText;
    public RelativeLayout bodyLayout;
    public Button replyButton;
    public ProgressBar sendProgress;
    public Button resendButton;
    public RelativeLayout statusLayout;
    public RelativeLayout contentLayout;
    public ImageView downloadIcon;
    public ProgressBar downloadProgress;
    public ImageView contentIcon;
    /**
     * AnimatedImageView and ChatTalkSeekBar are the only widget types here that are not standard
     * Android widgets.
     */
    public AnimatedImageView animatedImage;
    public RelativeLayout imageLayout;
    public ImageView playIcon;
    public TextView durationText;
    public ProgressBar imageProgress;
    public TextView errorText;
    public Button actionButton;
    public RelativeLayout errorLayout;
    public RelativeLayout voiceLayout;
    public ChatTalkSeekBar talkSeekBar;
    public TextView imageText;
    public TextView voiceTimeText;
    public TextView extraText;
    public RelativeLayout extraLayout;
    public TextView readText;
    public TextView hashText;
    public TextView unreadText;
    public TextView origText;
    public TextView detailText;
    public RelativeLayout junkLayout;
    public TextView fileNameText;
    public TextView fileSizeText;
    public RelativeLayout fileLayout;
    public TextView hintText;
    public RelativeLayout hintLayout;
    public TextView priceText;
    public TextView weekText;
    public TextView headerText;
    public RelativeLayout headerLayout;
    public TextView lineText;
    public ImageView rightIcon;
    public TextView bodyText;
    public ImageView statusIcon;
    public TextView fromText;
    public TextView additionalText;
    public RelativeLayout innerLayout;
    public TextView keyText;
    public RelativeLayout keyLayout;
    public RelativeLayout quoteLayout;
    public TextView quoteText;
    public ImageView coverIcon;
    public RelativeLayout videoLayout;
    /**
     * talkSeekBar, voiceSeekBar and progressSeekBar share the ChatTalkSeekBar type but are
     * independent fields, so setting one leaves the others untouched.
     */
    public ChatTalkSeekBar voiceSeekBar;
    public ChatTalkSeekBar progressSeekBar;
    public ImageView voiceIcon;
    public ImageView thumbnailIcon;
    public RelativeLayout textLayout;
    public ProgressBar playProgress;
    public TextView gifTimeText;
    public RelativeLayout timeLayout;
    public RelativeLayout extraInfoLayout;
    public TextView extraInfoText;
    public RelativeLayout groupLayout;
    public RelativeLayout voiceBottomLayout;
    public RelativeLayout audioTextLayout;
    public RelativeLayout audioLayout;
    public RelativeLayout qrLayout;
    public ImageView qrIcon;
    public TextView tagText;
    public RelativeLayout tagLayout;
    public RelativeLayout readLayout;
    public RelativeLayout controlLayout;
    public Button menuButton;
    public ImageView nickIcon;
    public RelativeLayout nickLayout;
    public RelativeLayout numberLayout;
    public RelativeLayout writeLayout;
    public RelativeLayout quoteContentLayout;
    public RelativeLayout videoContentLayout;
    public RelativeLayout bottomLayout;
    public RelativeLayout menuLayout;
    public ImageView jumboIcon;
    public TextView lengthText;
    public RelativeLayout imageContentLayout;
    public RelativeLayout statusContentLayout;
    public RelativeLayout sizeLayout;
    public ImageView tagIcon;
    /**
     * Seven ImageView fields are declared on this one line. Each is a separate field that starts
     * as null like the rest.
     */
    public ImageView ytIcon; public ImageView rpIcon; public ImageView jpIcon; public ImageView jwIcon; public ImageView gbIcon; public ImageView mcIcon; public ImageView memberIcon;
    public RelativeLayout avatarLayout;
    public TextView avatarText;
    public RelativeLayout groupMainLayout;
    public TextView groupText;
    public TextView sizeText;
    public TextView yearText;
    public TextView monthText;
    public TextView typeText;
    public RelativeLayout typeLayout;
    public RelativeLayout imageMainLayout;
    public RelativeLayout zoomLayout;
    public ImageView zoomIcon;
    public TextView categoryText;
    public RelativeLayout chatDetailMainLayout;
    /**
     * nickLayout and nickLayoutLeft are distinct fields of the same type, so each must be assigned
     * and read on its own.
     */
    public RelativeLayout nickLayoutLeft;
    public RelativeLayout imageContentBottomLayout;
    public RelativeLayout mainLayout;
    public RelativeLayout jumpLayout;
    public TextView weekChineseText;
    public TextView textMonthText;
    public TextView keywordText;
    public TextView lengthTag;
    public TextView warningText;
    public TextView overlayText;
    public Button groupButton;
    public Button leftButton;
    public ProgressBar loadingProgress;
    public TextView labelText;
    public ImageView waveIcon;
    public Button rightButton;
    public RelativeLayout rightLayout;
    public RelativeLayout uploadContentLayout;
    public RelativeLayout warningLayout;
}
