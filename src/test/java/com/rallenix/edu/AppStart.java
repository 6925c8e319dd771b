/*
 * Starts the launcher under Robolectric with native graphics, lets pending work run, and prints
 * every visible non-empty text in the first screen's view tree. It then lays the window out at a
 * fixed 1080 by 1920 pixels, draws it into a bitmap and writes that as a PNG. The print step runs
 * before layout, so it reports what the views hold, not where they sit.
 */
package com.rallenix.edu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallenix.edu.activity.OutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The app's start, not a test: runs the launcher under Robolectric on the starting data that the
 * system property database.json names, prints what the first screen shows and draws it to
 * target/start.png. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        OutActivity out = Robolectric.buildActivity(OutActivity.class).setup().get();
        // Five passes of the main looper let queued posts and data callbacks arrive before
        // anything is read.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
        }
        View root = out.getWindow().getDecorView();
        System.out.println("== " + out.getClass().getSimpleName() + " ==");
        print(root);
        // There is no real screen, so the decor view is measured and laid out at an exact 1080 by
        // 1920; without this it keeps zero size and draws nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist; the try block closes the
        // stream even when compress fails.
        try (FileOutputStream png = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("(drawn to target/start.png)");
    }

    /**
     * Walks the tree depth first in child order; an invisible view ends the walk for itself and
     * its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts of length zero are skipped, so empty labels and blank fields print no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
