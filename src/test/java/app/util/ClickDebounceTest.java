package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ClickDebounceTest {

    @Before
    public void forgetEarlierTaps() {
        ClickDebounce.resetButton();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
    }

    private static void pass(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }

    @Test
    public void secondTapInsideTheWindowIsDropped() {
        assertFalse(ClickDebounce.isFastClick(1000));
        pass(999);
        assertTrue(ClickDebounce.isFastClick(1000));
        // the dropped tap did not restart the window
        pass(1);
        assertFalse(ClickDebounce.isFastClick(1000));
    }

    @Test
    public void repeatClickAnswersOnceATap() {
        pass(2000); // clear of the other tests' accepted taps
        assertFalse(ClickDebounce.isRepeatClick(700));
        // the method the tap's handler calls asks again in the same tap
        assertFalse(ClickDebounce.isRepeatClick(700));
        pass(300);
        assertTrue(ClickDebounce.isRepeatClick(700));
    }

    @Test
    public void buttonWindowIsPerButtonAndReset() {
        assertFalse(ClickDebounce.isFastClickOnButton(3000, 1));
        pass(100);
        assertTrue(ClickDebounce.isFastClickOnButton(3000, 1));
        assertFalse(ClickDebounce.isFastClickOnButton(3000, 2));
        assertTrue(ClickDebounce.isFastClickOnButton(3000, 2));
        ClickDebounce.resetButton();
        assertFalse(ClickDebounce.isFastClickOnButton(3000, 2));
    }
}
