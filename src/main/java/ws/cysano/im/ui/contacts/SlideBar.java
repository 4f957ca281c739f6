package ws.cysano.im.ui.contacts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

/**
 * Vertical strip of A to Z plus "#" drawn beside a contacts list. Touching or sliding over a
 * letter scrolls the list to that letter's first position (from the alpha indexer) and shows the
 * letter in the dialog text while the finger is down.
 */
public class SlideBar extends View {
    public static final String[] ALPHABET = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
            "W", "X", "Y", "Z", "#" };

    public RecyclerView mList;
    public HashMap<String, Integer> alphaIndexer;
    public TextView mDialogText;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int touchedIndex = -1;

    public SlideBar(Context context) {
        super(context);
    }

    public SlideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setmList(RecyclerView list) {
        this.mList = list;
    }

    public void setAlphaIndexer(HashMap<String, Integer> alphaIndexer) {
        this.alphaIndexer = alphaIndexer;
    }

    public void setmDialogText(TextView dialogText) {
        this.mDialogText = dialogText;
        if (dialogText != null) {
            dialogText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int i = (int) (event.getY() / ((float) getHeight() / ALPHABET.length));
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchedIndex = -1;
            if (mDialogText != null) {
                mDialogText.setVisibility(View.INVISIBLE);
            }
            invalidate();
            return true;
        }
        if (i >= 0 && i < ALPHABET.length && i != touchedIndex) {
            touchedIndex = i;
            String key = ALPHABET[i];
            if (mDialogText != null) {
                mDialogText.setText(key);
                mDialogText.setVisibility(View.VISIBLE);
            }
            if (alphaIndexer != null && alphaIndexer.containsKey(key) && mList != null) {
                int pos = alphaIndexer.get(key);
                RecyclerView.LayoutManager lm = mList.getLayoutManager();
                if (lm instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) lm).scrollToPositionWithOffset(pos, 0);
                } else {
                    mList.scrollToPosition(pos);
                }
            }
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = (float) getHeight() / ALPHABET.length;
        paint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < ALPHABET.length; i++) {
            paint.setColor(i == touchedIndex ? Color.BLUE : Color.GRAY);
            canvas.drawText(ALPHABET[i], getWidth() / 2f, cell * i + cell * 0.8f, paint);
        }
    }
}
