package com.briribex.android.animationdesk.model;

import android.widget.Toast;

import com.briribex.android.animationdesk.desktop.MyApplication;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Small shared helpers: toasts, dates, times, random name suffixes and XML leaf elements.
 */
public class Cofig {

	/** Dates inside the project XML are written and parsed with this pattern. */
	private static final String XML_DATE_PATTERN = "yyyy-MM-dd";

	private static final Random RANDOM = new Random();

	public static void showToast(int resId, int duration) {
		Toast.makeText(MyApplication.getContext(), resId, duration).show();
	}

	/**
	 * Writes &lt;key&gt;value&lt;/key&gt;. A Date is written as yyyy-MM-dd, and a null value gives an
	 * empty element.
	 */
	public static void objectToLabel(XmlSerializer serializer, Object key, Object value) throws IOException {
		String tag = String.valueOf(key);
		serializer.startTag("", tag);
		if (value instanceof Date) {
			serializer.text(stringFromDate((Date) value, XML_DATE_PATTERN));
		} else if (value != null) {
			serializer.text(String.valueOf(value));
		}
		serializer.endTag("", tag);
	}

	/**
	 * @return the formatted date, or "" for a null date.
	 */
	public static String stringFromDate(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	/**
	 * @return the parsed date, or null if the text is null or does not match the pattern.
	 */
	public static Date stringToDate(String text, String pattern) {
		if (text == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * @return four random digits, 1000 to 9999, so that a date string plus this still parses as a
	 * long.
	 */
	public static String randomString() {
		return String.valueOf(1000 + RANDOM.nextInt(9000));
	}

	/**
	 * @return the current time in seconds since the epoch, the unit of OAuth's expires_in.
	 */
	public static long getTime() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * @return the current local time as yyyyMMddHHmmss, safe in a file name.
	 */
	public static String getTimestamp() {
		return stringFromDate(new Date(), "yyyyMMddHHmmss");
	}

	/**
	 * @return the size in B, KB, MB or GB, e.g. "1.5 MB".
	 */
	public static String noteSizeString(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		String[] units = { "KB", "MB", "GB", "TB" };
		double size = bytes / 1024.0;
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", size, units[unit]);
	}
}
