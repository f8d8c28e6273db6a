/*
 * Returns the current hour of the day, from 0 to 23, in the device's default time zone.
 */
package push.config;

import java.util.Calendar;

public class TimeUtil {

	public static int getCurrentHour() {
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}
}
