/*
 * Turns date text into "MM-dd HH:mm". convertDate splits the text into tokens, and for input that
 * starts with a weekday it turns the month name into two digits with monthNumber.
 */
package app.migrate.transfer;

public class DateConverter {

	/**
	 * The match ignores case, so "may" matches index 4 and gives "05". Text that matches no
	 * abbreviation gives "0".
	 */
	public static String monthNumber(String monthStr) {
		String monthNumber = "0";
		String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
		for (int i = 0; i < months.length; i++) {
			if (months[i].equalsIgnoreCase(monthStr)) {
				int number = i + 1;
				if (number < 10) {
					monthNumber = "0" + number;
				} else {
					monthNumber = "" + number;
				}
				break;
			}
		}
		return monthNumber;
	}

	public static String convertDate(String date) {
		String[] tmpDate = date.split("\\s+|:|-");

		if (tmpDate[0].endsWith(",")) {// if begin with week, like "Wed, May 29, 2013 10:19"
			date = monthNumber(tmpDate[1]) + "-" + tmpDate[2].replace(",", "") + " " + tmpDate[4] + ":" + tmpDate[5];
		} else {
			// Numeric input such as "2013-05-29 10:19" splits into 2013, 05, 29, 10 and 19, which
			// gives "05-29 10:19".
			date = tmpDate[1] + "-" + tmpDate[2] + " " + tmpDate[3] + ":" + tmpDate[4];
		}

		return date;
	}
}
