/*
 * Mutable holder for one enabled flag, false until set.
 */
package app.config;

public class StateHolder {

    public boolean enabled;
    public StateHolder() {

    }
}
