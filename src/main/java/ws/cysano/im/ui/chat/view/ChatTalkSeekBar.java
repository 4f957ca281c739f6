package ws.cysano.im.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * The progress bar of voice playback, recording and backup/restore screens. It only shows the
 * progress the code sets: touches don't move it.
 */
public class ChatTalkSeekBar extends SeekBar {

    public ChatTalkSeekBar(Context context) {
        super(context);
    }

    public ChatTalkSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatTalkSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
