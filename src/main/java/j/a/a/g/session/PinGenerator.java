package j.a.a.g.session;

import java.security.SecureRandom;

/**
 * Random codes for the account screens: the PIN mailed to the user (also used as the new app
 * password) and the email setup token.
 */
public class PinGenerator {
    public static final int PIN_LENGTH = 6;
    private static final SecureRandom random = new SecureRandom();

    /** PIN_LENGTH random decimal digits, leading zeros kept: e.g. "042917". */
    public String generatePin() {
        StringBuilder pin = new StringBuilder(PIN_LENGTH);
        for (int i = 0; i < PIN_LENGTH; i++) {
            pin.append(random.nextInt(10));
        }
        return pin.toString();
    }

    public String generate() {
        return generatePin();
    }
}
