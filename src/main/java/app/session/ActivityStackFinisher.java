/*
 * Singleton stack of activities whose finishAll pops each entry from the top and calls finish on
 * it until the stack is empty.
 */
package app.session;

import android.app.Activity;

import java.util.Stack;

public class ActivityStackFinisher extends Stack<Activity> {
    private static final long serialVersionUID = 1L;

    public static ActivityStackFinisher instance;

    /**
     * Created on the first call; synchronized so that only one instance is made.
     */
    public static synchronized ActivityStackFinisher getInstance() {
        if (instance == null) {
            instance = new ActivityStackFinisher();
        }
        return instance;
    }

    public void finishAll() {
        while (true) {
            if (!this.isEmpty()) {
                Activity activity = this.pop();
                activity.finish();
            } else {
                break;
            }
        }
    }
}
