package com.selmevik.utils.general;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;

/**
 * Text forms of names, dates, sizes and values. "Local" forms use the machine's time zone and
 * locale; "international" and "Excel" forms are locale independent and keep the zone of the
 * DateTime they are given.
 */
public class FormattingUtils {

	private static final String CONCORDANCE_SEPARATOR = "\u0014";
	private static final String CONCORDANCE_QUOTES = "\u00FE";
	private static final String CONCORDANCE_NEWLINE = "\u00AE";
	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

	/**
	 * Gives the form in which parameters are written and looked up: "{name}" with only lower-case
	 * letters, digits and underscores. Braces are added if missing, each run of other characters
	 * becomes one underscore, so "Case Name" and "{case name}" both give "{case_name}" and an empty
	 * name gives "{}".
	 */
	public static String normalizeParameterName(String parameterName) {
		String name = parameterName.replace("{", "").replace("}", "").trim().toLowerCase(Locale.ENGLISH);
		return "{" + name.replaceAll("[^a-z0-9_]+", "_") + "}";
	}

	public static String getExceptionPrintableMessage(Throwable t) {
		return ExceptionUtils.getExceptionPrintableMessage(t);
	}

	/**
	 * Quotes the value only when it holds a comma, a quote or a line break, doubling inner quotes.
	 * Null gives an empty field.
	 */
	public static String encodeForCsv(String value) {
		if (value == null) {
			return "";
		}
		if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}

	/**
	 * Drops the Concordance quote character from the value and writes line breaks as the
	 * Concordance newline character. Null gives an empty value.
	 */
	public static String encodeForConcordance(String value) {
		if (value == null) {
			return "";
		}
		return value.replace(CONCORDANCE_QUOTES, "").replace("\r\n", CONCORDANCE_NEWLINE).replace("\n", CONCORDANCE_NEWLINE).replace("\r", CONCORDANCE_NEWLINE);
	}

