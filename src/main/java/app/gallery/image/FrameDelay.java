package app.gallery.image;

import android.view.View;

/** Posts a runnable to run about one frame (16 ms) later, using View.postDelayed(). */
public class FrameDelay {

    public static void postFrame(View view, Runnable r) {
        // Runs on the view's UI thread; 16 ms is about one frame at 60 Hz.
        view.postDelayed(r, 16L);
    }
}
