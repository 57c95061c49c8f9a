package com.calvidor.mhub.nethospital2.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.calvidor.mhub.nethospital2.R;

/**
 * Progress bar whose indeterminate drawable is always pf_progress_bar.
 */
public class MProcessBar extends ProgressBar {

    /**
     * Creates a new progress bar with the given context and configuration.
     * @param context 当前运行的上下文
     */
    public MProcessBar(Context context) {
        super(context);
        initView(context);
        // Created in code, it wraps its content; the XML constructor takes its size from the
        // layout.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Creates a new progress bar with the given context and configuration.
     * @param context 当前运行的上下文
     * @param attrs
     */
    public MProcessBar(Context context, AttributeSet attrs) {

        super(context, attrs);
        initView(context);
    }

    public void reset() {
        // Hiding then showing stops and restarts the indeterminate animation; a bar that is not
        // visible is left alone.
        if (this.getVisibility() == View.VISIBLE) {
            setVisibility(View.INVISIBLE);
            setVisibility(View.VISIBLE);

        }
    }

    /**
     * @param context
     */
    private void initView(Context context) {
        setIndeterminateDrawable(context.getResources().getDrawable(
                R.drawable.pf_progress_bar));
    }
}