	/**
	 * One Concordance row without line end: each value quoted, values separated by 0x14.
	 */
	public static String encodeConcordanceRow(String[] values) {
		StringBuilder row = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				row.append(CONCORDANCE_SEPARATOR);
			}
			row.append(CONCORDANCE_QUOTES).append(encodeForConcordance(values[i])).append(CONCORDANCE_QUOTES);
		}
		return row.toString();
	}

	/**
	 * Joins the values in their iteration order; a result longer than maxLength is cut to
	 * maxLength characters.
	 */
	public static String join(Collection<String> values, String separator, int maxLength) {
		String result = String.join(separator, values);
		return result.length() > maxLength ? result.substring(0, maxLength) : result;
	}

	public static String joinExcept(Collection<String> values, String separator, String except, int maxLength) {
		return joinExcept(values, separator, Collections.singleton(except), maxLength);
	}

	public static String joinExcept(Collection<String> values, String separator, Collection<String> except, int maxLength) {
		return join(values.stream().filter(value -> !except.contains(value)).collect(Collectors.toList()), separator, maxLength);
	}

	/**
	 * Binary multiples with one decimal, e.g. 1536 gives "1.5 KB"; below 1024 whole bytes.
	 */
	public static String sizeToDisplaySize(long size) {
		int unit = 0;
		double value = size;
		while (Math.abs(value) >= 1024 && unit < SIZE_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return unit == 0 ? size + " " + SIZE_UNITS[0] : String.format("%.1f %s", value, SIZE_UNITS[unit]);
	}

	public static String itemsCountToDisplay(long count) {
		return String.format("%,d %s", count, count == 1 ? "item" : "items");
	}

	public static String getLocalizedPercentage(double fraction) {
		return NumberFormat.getPercentInstance().format(fraction);
	}

	/**
	 * Engine stage names such as "create_production_set" become "Create production set".
	 */
	public static String stageToString(String stage) {
		String text = stage.replace('_', ' ').trim();
		return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	/**
	 * Zero-based row and column, so (0, 0) is "A1" and (9, 27) is "AB10".
	 */
	public static String cellRowColumnToExcelA1Style(int row, int column) {
		String columnName = "";
		for (int c = column + 1; c > 0; c = (c - 1) / 26) {
			columnName = (char) ('A' + (c - 1) % 26) + columnName;
		}
		return columnName + (row + 1);
	}

	public static String mapToString(Map<String, String> map) {
		if (map == null) {
			return "";
		}
		return map.entrySet().stream().filter(entry -> entry.getValue() != null && !entry.getValue().isEmpty())
				.map(entry -> entry.getKey() + ": " + entry.getValue()).collect(Collectors.joining(", "));
	}

	/**
	 * True for any whole number that fits in a long, such as epoch milliseconds.
	 */
	public static boolean isInteger(String value) {
		try {
			Long.parseLong(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean safeIsRegexValid(String regex) {
		try {
			Pattern.compile(regex);
			return true;
		} catch (PatternSyntaxException | NullPointerException e) {
			return false;
		}
	}

	/**
	 * Whole-value match; a null value matches nothing, an invalid pattern throws.
	 */
	public static boolean safeMatchesRegex(String value, String regex) {
		return value != null && Pattern.compile(regex).matcher(value).matches();
	}

	public static String timeZoneIdToDisplayName(String timeZoneId) {
		return new TimeZone(timeZoneId).toString();
	}

	public static String timeZoneToDisplayName(DateTimeZone dateTimeZone) {
		return timeZoneIdToDisplayName(dateTimeZone.getID());
	}

	public static String dateTimeToLocalString(DateTime dateTime) {
		return DateTimeFormat.mediumDateTime().withZone(DateTimeZone.getDefault()).print(dateTime);
	}

	public static String dateTimeToLocalDateString(DateTime dateTime) {
		return DateTimeFormat.mediumDate().withZone(DateTimeZone.getDefault()).print(dateTime);
	}

	public static String dateTimeToLocalTimeString(DateTime dateTime) {
		return DateTimeFormat.mediumTime().withZone(DateTimeZone.getDefault()).print(dateTime);
	}

	public static String dateToLocalString(Date date) {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
	}

	/**
	 * The compact form the date parameters are parsed back from, safe in file names:
	 * "20240131-154500".
	 */
	public static String dateTimeToInternationalDateTimeString(DateTime dateTime) {
		return dateTime.toString("yyyyMMdd-HHmmss");
	}

	public static String dateTimeToInternationalDateString(DateTime dateTime) {
		return dateTime.toString("yyyyMMdd");
	}

	public static String dateTimeToInternationalTimeString(DateTime dateTime) {
		return dateTime.toString("HHmmss");
	}

	public static String dateTimeToExcelDateTimeString(DateTime dateTime) {
		return dateTime.toString("yyyy-MM-dd HH:mm:ss");
	}

	public static String dateTimeToExcelDateString(DateTime dateTime) {
		return dateTime.toString("yyyy-MM-dd");
	}

	public static String dateTimeToExcelTimeString(DateTime dateTime) {
		return dateTime.toString("HH:mm:ss");
	}

	/**
	 * ISO 8601 in UTC, e.g. "2024-01-31T15:45:00Z"; null gives an empty string.
	 */
	public static String dateToGMT(Date date) {
		return date == null ? "" : new DateTime(date, DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss'Z'");
	}

	/**
	 * The machine's short date-time form; it also parses a short date alone.
	 */
	public static DateTimeFormatter generateDateTimeFormatter() {
		DateTimeFormatter dateTimeFormatter = DateTimeFormat.shortDateTime();
		DateTimeParser[] parsers = { dateTimeFormatter.getParser(), DateTimeFormat.shortDate().getParser() };
		return new DateTimeFormatterBuilder().append(dateTimeFormatter.getPrinter(), parsers).toFormatter();
	}
}
