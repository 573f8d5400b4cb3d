/*
 * A numeric keypad view that inflates its layout, attaches shared handlers to its buttons and
 * keeps the typed value in a text field followed by a trailing "_" marker. Digit keys insert their
 * label before the marker, backspace removes the last digit, and enter reports the value.
 * Listeners get the value through getText, which strips the marker. As a main-screen page, it
 * resets to an empty value each time it starts showing.
 */
package net.obdemex.sg.ui.qrcodes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.obdemex.sg.R;
import net.obdemex.sg.ui.Action;
import net.obdemex.sg.ui.map.IMainScreenControlView;

public class NumpadScreenControl extends LinearLayout implements
		IMainScreenControlView {

	/**
	 * The text this class writes here always ends with the "_" marker, and appendText, getText and
	 * backspace treat the last character as that marker.
	 */
	private TextView numberField = null;
	private NumpadListener listener = null;

	/**
	 * A long press on backspace clears the value to just the marker. Returning true consumes every
	 * long press, including long presses on digit keys, so no click follows.
	 */
	private final OnLongClickListener numButtonOnLongClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			if (v.getId() == R.id.numpad_backspace) {
				numberField.setText("_");
			}
			return true;
		}
	};
	private final OnClickListener numButtonOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.numpad_backspace) {
				String currentText = numberField.getText().toString();
				// Removes the last digit and the marker, then adds the marker back, so "12_"
				// becomes "1_". A field holding only "_" stays as it is.
				if (currentText.length() > 1) {
					currentText = currentText.substring(0,
							currentText.length() - 2);
					currentText += "_";
				}
				numberField.setText(currentText);
				if (listener != null) {
					listener.onValueChanged(NumpadScreenControl.this,
							getText());
				}
			} else if (v.getId() == R.id.numpad_enter) {
				if (listener != null) {
					listener.onValueEntered(NumpadScreenControl.this,
							getText());
				}
			} else {
				// Any other TextView in the button group counts as a key, and its label is
				// appended.
				appendText(((TextView) v).getText().toString());
				if (listener != null) {
					listener.onValueChanged(NumpadScreenControl.this,
							getText());
				}
			}
		}
	};

	@SuppressLint("NewApi")
	public NumpadScreenControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public NumpadScreenControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NumpadScreenControl(Context context) {
		super(context);
		init(context);
	}


	/**
	 * Each constructor calls this. Inflating with attachToRoot set to true makes the layout's
	 * views children of this view, which lets the findViewById calls find them.
	 */
	protected void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.numpad_layout, this, true);

		setOrientation(VERTICAL);
		numberField = (TextView) findViewById(R.id.number_field);

		ViewGroup numpadViewGroup = (ViewGroup) findViewById(R.id.numpad_buttons);

		List<View> numpadButtonsList = getAllChildren(numpadViewGroup);

		// Only TextViews get handlers, and Button is a TextView. The group views in the list are
		// skipped.
		for (View button : numpadButtonsList) {
			if (button instanceof TextView) {
				button.setOnClickListener(numButtonOnClickListener);
				button.setOnLongClickListener(numButtonOnLongClickListener);
			}
		}

	}

	public NumpadListener getListener() {
		return listener;
	}

	public void setListener(NumpadListener listener) {
		this.listener = listener;
	}

	/**
	 * Flattens the view tree recursively. A view that is not a group gives a list of itself. A
	 * group gives, for each child, the group followed by that child's flattened list.
	 */
	private ArrayList<View> getAllChildren(View v) {
		if (!(v instanceof ViewGroup)) {
			ArrayList<View> viewArrayList = new ArrayList<View>();
			viewArrayList.add(v);
			return viewArrayList;
		}

		ArrayList<View> result = new ArrayList<View>();

		ViewGroup vg = (ViewGroup) v;
		for (int i = 0; i < vg.getChildCount(); i++) {

			View child = vg.getChildAt(i);

			ArrayList<View> viewArrayList = new ArrayList<View>();
			viewArrayList.add(v);
			viewArrayList.addAll(getAllChildren(child));

			result.addAll(viewArrayList);
		}
		return result;
	}

	public void appendText(String text) {
		String currentText = numberField.getText().toString();
		// An empty field is treated as holding only the marker, so the substring end below is
		// never negative.
		if (currentText.length() == 0) {
			currentText = "_";
		}
		// Replaces the marker with the new text and then a fresh marker, so "1_" plus "3" becomes
		// "13_".
		currentText = currentText.substring(0, currentText.length() - 1);
		currentText += text;
		currentText += "_";

		numberField.setText(currentText);
	}

	public String getText() {
		String currentText = numberField.getText().toString();
		if (currentText.length() == 0) {
			currentText = "_";
		}
		// Drops the last character, so "13_" gives "13", and an empty field or "_" gives "".
		return currentText.substring(0, currentText.length() - 1);
	}

	public void setText(String text) {
		// The marker is added here so that later edits and getText still work.
		numberField.setText(text + "_");
	}


	public interface NumpadListener {
		public void onValueChanged(NumpadScreenControl numpad,
								   String currentText);

		public void onValueEntered(NumpadScreenControl numpad,
								   String currentText);
	}

	@Override
	public void minimize() {
		// NOT USED
	}

	@Override
	public void maximize() {
		// NOT USED

	}

	@Override
	public boolean isMinimized() {
		// NOT USED
		return false;
	}

	@Override
	public void onStartShowing(int pagePosition) {
		numberField.setText("_");
	}

	@Override
	public void onFinishedShowing() {
		// NOT USED
	}

	@Override
	public void onStartHiding() {
		// NOT USED
	}

	@Override
	public void onFinishedHiding() {
		// NOT USED
	}

	@Override
	public void onPageShown(Object bindedPageTag) {
		// NOT USED
	}

	@Override
	public int getRecommendedPageBottom() {
		// This is the view's current height, which is zero before layout.
		return getHeight();
	}

	@Override
	public boolean shouldHideButtons() {
		return false;
	}

	@Override
	public Object getBindedPageTag() {
		return null;
	}

	@Override
	public Action[] overrideActions() {
		return null;
	}

}
