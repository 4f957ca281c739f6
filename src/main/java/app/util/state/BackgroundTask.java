/*
 * A thread holding an activity and its own copy of a list of names; run is empty, so starting it
 * does no work.
 */
package app.util.state;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class BackgroundTask extends Thread {
    public Activity activity;
    public List<String> names = new ArrayList<>();

    public BackgroundTask(Activity activity, ArrayList<String> names) {
        this.activity = activity;
        // Null or empty input leaves the list empty but never null.
        if (names != null && !names.isEmpty()) {
            this.names.addAll(names);
        }

    }

    @Override
    public void run() {
    }
}
