/*
 * Holds the slide show options and reads the duration and transition choices from string-array
 * resources through the given context. Transition keys and values come from two separate arrays.
 * The static getters return resource arrays and never touch the instance fields.
 */
package app.config;

import android.content.Context;

import ws.cysano.burnerline.R;

public class SlideSettings {
    public int slideDuration;
    public String slideTransition;
    public boolean durationEnabled;
    public boolean transitionEnabled;

    public static String[] getSlideDurations(Context context){
        String[] result = context.getResources().getStringArray(R.array.slide_durations);
        return result;
    }
    public static String[] getSlideTransitionKeys(Context context){
        String[] result = context.getResources().getStringArray(R.array.slide_trasitions_key);
        return result;
    }
    public static String[] getSlideTransitionValues(Context context){
        String[] result = context.getResources().getStringArray(R.array.slide_trasitions_value);
        return result;
    }
}
