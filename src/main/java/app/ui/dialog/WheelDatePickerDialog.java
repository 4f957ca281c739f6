/*
 * Lets the user pick a date on three cyclic wheels in an AlertDialog and reports it through
 * OnDateSetListener. The constructor takes a zero-based month and a one-based day and builds the
 * wheels. It also registers year and month listeners that rebuild the day wheel's adapter with 31,
 * 30, 29 or 28 entries. The button wired to this dialog reads the three wheel positions back as a
 * year, a one-based month and a one-based day.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.WheelView;

public class WheelDatePickerDialog extends android.app.AlertDialog implements
		DialogInterface.OnClickListener {
	public final Calendar calendar;
	public final OnDateSetListener listener;
	public final WheelView yearWheel;
	public final WheelView monthWheel;
	public final WheelView dayWheel;
	public int year;
	public int month;
	public int day;
	/**
	 * Default year range for the shorter constructor; because these are static, changing them
	 * affects every dialog built afterwards.
	 */
	public static int minYear = 1900;
	public static int maxYear = 2100;
	/**
	 * Lower bound of this dialog's own year wheel, used in onClick to turn a wheel position back
	 * into a year.
	 */
	private final int dialogMinYear;
	/**
	 * Month numbers are kept as strings and matched against String.valueOf(index + 1); February is
	 * in neither list and falls through to the leap-year test.
	 */
	public String[] longMonths = { "1", "3", "5", "7", "8", "10", "12" };
	public String[] shortMonths = { "4", "6", "9", "11" };

	public final List<String> longMonthList;
	public final List<String> shortMonthList;

	public WheelDatePickerDialog(Context context, int year, int month, int day,
			OnDateSetListener listener) {
		this(context, minYear, maxYear, year, month, day, listener);
	}

	public WheelDatePickerDialog(Context context, int minYear, int maxYear,
			int year, int month, int day, OnDateSetListener listener) {
		super(context);
		this.dialogMinYear = minYear;
		calendar = Calendar.getInstance();
		this.listener = listener;

		longMonthList = Arrays.asList(longMonths);
		shortMonthList = Arrays.asList(shortMonths);

		// Only the ok button has this dialog as its listener, so onClick runs for that button
		// alone; the cancel button just closes the dialog.
		setButton(context.getText(R.string.cancel), (OnClickListener) null);
		setButton2(context.getText(R.string.ok), this);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mainView = inflater.inflate(R.layout.date_picker_layout, null);
		int screenWidth = computeDialogWidth(this.getWindow()
				.getWindowManager());

		// year
		yearWheel = (WheelView) mainView.findViewById(R.id.year);
		yearWheel.setAdapter(new NumericWheelAdapter(minYear, maxYear));
		yearWheel.setCyclic(true);
		// The position is an offset from minYear, so with the defaults 2024 becomes position 124.
		yearWheel.setCurrentItem(year - minYear);

		// month
		monthWheel = (WheelView) mainView.findViewById(R.id.month);
		monthWheel.setAdapter(new NumericWheelAdapter(1, 12));
		monthWheel.setCyclic(true);
		monthWheel.setCurrentItem(month);

		// day
		dayWheel = (WheelView) mainView.findViewById(R.id.day);
		dayWheel.setCyclic(true);
		// month is a zero-based index, so the lookup adds 1: index 1 gives "2", which falls
		// through to the leap-year test.
		if (longMonthList.contains(String.valueOf(month + 1))) {
			dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
		} else if (shortMonthList.contains(String.valueOf(month + 1))) {
			dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
		} else {
			// Gregorian rule: 2000 and 2024 give 29 days, while 1900 and 2023 give 28.
			if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
				dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
			} else {
				dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
			}
		}
		dayWheel.setCurrentItem(day - 1);

		OnWheelChangedListener yearListener = new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Here minYear is the constructor parameter captured by this listener, so
				// positions map to the same years as the wheel's adapter.
				int yearNum = newValue + minYear;

				if (longMonthList.contains(String.valueOf(monthWheel
						.getCurrentItem() + 1))) {
					dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (shortMonthList.contains(String.valueOf(monthWheel
						.getCurrentItem() + 1))) {
					dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					if ((yearNum % 4 == 0 && yearNum % 100 != 0)
							|| yearNum % 400 == 0) {
						dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
					} else {
						dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
					}
				}
			}

		};

		OnWheelChangedListener monthListener = new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (longMonthList.contains(String.valueOf(newValue + 1))) {
					dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (shortMonthList.contains(String.valueOf(newValue + 1))) {
					dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					if ((((yearWheel.getCurrentItem() + minYear) % 4 == 0) && ((yearWheel
							.getCurrentItem() + minYear) % 100 != 0))
							|| ((yearWheel.getCurrentItem() + minYear) % 400 == 0)) {
						dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
					} else {
						dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
					}

				}
			}
		};

		yearWheel.addChangingListener(yearListener);
		monthWheel.addChangingListener(monthListener);

		// set textSize
		dayWheel.textSize = screenWidth;
		monthWheel.textSize = screenWidth;
		yearWheel.textSize = screenWidth;

		setView(mainView);
	}

	public static int computeDialogWidth(WindowManager wm) {

		Display display = wm.getDefaultDisplay();

		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();

		// Buckets by display width: a 240-wide display gives 20, a 480-wide one gives 40, and a
		// 720-wide one gives 60.
		if (screenWidth <= 240) {
			return 20;
		} else if (screenWidth <= 320) {
			return 36;
		} else if (screenWidth <= 480) {
			return 40;
		} else if (screenWidth <= 540) {
			return 45;
		} else {
			return 60;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Adding 1 makes month and day one-based, so a month wheel at position 0 reports 1, unlike
		// the zero-based month the constructor takes.
		year = yearWheel.getCurrentItem() + dialogMinYear;
		month = monthWheel.getCurrentItem() + 1;
		day = dayWheel.getCurrentItem() + 1;

		// With a null listener, the picked values stay only in the public fields.
		if (listener != null) {
			listener.onDateSet(year, month, day);
		}
	}

	@Override
	public void show() {
		super.show();
	}

	public interface OnDateSetListener {
		void onDateSet(int year, int month, int day);
	}

}
