package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PhoneNumberHelperTest {

    @Test
    public void extractDigitsKeepsOnlyDigits() {
        assertEquals("155501099", PhoneNumberHelper.extractDigits("+1 (555) 010-99"));
        assertEquals("", PhoneNumberHelper.extractDigits("abc"));
    }

    @Test
    public void stripCountryCodeRemovesOnlyALeadingCode() {
        assertEquals("5550100", PhoneNumberHelper.stripCountryCode("+1 555 0100", 1));
        assertEquals("2071234567", PhoneNumberHelper.stripCountryCode("0044 20 7123 4567", 44));
        // a number that doesn't start with the code keeps its digits
        assertEquals("5550100", PhoneNumberHelper.stripCountryCode("5550100", 44));
    }
}
