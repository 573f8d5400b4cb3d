/*
 * A layout that fills itself with a progress layout over a translucent black background and
 * consumes every touch, so the views behind it can't be used while it shows.
 */
package net.obdemex.sg.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import net.obdemex.sg.R;

public class CancelableProgressView extends RelativeLayout {

    public CancelableProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public CancelableProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CancelableProgressView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // attachToRoot true adds the inflated content as children of this view.
        LayoutInflater.from(context).inflate(R.layout.cancelable_progress_layout, this, true);
        // semi-transparent black backdrop
        setBackgroundColor(0x7f000000);
        // The listener field is already set here, because field initializers run before the
        // constructor body that calls init.
        setOnTouchListener(emptyOnTouchListener);
    }

    // consumes every touch so that views underneath don't receive it
    private OnTouchListener emptyOnTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

}
