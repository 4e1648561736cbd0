/*
 * Parses an HTTP date string into its fields and a millisecond count since 1970-01-01 00:00:00.
 * The constructor runs parseString, which tries the RFC 1123, RFC 1036 and asctime layouts in turn
 * and keeps the first one that succeeds. parseTime then splits the time text, and calcTime turns
 * the shared fields into millis. The parsers write the instance fields as they go, so a later
 * parser overwrites whatever an earlier failed attempt left.
 */
package se.galtavia.util;

public class Date {

	private static final String[] KEYLISTOFDAYS3CHR = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"}; 
	private static final String[] KEYLISTOFDAYSLONGCHR = {"Monday", "Tuesday", "Wednesday", "Thursday",
		"Friday", "Satday", "Sunday"};
	/**
	 * Index-aligned with both day-name arrays, so Monday maps to 1 and Sunday to 0.
	 */
	private static final int[] VALLISTOFDAYSCHR = {1, 2, 3, 4, 5, 6, 0};
	
	private static final String[] KEYLISTOFMONTHS3CHR = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
		"Jul", "Aug", "Sep", "Oct", "Nov", "Dec"}; 
	/**
	 * Months are 0-based, so January is 0, and calcTime's switch relies on this.
	 */
	private static final int[] VALLISTOFMONTHSCHR = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

	private int dayOfWeek = -1;
	private int dayOfMonth = -1;
	private int month = -1;
	private int year = -1;
	private int hour = -1;
	private int minute = -1;
	private int second = -1;
	private String timeStr = null;
	private String timeZoneStr = null;
	private long millis;

	public Date(String str) {
		parseString(str);
		calcTime();
	}

	private void calcTime() {
		final int BASE = 0;
		int days = BASE;
		// the leap days of the years 1970..year-1, by the Gregorian rule
		days += (year-1970)*365 + (year-1969)/4 - (year-1901)/100 + (year-1601)/400;
		// add the days of all months before the current one (falls through)
		switch (month) {
		case 11:
			days += 30;
		case 10:
			days += 31;
		case 9:
			days += 30;
		case 8:
			days += 31;
		case 7:
			days += 31;
		case 6:
			days += 30;
		case 5:
			days += 31;
		case 4:
			days += 30;
		case 3:
			days += 31;
		case 2:
			if (year % 400 == 0) {
				days += 29;
			} else if ((year % 4 == 0) && !(year % 100 == 0)) {
				days += 29;
			} else {
				days += 28;
			}
		case 1:
			days += 31;
		default:
			break;
		}
		// dayOfMonth is 1-based; long arithmetic, as the seconds outgrow an int after 2038
		millis = (days+dayOfMonth-1)*24L*60*60;
		millis += hour*60*60;
		millis += minute*60;
		millis += second;
		millis *= 1000;
	}

	private void parseString(String str) {
		boolean success = false;
		if (!success) {
			// Order matters here. An RFC 1036 string such as "Sunday, 06-Nov-94 08:49:37 GMT" also
			// has a comma, so the RFC 1123 parser fails first with a NumberFormatException on the
			// year text "94 0" and the RFC 1036 parser takes over.
			success = parseRFC1123String(str);
		}
		if (!success) {
			success = parseRFC1036String(str);
		}
		if (!success) {
			success = parseAsctimeString(str);
		}
		if (success) {
			parseTime();
		} else {
			throw new IllegalArgumentException("Not an HTTP date: " + str);
		}
	}

	private boolean parseRFC1123String(String str) {
		final int BASE = 0;
		boolean success = false;
		// The fields sit at fixed offsets from the comma. On "Sun, 06 Nov 1994 08:49:37 GMT" they
		// fall at "06" at 5, "Nov" at 8, "1994" at 12, "08:49:37" at 17 and "GMT" at 26.
		int index = str.indexOf(",");
		if (index != -1) {
			try {
				String day = str.substring(BASE, index);
				// A day name that matches no entry leaves dayOfWeek as it was, and it does not
				// make the parse fail.
				for (int i = 0; i < KEYLISTOFDAYS3CHR.length; i++) {
					if (KEYLISTOFDAYS3CHR[i].equals(day)) {
						dayOfWeek = VALLISTOFDAYSCHR[i];
					}
				}
				index = str.indexOf(", ");
				// ", " plus 2 since we have a whitespace behind coma
				index += 2;
				dayOfMonth = Integer.parseInt(str.substring(BASE+index, BASE+index+2));
				index += 3;
				String month = str.substring(BASE+index, BASE+index+3);
				for (int i = 0; i < KEYLISTOFMONTHS3CHR.length; i++) {
					if (KEYLISTOFMONTHS3CHR[i].equals(month)) {
						this.month = VALLISTOFMONTHSCHR[i];
					}
				}
				index += 4;
				year = Integer.parseInt(str.substring(BASE+index, BASE+index+4));
				index += 5;
				timeStr = str.substring(BASE+index, BASE+index+8);
				index += 9;
				timeZoneStr = str.substring(BASE+index, BASE+index+3);
				success = true; 
			} catch (NumberFormatException nfe) {
				// SuccessFlag already false
			}
		}
		return success;
	}

	private boolean parseRFC1036String(String str) {
		final int BASE = 0;
		boolean success = false;
		int index = str.indexOf(",");
		if (index != -1) {
			try {
				String day = str.substring(BASE, index);
				for (int i = 0; i < KEYLISTOFDAYSLONGCHR.length; i++) {
					if (KEYLISTOFDAYSLONGCHR[i].equals(day)) {
						dayOfWeek = VALLISTOFDAYSCHR[i];
					}
				}
				index = str.indexOf(", ");
				// ", " plus 2 since we have a whitespace behind coma
				index += 2;
				dayOfMonth = Integer.parseInt(str.substring(BASE+index, BASE+index+2));
				index += 3;
				String month = str.substring(BASE+index, BASE+index+3);
				for (int i = 0; i < KEYLISTOFMONTHS3CHR.length; i++) {
					if (KEYLISTOFMONTHS3CHR[i].equals(month)) {
						this.month = VALLISTOFMONTHSCHR[i];
					}
				}
				index += 4;
				// On "Sunday, 06-Nov-94 08:49:37 GMT" the offsets land on "06" at 8, "Nov" at 11,
				// "94" at 15, the time at 18 and "GMT" at 27.
				year = Integer.parseInt(str.substring(BASE+index, BASE+index+2));
				// two-digit years are taken as 20xx
				year += 2000;
				index += 3;
				timeStr = str.substring(BASE+index, BASE+index+8);
				index += 9;
				timeZoneStr = str.substring(BASE+index, BASE+index+3);
				success = true; 
			} catch (NumberFormatException nfe) {
				// SuccessFlag already false
			}
		}
		return success;
	}

	private boolean parseAsctimeString(String str) {
		final int BASE = 0;
		boolean success = false;
		int index = 3;
		if (index != -1) {
			try {
				String day = str.substring(BASE, BASE+3);
				for (int i = 0; i < KEYLISTOFDAYS3CHR.length; i++) {
					if (KEYLISTOFDAYS3CHR[i].equals(day)) {
						dayOfWeek = VALLISTOFDAYSCHR[i];
					}
				}
				// the day of the month is space-padded, in columns 8 and 9 ("Sun Nov  6 ...")
				index = 8;
				dayOfMonth = Integer.parseInt((str.substring(BASE+index, BASE+index+2)).trim());
				index = 4;
				String month = str.substring(BASE+index, BASE+index+3);
				for (int i = 0; i < KEYLISTOFMONTHS3CHR.length; i++) {
					if (KEYLISTOFMONTHS3CHR[i].equals(month)) {
						this.month = VALLISTOFMONTHSCHR[i];
					}
				}
				// The year is the last four characters, and the time ends five characters before
				// it. For "Sun Nov  6 08:49:37 1994", which has length 24, the year starts at 20
				// and the time at 11.
				index = str.length()-4;
				year = Integer.parseInt(str.substring(BASE+index, BASE+index+4));
				index = str.length()-13;
				timeStr = str.substring(BASE+index, BASE+index+8);
				// asctime carries no zone, so GMT is assumed.
				timeZoneStr = "GMT";
				success = true; 
			} catch (NumberFormatException nfe) {
				// SuccessFlag already false
			}
		}
		return success;
	}

	private void parseTime() {
		int index = 0;
		int timeLength = 2; // each field is two digits, "hh:mm:ss"
		try {
			hour = Integer.parseInt(timeStr.substring(index, index+timeLength));
			// A step of 3 moves past the two digits and the colon, so the hour is at 0, the minute
			// at 3 and the second at 6.
			index += 3;
			minute = Integer.parseInt(timeStr.substring(index, index+timeLength));
			index += 3;
			second = Integer.parseInt(timeStr.substring(index, index+timeLength));
		} catch (NumberFormatException nfe) {
			// fields not parsed keep their previous value
		}
	}

	public void setTime(long millis) {
		// Only millis changes here, and the parsed fields keep the values taken from the string.
		this.millis = millis;
	}

	public long getTime() {
		return millis;
	}
}
