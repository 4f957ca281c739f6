/*
 * EditText with top gravity and a white background. When setEdit(false) turns editing off, it
 * replaces normal touch handling with its own drag selection. A down event fixes the anchor in
 * selectionOffset, and later move and up events extend the selection from that anchor to the
 * finger. Every touch is then reported as handled, so the view never passes it on.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.Selection;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.EditText;

public class CustomEditText extends EditText {
	public int selectionOffset;
	public boolean editable = true;

	public CustomEditText(Context context) {
		super(context);
		setupEditor();
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupEditor();
	}

	public final void setupEditor() {
		setGravity(Gravity.TOP);
		setBackgroundColor(Color.WHITE);
	}

	@Override
	public boolean getDefaultEditable() {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// While editable, all touch behaviour is the stock EditText behaviour.
		if (editable) {
			return super.onTouchEvent(event);

		}
		
		int action = event.getAction();
		Layout layout = getLayout();
		int line;
		System.out.println("action:" + action);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// getScrollY is added to map the touch from view coordinates into the text layout. For
			// example, a touch at y 40 with scrollY 200 picks the line at layout y 240.
			line = layout.getLineForVertical(getScrollY() + (int) event.getY());
			selectionOffset = layout.getOffsetForHorizontal(line, (int) event.getX());
			Selection.setSelection(getEditableText(), selectionOffset);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			line = layout.getLineForVertical(getScrollY() + (int) event.getY());
			int offset = layout.getOffsetForHorizontal(line, (int) event.getX());
			// The anchor may be past the current offset when dragging backwards. The selection
			// then simply runs in reverse.
			Selection.setSelection(getEditableText(), selectionOffset, offset);
			break;
			
		default:
			break;
		}

		// Return true to indicate that touch event is handled
		return true;
	}
	
	/**
	 * allow edit text.
	 * @param edit
	 */
	public void setEdit(boolean edit){
		// Only onTouchEvent reads this flag.
		editable = edit;
	}
}
