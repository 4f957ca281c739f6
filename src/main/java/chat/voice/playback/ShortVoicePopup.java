/*
 * Shows a small centred tip, inflated from the too-short voice layout, over a chat activity. After
 * three seconds it posts message 32 to that activity's uiHandler. show builds a fresh PopupWindow
 * on each call, places it on the activity's root layout view, then starts a one-shot Timer. The
 * timer task runs on the Timer's own thread and does nothing but send that message.
 */
package chat.voice.playback;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public class ShortVoicePopup {
  public ChatListViewActivity activity;
  public PopupWindow tipWindow;
  public View tipView;

  public ShortVoicePopup(ChatListViewActivity activity) {
    this.activity = activity;
  }

  public class DismissTask extends TimerTask {
    @Override
    public void run() {
      getActivity(ShortVoicePopup.this).uiHandler.sendEmptyMessage(32);
    }
  }

  public static ChatListViewActivity getActivity(ShortVoicePopup s) {
    return s.activity;
  }

  /**
   * Each call makes its own Timer. The anonymous subclass cancels it right after its single run,
   * which ends the Timer's thread.
   */
  public final void scheduleDismiss() {
    final Timer timer = new Timer();
    timer.schedule(new DismissTask() {
      @Override
      public void run() {
        super.run();
        timer.cancel();
      }
    }, 3000);
  }

  public final void createTipWindow() {
    LayoutInflater inflater = activity.getLayoutInflater();
    tipView = inflater.inflate(R.layout.chat_talk_voice_too_short, null);
    tipWindow = new PopupWindow(tipView, LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT, false);
    tipWindow.setOutsideTouchable(true);
  }

  public void show() {
    createTipWindow();

    // A missing or finishing activity gets neither the tip nor the timer. Any exception from
    // showing is swallowed, so no timer starts in that case either.
    if (activity != null && !activity.isFinishing()) {
      try {
        View rootView = activity.findViewById(R.id.layout);
        tipWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        scheduleDismiss();
      } catch (Exception e) {
        // The tip is optional; failures to show it are ignored
      }
    }
  }
}
