/*
 * Edits the start and end times of the "wurao" period kept by NotificationHelper. Two text views
 * each show a label, a space and a time in "HH:mm" form. A 24-hour TimePicker edits whichever view
 * is selected and rewrites the last five characters of its text on every change. Tapping a view
 * selects it and loads its time into the picker. finish() strips the labels from both texts and
 * saves the two times with setWuraoTime, so any exit that goes through finish() stores the current
 * values.
 */
package ws.cysano.im.ui.notification_set;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.TimePicker;

import app.config.NotificationHelper;
import app.util.Logger;
import app.util.SoftInputUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class DisturbDurationActivity extends BaseActivity implements View.OnClickListener{
    public NotificationHelper settingsHelper;
    public TextView fromTextView;
    public TextView toTextView;
    /**
     * Points at whichever of the two text views the picker currently writes to; setupViews starts
     * it on the "from" view.
     */
    public TextView selectedTextView;
    public TimePicker timePicker;
    public final String tag ="DisturbDurationActivity";

    /**
     * Reads both stored times and prefixes each with its label and a space, for example "<from
     * label> 22:00". The picker is loaded with the start time to match the initial selection, so
     * setupViews must already have run.
     */
    public final void loadDuration() {
        settingsHelper = new NotificationHelper(this);
        String wuraoStart = settingsHelper.getWuraoStartTime();
        fromTextView.setText(getString(R.string.notification_from)+" "+wuraoStart);
        String wuraoEnd = settingsHelper.getWuraoEndTime();
        toTextView.setText(getString(R.string.notification_to)+" "+wuraoEnd);
        setPickerTime(wuraoStart);
    }

    public final void setupViews() {
        fromTextView=(TextView)findViewById(R.id.wurao_duration_from_textview);
        fromTextView.setOnClickListener(this);
        toTextView =(TextView)findViewById(R.id.wurao_duration_to_textview);
        toTextView.setOnClickListener(this);
        selectedTextView = fromTextView;
        timePicker=(TimePicker)findViewById(R.id.wurao_duration_timeset);
        timePicker.setIs24HourView(true);
        TimeChangeListener listener =new TimeChangeListener();
        timePicker.setOnTimeChangedListener(listener);
    }

    /**
     * Expects "H:mm" or "HH:mm" text; for example "07:30" sets hour 7 and minute 30. Text without
     * a colon, or with non-numeric parts, throws before the picker changes.
     */
    public final void setPickerTime(String time){
        String[] times=time.split(":");
        int hour=Integer.parseInt(times[0]);
        int minute=Integer.parseInt(times[1]);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    /**
     * Formats the picker time as zero-padded "HH:mm", so hour 7 and minute 5 become "07:05". The
     * result is always five characters for hours 0 to 23.
     */
    public class TimeChangeListener implements TimePicker.OnTimeChangedListener{
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            Logger.logInfo(tag,"h:"+hourOfDay+" m:"+minute);
            String hour=String.valueOf(hourOfDay);
            String minuteValue = String.valueOf(minute);
            if(minute<10){
                minuteValue="0"+minute;
            }
            if(hourOfDay<10){
                hour="0"+hourOfDay;
            }
            String timeStr=hour+":"+minuteValue;
            String text=selectedTextView.getText().toString();
            // Keeps everything before the last five characters, which is the label and space, and
            // appends the new time; for example "<label> 22:00" becomes "<label> 07:05". A text of
            // five characters or fewer is replaced whole.
            if(text.length()>5){
                text=text.substring(0,(text.length()-5));
                timeStr=text+timeStr;
            }
            selectedTextView.setText(timeStr);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//设置无标题
        setContentView(R.layout.wurao_duration);
        setCommonTitle(getString(R.string.notification_duration_wurao));
        setupViews();
        loadDuration();
    }

    /**
     * On each touch-down while a view with a window holds focus, clears the picker's focus and
     * hides the keyboard before the event is dispatched as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(ev.getAction()==MotionEvent.ACTION_DOWN){
            if(getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null){
                timePicker.clearFocus();
                SoftInputUtil.hideKeyboard(this);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Takes the last five characters of each text, which is the "HH:mm" part, and saves both. This
     * relies on each text holding at least five characters, which loadDuration and the time
     * listener maintain.
     */
    @Override
    public void finish() {
        String fromText = fromTextView.getText().toString();
        String toText = toTextView.getText().toString();
        fromText=fromText.substring((fromText.length()-5));
        toText =toText.substring((toText.length()-5));
        settingsHelper.setWuraoTime(fromText, toText);
        super.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.wurao_duration_from_textview:
                // Highlights the chosen view and dims the other one to show which view the picker
                // is editing.
                fromTextView.setBackgroundColor(getResources().getColor(R.color.bg_blue));
                toTextView.setBackgroundColor(getResources().getColor(R.color.chat_item_listview_pressed_no));
                // selectedTextView is switched before setPickerTime, so the change event the
                // picker raises writes the same time back into this view and not into the previous
                // one.
                selectedTextView = fromTextView;
                String fromText = fromTextView.getText().toString();
                fromText=fromText.substring((fromText.length()-5));
                setPickerTime(fromText);
                break;
            case R.id.wurao_duration_to_textview:
                toTextView.setBackgroundColor(getResources().getColor(R.color.bg_blue));
                fromTextView.setBackgroundColor(getResources().getColor(R.color.chat_item_listview_pressed_no));
                // Same order as the "from" branch: select first, then load the picker.
                selectedTextView = toTextView;
                String toText = toTextView.getText().toString();
                toText=toText.substring((toText.length()-5));
                setPickerTime(toText);
                break;
            case R.id.common_title_back_rl:
                finish();
                break;
        }
    }

}
