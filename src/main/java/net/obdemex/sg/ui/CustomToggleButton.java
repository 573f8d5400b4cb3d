/*
 * A ToggleButton that blanks its label while pressed, moves its text padding to the other side
 * whenever the checked state changes, and widens itself to fit the longer label plus text padding
 * and toggle size.
 */
package net.obdemex.sg.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ToggleButton;

import net.obdemex.sg.R;

public class CustomToggleButton extends ToggleButton {

    public CustomToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public CustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public CustomToggleButton(Context context) {
        super(context);
    }

    @Override
    public CharSequence getTextOff() {
        // Empty while pressed; otherwise the configured label. onMeasure bypasses this override so
        // the width does not collapse during a press.
        return isPressed()?"":super.getTextOff();
    }

    @Override
    public CharSequence getTextOn() {
        return isPressed()?"":super.getTextOn();
    }

    @Override
    public void setChecked(boolean checked) {
        // Checked puts the text padding on the left and the toggle-size gap on the right;
        // unchecked swaps the two sides, so the label moves away from the toggle area.
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        setPadding(
                checked?(int)getResources().getDimension(R.dimen.onoffbutton_text_padding):(int)getResources().getDimension(R.dimen.onoffbutton_togglesize),
                0,
                !checked?(int)getResources().getDimension(R.dimen.onoffbutton_text_padding):(int)getResources().getDimension(R.dimen.onoffbutton_togglesize),
                0);
        super.setChecked(checked);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Labels of 40 and 55 px, with padding 10 and toggle size 30, give a width of 95. The
        // height from super.onMeasure is kept, and the width ignores the measure spec.
        final float width = Math.max(
                getPaint().measureText(super.getTextOn().toString()),
                getPaint().measureText(super.getTextOff().toString()))
                +getResources().getDimension(R.dimen.onoffbutton_text_padding)
                +getResources().getDimension(R.dimen.onoffbutton_togglesize);

        setMeasuredDimension(Math.round(width), getMeasuredHeight());
    }

}
