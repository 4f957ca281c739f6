/*
 * Process-wide stack of activities. finishAll pops and finishes every entry from the top down.
 * popActivityByClassName removes and finishes the first entry, counting from the bottom, whose
 * class name matches case-insensitively.
 */
package app.session;

import android.app.Activity;

import app.util.Logger;

import java.util.Stack;

public class ActivityStack extends Stack<Activity> {
    private static final long serialVersionUID = 1L;
    public static ActivityStack instance;

    public static synchronized ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public void finishAll() {
        // Each popped activity is finished, and the stack is empty when the loop ends.
        while (true) {
            if (!isEmpty()) {
                Activity activity = pop();
                activity.finish();
            } else {
                break;
            }
        }
    }

    public synchronized boolean popActivityByClassName(String claName) {
        // Scans from index 0, the oldest entry, and stops at the first match, so only one activity
        // is removed even if several share the class.
        for (int i = 0; i < size(); i++) {
            Activity activity = get(i);
            if (activity.getClass().getName().equalsIgnoreCase(claName)) {
                remove(i);
                activity.finish();
                // The logged index is the position the activity held before removal.
                Logger.logInfo("ActivityStack", "pop the " + i + " activity:" + claName + " success!");
                return true;
            }
        }
        Logger.logInfo("ActivityStack", "pop activity:" + claName + " failed!");
        return false;
    }
}
