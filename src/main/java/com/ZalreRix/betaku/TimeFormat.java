/*
 * Integer maths with no hours field: the minutes keep growing, so one hour gives "60:00".
 */
package com.ZalreRix.betaku;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, "m:ss".
 */
final class TimeFormat {
	private TimeFormat(){
	}

	static String format(int ms){
		// 125999 ms becomes 125 s, which is "2:05"; leftover milliseconds are dropped, not
		// rounded.
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
