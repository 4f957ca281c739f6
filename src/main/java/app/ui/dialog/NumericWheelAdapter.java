/*
 * Maps wheel positions to the consecutive integers from minValue to maxValue inclusive, optionally
 * through a format string.
 */
package app.ui.dialog;

import ws.cysano.im.ui.view.WheelAdapter;

public class NumericWheelAdapter implements WheelAdapter {

    // adapter information
    public int minValue;
    public int maxValue;
    public String format;

    public NumericWheelAdapter(int minValue, int maxValue) {
        this(minValue, maxValue, null);
    }

    /**
     * Constructor
     *
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     * @param format   the format string
     */
    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public String getItem(int index) {
        if (index >= 0 && index < getItemsCount()) {
            int value = minValue + index;
            // With format "%02d" and range 1..12, index 4 gives "05"; indices out of range give
            // null.
            return format != null ? String.format(format, value) : Integer.toString(value);
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        // The count is inclusive, so 1..31 gives 31; if maxValue is below minValue the count is
        // zero or less and getItem always returns null.
        return maxValue - minValue + 1;
    }

    @Override
    public int getMaximumLength() {
        int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
        int digits = Integer.toString(max).length();
        // One extra place for the minus sign: -5..12 gives 2 digits plus 1, so 3.
        if (minValue < 0) {
            digits++;
        }
        return digits;
    }
}
