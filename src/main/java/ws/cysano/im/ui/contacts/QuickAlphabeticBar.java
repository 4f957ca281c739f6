/*
 * Vertical letter bar with 27 slots, A to Z and "#". A touch's Y position picks a slot,
 * alphaIndexer turns it into a list position, and the ListView scrolls there. A position label
 * shows the letter while the finger is down. setListView and setAlphaIndexer must be called before
 * touches arrive. attachToActivity supplies the label and the handler used to show and hide it.
 */
package ws.cysano.im.ui.contacts;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import ws.cysano.burnerline.R;

public class QuickAlphabeticBar extends ImageButton {
    /**
     * Its length, 27, must match the divisor and bound in onTouchEvent; adding a slot requires
     * changing both.
     */
    public String[] alphabet = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
            "W", "X", "Y", "Z", "#" };

    public ListView listView;

    /**
     * Maps a slot label to a list position. A letter with no key still updates the label but does
     * not scroll.
     */
    public HashMap<String, Integer> alphaIndexer;

    /**
     * Replaced by getHeight on every touch, so a value set through setHight lasts only until the
     * next touch.
     */
    public float height;

    public TextView positionText;

    public Handler handler;

    public QuickAlphabeticBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public QuickAlphabeticBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickAlphabeticBar(Context context) {
        super(context);
    }

    public HashMap<String, Integer> getAlphaIndexer() {
        return alphaIndexer;
    }

    /**
     * Hides the label until a touch starts. Without this call the label and handler stay null, so
     * no letter is ever shown.
     */
    public void attachToActivity(Activity a) {
        this.positionText = (TextView) a
                .findViewById(R.id.contacts_detailsfast_position);
        if (positionText != null) {
            positionText.setVisibility(View.INVISIBLE);
        }

        this.handler = new Handler();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        height = getHeight();
        int action = event.getAction();
        // Each slot is height/27 pixels tall. With a height of 540, slots are 20 px, and y = 130
        // gives 6, which is "G". A cast truncates toward zero, so y = -5 still maps to 0 ("A"),
        // while y = -25 gives -1 and is ignored.
        int i = (int) (event.getY() / (height / 27));
        if (i < 27 && i >= 0) {
            String key = this.alphabet[i];
            if (alphaIndexer != null && alphaIndexer.containsKey(key)) {
                int pos = alphaIndexer.get(key);
                // Header rows sit above the data, so index 10 with one header scrolls to row 11.
                if (this.listView.getHeaderViewsCount() > 0) {
                    this.listView.setSelectionFromTop(
                            pos + this.listView.getHeaderViewsCount(), 0);
                } else {
                    this.listView.setSelectionFromTop(pos, 0);
                }
            }
            if (positionText != null) {
                positionText.setText(key);
            }
        }
        // Label changes are posted to the handler, not made directly; without attachToActivity
        // they are skipped.
        if (action == MotionEvent.ACTION_DOWN) {
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (positionText != null
                                && positionText.getVisibility() == View.INVISIBLE) {
                            positionText.setVisibility(View.VISIBLE);
                        }

                    }
                });
            }
        } else if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (positionText != null
                                && positionText.getVisibility() == View.VISIBLE) {
                            positionText.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        }
        // The bar's own index handling has already run; the return value comes from ImageButton's
        // default touch handling.
        return super.onTouchEvent(event);
    }

    public void setAlphaIndexer(HashMap<String, Integer> alphaIndexer) {
        this.alphaIndexer = alphaIndexer;
    }

    public void setHight(float hight) {
        this.height = hight;
    }

    public void setListView(ListView list) {
        listView = list;
    }
}
