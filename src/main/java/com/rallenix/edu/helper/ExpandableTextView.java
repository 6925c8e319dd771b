package com.rallenix.edu.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView for post descriptions that shows a few lines when collapsed and all of its text when
 * expanded. The collapsed height is the layout's maxLines, or 5 lines when the layout sets none.
 * The listener hears every collapse and expand, so the caller's "show more" button can follow.
 */
public class ExpandableTextView extends TextView {

    public interface OnExpandListener {
        void onExpand(ExpandableTextView view);

        void onCollapse(ExpandableTextView view);
    }

    private final int collapsedLines;
    private boolean expanded;
    private OnExpandListener onExpandListener;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        collapsedLines = getMaxLines() > 0 && getMaxLines() < Integer.MAX_VALUE ? getMaxLines() : 5;
    }

    public void setOnExpandListener(OnExpandListener onExpandListener) {
        this.onExpandListener = onExpandListener;
    }

    public void toggle() {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
    }

    public void expand() {
        expanded = true;
        setMaxLines(Integer.MAX_VALUE);
        if (onExpandListener != null) {
            onExpandListener.onExpand(this);
        }
    }

    /**
     * Also tells the listener when already collapsed, so a recycled row's button is reset.
     */
    public void collapse() {
        expanded = false;
        setMaxLines(collapsedLines);
        if (onExpandListener != null) {
            onExpandListener.onCollapse(this);
        }
    }
}
