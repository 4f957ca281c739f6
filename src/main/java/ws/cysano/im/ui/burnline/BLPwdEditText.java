package ws.cysano.im.ui.burnline;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The passcode field of the set-passcode screen: a 4-digit code is typed, then typed again to
 * confirm. The first full code is reported by onPasswordChanged, the second by onPasswordValidated
 * (whether both match); onPasswordCompleted follows every full code.
 */
public class BLPwdEditText extends EditText implements TextWatcher {

	public static final int PASSWORD_LENGTH = 4;

	public OnTextChangeListener onTextChangeListener;
	/** The first entry, null until it is complete. */
	public String firstPassword;
	/** Set after a mismatch, until typing starts again. */
	public boolean mismatch;

	public BLPwdEditText(Context context) {
		super(context);
		init();
	}

	public BLPwdEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BLPwdEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public final void init() {
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(PASSWORD_LENGTH) });
		addTextChangedListener(this);
	}

	public interface OnTextChangeListener {
		void onPasswordChanged(String passcode);

		void onPasswordValidated(boolean isValid);

		void onPasswordReset();

		void onPasswordCompleted(String password);
	}

	public void setOnTextChangeListener(OnTextChangeListener listener) {
		this.onTextChangeListener = listener;
	}

	/** Back to the first entry. */
	public void clearInput() {
		firstPassword = null;
		mismatch = false;
		setText("");
		if (onTextChangeListener != null) {
			onTextChangeListener.onPasswordReset();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (onTextChangeListener == null) {
			return;
		}
		if (mismatch && s.length() > 0) {
			mismatch = false;
			onTextChangeListener.onPasswordReset();
		}
		if (s.length() < PASSWORD_LENGTH) {
			return;
		}
		String password = s.toString();
		onTextChangeListener.onPasswordCompleted(password);
		if (firstPassword == null) {
			firstPassword = password;
			s.clear();
			onTextChangeListener.onPasswordChanged(password);
		} else {
			boolean valid = firstPassword.equals(password);
			if (!valid) {
				mismatch = true;
				s.clear();
			}
			onTextChangeListener.onPasswordValidated(valid);
		}
	}
}
