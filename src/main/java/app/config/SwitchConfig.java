/*
 * Shared holder for two on/off flags that both start true. getInstance creates it on the first
 * call and returns that same object afterwards.
 */
package app.config;

public class SwitchConfig {

    public static SwitchConfig instance;

    public boolean enabledFirst = true;
    public boolean enabledSecond = true;

    public SwitchConfig() {

    }

    public static SwitchConfig getInstance() {
        if (instance == null) {
            instance = new SwitchConfig();
        }
        return instance;
    }
}
