/*
 * Stand-in for com.github.chrisbanes.photoview.PhotoView (PhotoView 2.x, served by no registry):
 * hands on to the served PhotoView 1.2.4 (com.github.chrisbanes.photoview:library:1.2.4).
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Zoomable ImageView of the older, served PhotoView.
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
