/*
 * EditText for chat input that pastes clipboard text through EmoticonSpans.applyImageSpans,
 * reports taps on its right compound drawable to a DrawableClickListener, and forwards a key event
 * to its host Activity after every text change. setCompoundDrawables keeps the right drawable in
 * drawableRight, which onTouchEvent hit-tests on each ACTION_DOWN. Each of the three constructors
 * installs an identical TextWatcher and stores the context that getHostContext returns.
 */
package ws.cysano.im.ui.chat.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import app.chat.util.EmoticonSpans;

public class ChatEditText extends EditText {
    public Drawable drawableRight;
    public int touchX;
    public int touchY;
    public TextWatcher textWatcher;
    public Context context;

    public ChatEditText(Context context) {
        super(context);
        textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (getHostContext(ChatEditText.this) instanceof Activity) {
                    Activity activity = (Activity) getHostContext(ChatEditText.this);
                    if (activity != null) {
                        // KeyEvent(0, 0) is an ACTION_DOWN with KEYCODE_UNKNOWN; passing it to
                        // dispatchKeyEvent routes it through the Activity's key dispatch after
                        // every edit, without any real key press.
                        KeyEvent event = new KeyEvent(0, 0);
                        activity.dispatchKeyEvent(event);
                    }
                }
            }
        };
        // The context is stored before the watcher is registered, so getHostContext already
        // returns it when the first callback fires.
        this.context = context;
        addTextChangedListener(textWatcher);
    }

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (getHostContext(ChatEditText.this) instanceof Activity) {
                    Activity activity = (Activity) getHostContext(ChatEditText.this);
                    if (activity != null) {
                        KeyEvent event = new KeyEvent(0, 0);
                        activity.dispatchKeyEvent(event);
                    }
                }
            }
        };
        this.context = context;
        addTextChangedListener(textWatcher);

    }

    public ChatEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (getHostContext(ChatEditText.this) instanceof Activity) {
                    Activity activity = (Activity) getHostContext(ChatEditText.this);
                    if (activity != null) {
                        KeyEvent event = new KeyEvent(0, 0);
                        activity.dispatchKeyEvent(event);
                    }
                }
            }
        };
        this.context = context;
        addTextChangedListener(textWatcher);
    }

    public DrawableClickListener drawableClickListener;

    public void setDrawableClickListener(DrawableClickListener listener) {
        this.drawableClickListener = listener;
    }

    @Override
    public void finalize() throws Throwable {
        this.drawableRight = null;
        super.finalize();
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Only paste is taken over; every other menu id keeps the default behaviour.
        if (id != android.R.id.paste) {
            return super.onTextContextMenuItem(id);
        }

        // Without focus the pasted text replaces the whole content, from 0 to length(); with focus
        // it replaces the selection, or is inserted at the cursor when start and end are equal.
        int min = 0;
        int max = this.length();

        if (this.isFocused()) {
            final int selStart = this.getSelectionStart();
            final int selEnd = this.getSelectionEnd();

            min = Math.min(selStart, selEnd);
            max = Math.max(selStart, selEnd);
        }

        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        final CharSequence text = clipboard.getText();

        Editable editable = this.getText();

        if (text != null) {

            SpannableString spannable = EmoticonSpans.applyImageSpans(context, text.toString());

            // getSelectionStart and getSelectionEnd return -1 when there is no selection, so both
            // ends are clamped to 0 and the paste goes to the start of the text.
            if (min < 0)
                min = 0;

            if (max < 0)
                max = 0;

            // For text "hello", focused with the cursor at 5, min and max are both 5 and the
            // span-converted clipboard text is appended after the last letter.
            Selection.setSelection(editable, max);
            editable.replace(min, max, spannable);

        }
        // Returns true even when the clipboard holds no text, so the paste item is consumed either
        // way.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = (int) event.getX();
            touchY = (int) event.getY();

            if (drawableRight != null) {
                Rect bounds = drawableRight.getBounds();
                // The touch point is shifted by a small slop before hit-testing the right drawable.
                int offsetY = 13;
                int targetX;
                int targetY;
                // x is mirrored to a distance from the right edge and y is lifted by the slop,
                // then both are compared with the drawable's own bounds rather than view
                // coordinates. In a 400 px wide view a touch at (380, 30) gives targetX 400 - 393
                // = 7 and targetY 17, which lies inside bounds of (0, 0, 40, 40).
                targetX = touchX + offsetY;
                targetY = touchY - offsetY;
                if (getWidth() - targetX > 0) {
                    targetX = getWidth() - targetX;
                } else {
                    // A touch within 13 px of the right edge makes the first difference zero or
                    // negative; adding the slop back gives, for example, 400 - 405 + 13 = 8 for a
                    // touch at x 392.
                    targetX = getWidth() - targetX + offsetY;
                }

                // Near the top, where lifting the point would leave the view, the raw y is used
                // instead.
                if (targetY <= 0) {
                    targetY = touchY;
                }
                // Without a listener a hit is not reported and the touch goes to the normal
                // EditText handling.
                if (bounds.contains(targetX, targetY) && drawableClickListener != null) {
                    drawableClickListener.onClick(DrawableClickListener.DrawablePosition.RIGHT);
                    // On a hit the event is turned into ACTION_CANCEL and super is skipped, so the
                    // tap does not reach EditText's own touch handling.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    return false;
                }
            } else {
                return super.onTouchEvent(event);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // A null right drawable leaves the earlier one stored, so hit-testing keeps using it.
        if (right != null) {
            drawableRight = right;
        }
        super.setCompoundDrawables(left, top, right, bottom);
    }

    public static Context getHostContext(ChatEditText chatEditText) {
        return chatEditText.context;
    }
}
