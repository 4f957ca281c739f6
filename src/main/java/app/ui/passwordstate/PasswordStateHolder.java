/*
 * Holds one mutable int counter that starts at 0.
 */
package app.ui.passwordstate;

public class PasswordStateHolder {
    public int count = 0;
}
