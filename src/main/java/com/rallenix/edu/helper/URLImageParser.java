package com.rallenix.edu.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Image getter for Html.fromHtml: each img tag gets an empty drawable at once, and Glide fills it
 * in when the image arrives, after which the TextView's text is set again so it lays out with
 * the image.
 */
public class URLImageParser implements Html.ImageGetter {
    private final TextView textView;
    private final Context context;

    public URLImageParser(TextView textView, Context context) {
        this.textView = textView;
        this.context = context;
    }

    @Override
    public Drawable getDrawable(String source) {
        final URLDrawable urlDrawable = new URLDrawable();
        Glide.with(context).asBitmap().load(source).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                urlDrawable.drawable = new BitmapDrawable(context.getResources(), resource);
                urlDrawable.drawable.setBounds(0, 0, resource.getWidth(), resource.getHeight());
                urlDrawable.setBounds(0, 0, resource.getWidth(), resource.getHeight());
                textView.setText(textView.getText());
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
        return urlDrawable;
    }

    /**
     * Draws the loaded image, or nothing while it is still loading.
     */
    private static class URLDrawable extends BitmapDrawable {
        private Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }
}
