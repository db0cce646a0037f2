/*
 * Returns the current local date-time from the system clock in the default time zone.
 */
package io.github.ixtedex.nutrient.lang.util;

import java.time.LocalDateTime;

public class SystemUtils {

	public static LocalDateTime now() {
		return LocalDateTime.now();
	}
}
