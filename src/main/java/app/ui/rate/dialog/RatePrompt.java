package app.ui.rate.dialog;

/**
 * Asks for a rating after a good moment: a finished manual cloud backup makes the prompt due, and
 * the screen that shows it clears the flag.
 */
public class RatePrompt {
    public static boolean due;

    public static void onBackupFinished() {
        due = true;
    }
}
