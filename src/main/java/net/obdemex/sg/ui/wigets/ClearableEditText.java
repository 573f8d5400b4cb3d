/*
 * Shows the clear icon as the right compound drawable whenever the field holds text, with a text
 * watcher keeping it current. A tap released over that icon clears the field.
 */
package net.obdemex.sg.ui.wigets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * A text field with a clear icon at its right end while it holds text; tapping the icon clears
 * the text and tells the listener.
 */
public class ClearableEditText extends EditText {

	public interface Listener {
		void didClearText();
	}

	private Listener listener;
	private final Drawable clearIcon;

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// setCompoundDrawables draws by the drawable's own bounds, so those bounds are set to its
		// intrinsic size once, here.
		clearIcon = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateClearIcon();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Covers text that was already set, such as text from the layout, before the watcher
		// existed.
		updateClearIcon();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	private void updateClearIcon() {
		final Drawable[] drawables = getCompoundDrawables();
		// Index 2 is the right drawable, and the other three are kept as they are.
		setCompoundDrawables(drawables[0], drawables[1], length() > 0 ? clearIcon : null, drawables[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a release counts, and only while the icon is shown, within a right strip as wide as
		// the icon inside the padding: a width of 400, padding of 10 and icon of 48 give x over
		// 342.
		if (getCompoundDrawables()[2] != null && event.getAction() == MotionEvent.ACTION_UP
				&& event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
			setText("");
			if (listener != null) {
				listener.didClearText();
			}
			// The release is consumed, so EditText does not also act on it.
			return true;
		}
		return super.onTouchEvent(event);
	}
}
