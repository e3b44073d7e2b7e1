/*
 * Converts between times in milliseconds, yyyymmdd day keys and yyyymm month keys through local
 * GregorianCalendars, formats them with locale-dependent formats, and applies the app's style
 * strings, fonts and search highlights to text. The date formats and the weekday and month names
 * are built lazily into static fields for the default locale; the synchronized methods share the
 * class lock, because DateFormat objects are not thread-safe. Typefaces are cached per font key
 * under the lock of fontCache, filled by initFontCache and on demand by getTypeface2. The rest
 * hands uri and file-name checks to MediaUtils and data deletion to the database and StorageFiles.
 */
package com.belrafen.jarofawesome.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;

import com.belrafen.jarofawesome.NotesDatabase;
import com.belrafen.jarofawesome.R;
import com.belrafen.jarofawesome.media.ColorPalette;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for dates, day keys, text styles and a few uri and file-name checks.
 *
 * A day key is the int yyyymmdd of a local date (20240315); a month key is yyyymm (202403). The
 * notes' date column holds day keys, so SQL compares them as numbers. A millisecond or day-key
 * argument of 0 stands for now or today.
 */
public class DateTextHelper {

    /** Short weekday names, Sunday first: index DAY_OF_WEEK - 1. */
    public static String[] weekdayNames;
    /** Stand-alone month names, January first. */
    private static String[] monthNames;
    /**
     * Locale the name arrays were built for; initDayAndMonthNames compares it with the current
     * default to decide whether to rebuild.
     */
    private static Locale namesLocale;

    /**
     * All seven formats are built together by initFormats and read only under the class lock; they
     * keep the locale of that call until initFormats runs again.
     */
    private static DateFormat fullDateFormat;
    private static DateFormat longDateFormat;
    private static DateFormat shortDateFormat;
    private static DateFormat dateTimeFormat;
    private static DateFormat monthFormat;
    private static DateFormat monthYearFormat;
    private static DateFormat monthShortYearFormat;

    /**
     * Single-character font keys name the system typefaces below ("0" is the default one). Longer
     * keys are font family names, loaded when bundled in res/font ("Lobster" or "lobster" from
     * res/font/lobster.ttf).
     */
    private static final String[] systemFontFamilies = {null, "sans-serif-light", "sans-serif-condensed",
            "serif", "monospace", "casual", "cursive", "sans-serif-smallcaps", "serif-monospace", "sans-serif-medium"};
    /**
     * Typefaces by font key, including keys that fell back to the default typeface, so each key is
     * resolved once until initFontCache clears the map.
     */
    private static final Map<String, Typeface> fontCache = new HashMap<>();
    /**
     * res/font ids filled by initFontCache for multi-letter keys; 0 marks a key with no bundled
     * font.
     */
    private static final Map<String, Integer> fontResIds = new HashMap<>();

    /** Base size of the style strings: a stored size offset of 0 is 17 text-size units. */
    private static final int baseTextSize = 17;

    // -----------------------------------------------------------------------------------
    // Day keys and dates
    // -----------------------------------------------------------------------------------

    private static GregorianCalendar calendarAt(long millis) {
        // 0 leaves the calendar at the current moment; any other value is read as epoch
        // milliseconds.
        GregorianCalendar cal = new GregorianCalendar();
        if (millis != 0) cal.setTimeInMillis(millis);
        return cal;
    }

    /** Local midnight of a day key; key 0 is today. */
    private static GregorianCalendar calendarOfKey(int key) {
        GregorianCalendar cal = new GregorianCalendar();
        if (key != 0) {
            // clear zeroes the time fields before the date is set, so the result is midnight. The
            // key 20240315 splits into year 20240315 / 10000 = 2024, month 3 - 1 = 2 (Calendar
            // counts months from 0) and day 15.
            cal.clear();
            cal.set(key / 10000, key / 100 % 100 - 1, key % 100);
        } else {
            // Today's midnight is reached by zeroing the time fields of the current moment.
            setStartOfDay(cal);
        }
        return cal;
    }

    private static void setStartOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    private static int keyOf(Calendar cal) {
        // The inverse of calendarOfKey, with the month shifted back to 1-based: 15 March 2024
        // gives 2024 * 10000 + 3 * 100 + 15 = 20240315.
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }

    /** Day key (yyyymmdd) of a time in milliseconds; 0 gives today's key. */
    public static int getDayKey(long millis) {
        return keyOf(calendarAt(millis));
    }

    public static int toIsoDate(long millis) {
        return getDayKey(millis);
    }

    /** Day key of the given key (0 for today) moved by a number of months, then of days. */
    public static int addDaysAndMonths(int key, int days, int months) {
        GregorianCalendar cal = calendarOfKey(key);
        // Months are added before days, and the order changes results at month ends: 20240130 with
        // one month and one day goes to 29 February, then 1 March, giving 20240301, while days
        // first would give 31 January, then 29 February.
        cal.add(Calendar.MONTH, months);
        cal.add(Calendar.DATE, days);
        return keyOf(cal);
    }

    public static int addToIsoDate(int key, int days, int months) {
        return addDaysAndMonths(key, days, months);
    }

    /** Today's key moved by a number of days and months. */
    public static int getOffsetDayKey(int days, int months) {
        return addDaysAndMonths(0, days, months);
    }

    /** Key of the same day a number of months ago. */
    public static int getMonthsAgoKey(int months) {
        // A day the earlier month lacks is clamped to that month's last day: from 20240331 one
        // month back gives 20240229.
        return addDaysAndMonths(0, 0, -months);
    }

    /** Start of today moved by a number of days and months, in milliseconds. */
    public static long getOffsetDayStartMillis(int days, int months) {
        // Same arithmetic as addDaysAndMonths, months first, but kept as milliseconds instead of a
        // key.
        GregorianCalendar cal = calendarOfKey(0);
        cal.add(Calendar.MONTH, months);
        cal.add(Calendar.DATE, days);
        return cal.getTimeInMillis();
    }

    /** Local midnight of a day key (0 for today), in milliseconds. */
    public static long keyToMillis(int key) {
        return calendarOfKey(key).getTimeInMillis();
    }

    public static long toMillis(int key) {
        return keyToMillis(key);
    }

    public static long keyToEpochSeconds(int key) {
        // Integer division drops the milliseconds, which are 0 at local midnight.
        return keyToMillis(key) / 1000;
    }

    /** First millisecond of the day of a time. */
    public static long startOfDay(long millis) {
        GregorianCalendar cal = calendarAt(millis);
        setStartOfDay(cal);
        return cal.getTimeInMillis();
    }

    /** Last millisecond of the day of a time, the inclusive end of a range of days. */
    public static long truncateToDay(long millis) {
        GregorianCalendar cal = calendarAt(millis);
        // Only the time fields change, so the result stays on the local day of millis; 0 gives the
        // end of today.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTimeInMillis();
    }

    public static long truncateToMinute(long millis) {
        // Seconds and milliseconds are zeroed while hour and minute stay, e.g. 14:07:42.500
        // becomes 14:07:00.000.
        GregorianCalendar cal = calendarAt(millis);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static long addDaysToMillis(long millis, int days) {
        GregorianCalendar cal = calendarAt(millis);
        // Calendar addition keeps the local time of day across daylight-saving changes, unlike
        // adding days * 86400000 milliseconds.
        cal.add(Calendar.DATE, days);
        return cal.getTimeInMillis();
    }

    /**
     * Date key of a time (0 for now): yyyymmddHHMM with the time, yyyymmdd without. Backup names
     * carry the minute-precision form.
     */
    public static long getDateKey(long millis, boolean withTime) {
        GregorianCalendar cal = calendarAt(millis);
        long key = keyOf(cal);
        // key is already a long when multiplied, which matters: 202403151407 for 14:07 on 15 March
        // 2024 is above the int range.
        if (withTime) key = key * 10000 + cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE);
        return key;
    }

    /** Local time in milliseconds of a yyyymmddHHMM key. */
    public static long parseDateTimeKey(long key) {
        // The reverse of getDateKey: 202403151407 / 10000 = 20240315 names the day, / 100 % 100 =
        // 14 the hour and % 100 = 7 the minute; seconds stay 0 from calendarOfKey. A day part of 0
        // gives today at that time.
        GregorianCalendar cal = calendarOfKey((int) (key / 10000));
        cal.set(Calendar.HOUR_OF_DAY, (int) (key / 100 % 100));
        cal.set(Calendar.MINUTE, (int) (key % 100));
        return cal.getTimeInMillis();
    }

    public static int getCurrentYearCode() {
        return new GregorianCalendar().get(Calendar.YEAR);
    }

    /** The year of the date six months ago: the last year with a mostly complete record. */
    public static int getYearSixMonthsAgo() {
        // The key is divided down to its year: on 20240315 six months back is 20230915, giving
        // 2023.
        return addDaysAndMonths(0, 0, -6) / 10000;
    }

    /** Years from the current one back to the year of the oldest day key, newest first. */
    public static List<Integer> getYearsSince(int oldestKey) {
        List<Integer> years = new ArrayList<>();
        // Runs down to the year of the oldest key inclusive: with 20210704 in 2024 the list is
        // 2024, 2023, 2022, 2021, and an oldest key in a later year gives an empty list.
        for (int year = getCurrentYearCode(); year >= oldestKey / 10000; year--) {
            years.add(year);
        }
        return years;
    }

    /** The twelve month keys (yyyymm) of a year. */
    public static List<Integer> getDayCodes(int year) {
        List<Integer> months = new ArrayList<>(12);
        for (int month = 1; month <= 12; month++) {
            // For 2024 the keys run from 202401 to 202412.
            months.add(year * 100 + month);
        }
        return months;
    }

    /** Month keys (yyyymm) from the current month back to the month of the oldest note. */
    public static List<Integer> getRecentMonthKeys() {
        List<Integer> months = new ArrayList<>();
        // oldestDate is read as a day key, so dividing by 100 gives its month key.
        int oldestMonth = AppSettings.oldestDate / 100;
        GregorianCalendar cal = new GregorianCalendar();
        int monthKey = keyOf(cal) / 100;
        // A do-while, so the current month is always in the list, even when the oldest note is
        // newer.
        do {
            months.add(monthKey);
            // Stepping back a month can clamp the day (31 March to 29 February), which does not
            // matter since only the month is kept.
            cal.add(Calendar.MONTH, -1);
            monthKey = keyOf(cal) / 100;
        } while (monthKey >= oldestMonth);
        return months;
    }

    /**
     * Six weeks of day keys for a month key, laid out from the locale's first day of the week.
     * Cells before the first and after the last day hold 0.
     */
    public static int[] getCalendarGridKeys(int monthKey) {
        GregorianCalendar cal = new GregorianCalendar(Locale.getDefault());
        cal.clear();
        cal.set(monthKey / 100, monthKey % 100 - 1, 1);
        // The offset is the number of cells before day 1: March 2024 starts on a Friday
        // (DAY_OF_WEEK 6), so a Sunday-first locale (first day 1) gives 5 and a Monday-first one
        // 4. Adding 7 before the modulo keeps it from going negative.
        int offset = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
        int dayCount = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // 42 cells, six weeks, always suffice: the largest offset, 6, plus 31 days reaches 37.
        int[] keys = new int[42];
        for (int day = 1; day <= dayCount; day++) {
            keys[offset + day - 1] = monthKey * 100 + day;
        }
        return keys;
    }

    // -----------------------------------------------------------------------------------
    // Names and formats
    // -----------------------------------------------------------------------------------

    /** Builds the date formats for the current default locale. */
    public static synchronized void initFormats() {
        // Every format is rebuilt for the locale of this call, so it has to run again after the
        // default locale changes.
        Locale locale = Locale.getDefault();
        fullDateFormat = DateFormat.getDateInstance(DateFormat.FULL, locale);
        longDateFormat = DateFormat.getDateInstance(DateFormat.LONG, locale);
        shortDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
        // LLLL is the stand-alone month name, which differs from the MMMM form in languages that
        // inflect month names inside a date.
        monthFormat = new SimpleDateFormat("LLLL", locale);
        monthYearFormat = new SimpleDateFormat(
                android.text.format.DateFormat.getBestDateTimePattern(locale, "MMMMyyyy"), locale);
        monthShortYearFormat = new SimpleDateFormat(
                android.text.format.DateFormat.getBestDateTimePattern(locale, "MMMyy"), locale);
    }

    /**
     * Loads the weekday and month names of the current default locale. Without force they are only
     * rebuilt when they were built for another locale.
     */
    public static synchronized void initDayAndMonthNames(boolean force) {
        Locale locale = Locale.getDefault();
        // force rebuilds the names even when the locale has not changed.
        if (!force && weekdayNames != null && locale.equals(namesLocale)) return;
        // getShortWeekdays returns eight entries with index 0 unused and Sunday at Calendar.SUNDAY
        // (1), hence the shift into a seven-entry array.
        String[] shortWeekdays = new DateFormatSymbols(locale).getShortWeekdays();
        String[] weekdays = new String[7];
        for (int i = 0; i < 7; i++) {
            weekdays[i] = shortWeekdays[Calendar.SUNDAY + i];
        }
        SimpleDateFormat standAloneMonth = new SimpleDateFormat("LLLL", locale);
        GregorianCalendar cal = new GregorianCalendar();
        cal.clear();
        // Day 1 is fixed before the month changes, so setting the month never rolls over as day 31
        // would in February.
        cal.set(2000, Calendar.JANUARY, 1);
        String[] months = new String[12];
        for (int i = 0; i < 12; i++) {
            cal.set(Calendar.MONTH, i);
            months[i] = standAloneMonth.format(cal.getTime());
        }
        // The arrays are built in locals and stored only when complete, so a reader of the public
        // weekdayNames never sees a half-filled array.
        weekdayNames = weekdays;
        monthNames = months;
        namesLocale = locale;
    }

    private static void ensureFormats() {
        // Callers already hold the class lock, so two threads cannot build the formats at once.
        if (fullDateFormat == null) initFormats();
    }

    public static synchronized String formatFullDate(int key) {
        ensureFormats();
        return fullDateFormat.format(new Date(keyToMillis(key)));
    }

    public static synchronized String formatIsoDate(int key) {
        ensureFormats();
        return longDateFormat.format(new Date(keyToMillis(key)));
    }

    public static synchronized String formatShortDateMillis(long millis) {
        ensureFormats();
        return shortDateFormat.format(new Date(millis));
    }

    public static String formatShortDateKey(int key) {
        // Not synchronized itself; formatShortDateMillis takes the lock.
        return formatShortDateMillis(keyToMillis(key));
    }

    public static String formatShortDate(Calendar cal) {
        return formatShortDateMillis(cal.getTimeInMillis());
    }

    public static synchronized String formatDateTime(long millis) {
        ensureFormats();
        return dateTimeFormat.format(new Date(millis));
    }

    /** Stand-alone name of the calendar's month. */
    public static synchronized String formatMonth(Calendar cal) {
        ensureFormats();
        return monthFormat.format(cal.getTime());
    }

    /** Month and full year of a month key (yyyymm). */
    public static synchronized String formatMonthYear(int monthKey) {
        ensureFormats();
        // A month key becomes the day key of its first day: 202403 * 100 + 1 = 20240301.
        return monthYearFormat.format(new Date(keyToMillis(monthKey * 100 + 1)));
    }

    /** Abbreviated month and two-digit year of a month key (yyyymm). */
    public static synchronized String formatMonthShortYear(int monthKey) {
        ensureFormats();
        return monthShortYearFormat.format(new Date(keyToMillis(monthKey * 100 + 1)));
    }

    /** Month name of a month key (yyyymm). */
    public static String getDayLabel(int monthKey) {
        initDayAndMonthNames(false);
        // Month 03 of 202403 reads monthNames[2]; a month part outside 1 to 12 fails with an index
        // error.
        return monthNames[monthKey % 100 - 1];
    }

    /** Describes a backup time against the local one, e.g. "(newer than on this device)". */
    public static String describeComparison(Context context, long backupTime, long localTime) {
        if (backupTime > localTime) return context.getString(R.string.backup_time_newer);
        if (backupTime < localTime) return context.getString(R.string.backup_time_older);
        // Equal values, both 0 included, give the same-time text.
        return context.getString(R.string.backup_time_same);
    }

    /** Describes a backup's version count against the local one. */
    public static String describeCountComparison(Context context, int backupCount, int localCount) {
        if (backupCount > localCount) return context.getString(R.string.backup_count_higher);
        if (backupCount < localCount) return context.getString(R.string.backup_count_lower);
        return context.getString(R.string.backup_count_same);
    }

    public static String capitalize(String text) {
        // text must not be null. Only the first char is upper-cased, in the default locale; the
        // rest is kept as it is.
        if (text.isEmpty()) return text;
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    // -----------------------------------------------------------------------------------
    // Text
    // -----------------------------------------------------------------------------------

    /** Pieces of a text between every occurrence of a literal delimiter, empty ones included. */
    public static List<String> splitByDelimiter(String text, String delimiter) {
        List<String> pieces = new ArrayList<>();
        int start = 0;
        int next;
        // The delimiter must not be empty. Empty pieces are kept: "a,,b," split by "," gives a,
        // empty, b, empty.
        while ((next = text.indexOf(delimiter, start)) > -1) {
            pieces.add(text.substring(start, next));
            start = next + delimiter.length();
        }
        // The text after the last delimiter is always added, so a text without the delimiter gives
        // a one-element list of itself.
        pieces.add(text.substring(start));
        return pieces;
    }

    /**
     * The text of a note as a Spannable with the same characters, so search highlights and tints
     * can be laid over it at the text's own positions.
     */
    public static SpannableString applyMarkup(String text) {
        // Null becomes an empty string, so callers always get a Spannable to set spans on.
        return new SpannableString(text == null ? "" : text);
    }

    public static SpannableString toStyledText(String text) {
        return applyMarkup(text);
    }

    /** Accented forms of the letters a search matches without accents. */
    private static final String[][] accentVariants = {
            {"a", "aáàâäãåÁÀÂÄÃÅ"}, {"e", "eéèêëÉÈÊË"}, {"i", "iíìîïÍÌÎÏ"}, {"o", "oóòôöõÓÒÔÖÕ"},
            {"u", "uúùûüÚÙÛÜ"}, {"n", "nñÑ"}, {"c", "cçÇ"}, {"y", "yýÿÝŸ"}};

    /**
     * Lower-cased query in which every letter with accented forms becomes a class of them, e.g.
     * "café" gives "[cçÇ][aáàâäãåÁÀÂÄÃÅ]f[eéèêëÉÈÊË]". The same text serves as a SQL GLOB pattern and
     * as a pattern for highlightMatches.
     */
    public static String toAccentInsensitiveRegex(String query) {
        String lower = query.toLowerCase();
        StringBuilder pattern = new StringBuilder(lower.length() * 4);
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            // NFD splits a letter into its base and combining marks, and removing \p{M} leaves the
            // base: é gives e, which finds the e class.
            String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD)
                    .replaceAll("\\p{M}", "");
            String variants = null;
            for (String[] entry : accentVariants) {
                // The base letters in the table are distinct, so at most one entry matches.
                if (entry[0].equals(base)) variants = entry[1];
            }
            // Letters without accented forms and every other character, including the GLOB
            // wildcards * and ?, are copied unchanged.
            if (variants != null) pattern.append('[').append(variants).append(']');
            else pattern.append(c);
        }
        return pattern.toString();
    }

    /**
     * Marks with the theme's accent background every match of a search in the text, ignoring case.
     * The search is read as the notes query reads it, a GLOB fragment: "*" any run of characters,
     * "?" one character, "[...]" one of a set; everything else stands for itself.
     */
    public static void highlightMatches(Context context, Spannable text, String query) {
        if (query == null || query.isEmpty()) return;
        StringBuilder regex = new StringBuilder();
        int i = 0;
        while (i < query.length()) {
            char c = query.charAt(i);
            // The closing bracket is searched from i + 2, so a ] right after [ is a member of the
            // set, as in GLOB; a [ with no later ] is matched literally.
            int close = c == '[' ? query.indexOf(']', i + 2) : -1;
            if (c == '*') {
                // The reluctant .*? keeps each highlight as short as it can be, so "a*b" marks up
                // to the first b after an a rather than the last.
                regex.append(".*?");
            } else if (c == '?') {
                regex.append('.');
            } else if (close > -1) {
                String set = query.substring(i + 1, close);
                regex.append('[');
                // A leading ^ negates the set, as in GLOB.
                if (set.startsWith("^")) {
                    regex.append('^');
                    set = set.substring(1);
                }
                // Backslash, brackets and & are escaped because Java gives them meaning inside a
                // class ("&&" is intersection); the accent classes from toAccentInsensitiveRegex
                // pass through as plain members.
                regex.append(set.replace("\\", "\\\\").replace("[", "\\[").replace("]", "\\]").replace("&", "\\&"))
                        .append(']');
                // i moves to the ], and the i++ below steps past it.
                i = close;
            } else {
                // Every other character is quoted, so regex metacharacters such as . or ( in the
                // query match themselves.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
            i++;
        }
        int color = AppSettings.getThemeColor(context, R.attr.themeColorAccentBg);
        Matcher matcher = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(text.toString());
        while (matcher.find()) {
            // Zero-length matches, which a query like "*" yields at every position, get no span.
            if (matcher.end() > matcher.start()) {
                // Each match needs its own span object; setting one span at several ranges would
                // keep only the last.
                text.setSpan(new BackgroundColorSpan(color), matcher.start(), matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /** Text colour of a style string, faded, for the cut-off line of a truncated preview. */
    public static int getTintedColor(String textStyle) {
        // The colour index is the third field; a style with fewer fields or a non-number there
        // throws.
        if (textStyle == null) textStyle = AppSettings.defaultTextStyle;
        String[] fields = textStyle.split("\\|");
        int color = ColorPalette.getCustomColor(Integer.parseInt(fields[2]));
        // Halving the alpha keeps the hue: an opaque colour, alpha 255, becomes alpha 127.
        return ColorUtils.setAlphaComponent(color, Color.alpha(color) / 2);
    }

    /**
     * Applies a style string "font|size|color|align|bold|italic|underline" to a text view: the font
     * key, the size as an offset from 17 text-size units, the custom colour index, the text
     * alignment, and 1 or 0 flags. Older strings may stop after the colour. An empty or missing
     * style leaves the view as it is.
     */
    public static void applyTextStyle(Context context, String style, TextView view) {
        applyTextStyle(context, style, view, 1f);
    }

    /** As applyTextStyle, with the text size multiplied by scale (page rendering). */
    public static void applyTextStyle(Context context, String style, TextView view, float scale) {
        if (style == null || style.isEmpty()) return;
        String[] fields = style.split("\\|");
        // A style with only the font field keeps size offset 0.
        int size = fields.length > 1 ? Integer.parseInt(fields[1]) : 0;
        // The size is (offset + 17) * AppSettings.textSp1Size * scale pixels: offset 2 at scale 1
        // gives 19 * textSp1Size. Pixel units let scale apply directly.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.textSp1Size * (size + baseTextSize) * scale);
        // Without a colour field the view keeps its current colour.
        if (fields.length > 2) view.setTextColor(ColorPalette.getCustomColor(Integer.parseInt(fields[2])));
        // The alignment field holds a View TEXT_ALIGNMENT_ constant; without it the text starts at
        // the view's start.
        view.setTextAlignment(fields.length > 3 ? Integer.parseInt(fields[3]) : View.TEXT_ALIGNMENT_VIEW_START);
        boolean bold = fields.length > 4 && fields[4].equals("1");
        boolean italic = fields.length > 5 && fields[5].equals("1");
        boolean underline = fields.length > 6 && fields[6].equals("1");
        // Bold and italic combine: both set give Typeface.BOLD | Typeface.ITALIC, which is
        // BOLD_ITALIC.
        int typefaceStyle = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
        view.setTypeface(getTypeface2(context, fields[0]), typefaceStyle);
        // Underline is cleared as well as set, so a reused view does not keep the underline of a
        // previous style.
        if (underline) view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        else view.setPaintFlags(view.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
    }

    public static void applyStyledText(String style, TextView view) {
        applyTextStyle(view.getContext(), style, view);
    }

    // -----------------------------------------------------------------------------------
    // Typefaces
    // -----------------------------------------------------------------------------------

    /** Empties the typeface cache and looks up the bundled font of each key of the font list. */
    public static void initFontCache(Context context) {
        // Holding the fontCache lock keeps getTypeface2 from reading either map while they are
        // rebuilt.
        synchronized (fontCache) {
            fontCache.clear();
            fontResIds.clear();
            for (String key : AppSettings.referenceFontNames) {
                // Single-character keys name system typefaces and need no resource lookup.
                if (key.length() > 1) fontResIds.put(key, fontResId(context, key));
            }
        }
    }

    /** res/font id of a font family name: "Crimson Text" and "crimson_text" both name crimson_text. */
    private static int fontResId(Context context, String key) {
        // Lower-casing with Locale.ROOT keeps locale rules such as the Turkish dotless i out of
        // the resource name.
        String name = key.toLowerCase(Locale.ROOT).replace(' ', '_');
        // getIdentifier returns 0 when no font resource of that name exists.
        return context.getResources().getIdentifier(name, "font", context.getPackageName());
    }

    /**
     * Typeface of a font key. Single digits pick a system typeface ("0" the default); longer keys
     * load the font of that family name from res/font. A key with no such font gives the default
     * typeface, which the font list takes as "not bundled".
     */
    public static Typeface getTypeface2(Context context, String key) {
        synchronized (fontCache) {
            Typeface typeface = fontCache.get(key);
            if (typeface != null) return typeface;

            if (key.length() == 1 && Character.isDigit(key.charAt(0))) {
                // Any digit indexes the ten-entry family table; index 0 holds null and maps to
                // Typeface.DEFAULT.
                String family = systemFontFamilies[key.charAt(0) - '0'];
                typeface = family == null ? Typeface.DEFAULT : Typeface.create(family, Typeface.NORMAL);
            } else if (key.length() > 1) {
                Integer resId = fontResIds.get(key);
                // Keys that initFontCache did not prefill are looked up now.
                if (resId == null) resId = fontResId(context, key);
                if (resId != 0) {
                    try {
                        typeface = ResourcesCompat.getFont(context, resId);
                    } catch (RuntimeException e) {
                        // A font resource that fails to load falls back to the default typeface,
                        // like a missing one.
                        typeface = null;
                    }
                }
            }
            // An empty key, a one-letter key that is not a digit and an unknown family all end
            // here with Typeface.DEFAULT, which is cached so the failed lookup is not repeated.
            if (typeface == null) typeface = Typeface.DEFAULT;
            fontCache.put(key, typeface);
            return typeface;
        }
    }

    // -----------------------------------------------------------------------------------
    // Views, uris and file names
    // -----------------------------------------------------------------------------------

    public static int generateViewId() {
        return View.generateViewId();
    }

    public static boolean isContentUri(String path) {
        return MediaUtils.isContentUri(path);
    }

    public static boolean isUriPath(String path) {
        return MediaUtils.isContentUri(path);
    }

    /** Persisted read permissions are only ever taken on content uris. */
    public static boolean isPersistedUri(String path) {
        return MediaUtils.isContentUri(path);
    }

    public static boolean isMediaDocumentUri(String uriString) {
        return MediaUtils.isDocumentsProviderUri(uriString);
    }

    public static boolean isMediaOrDownloadsUri(String uriString) {
        return MediaUtils.isMediaOrDownloadsUri(uriString);
    }

    public static String getDisplayName(Context context, Uri uri) {
        return MediaUtils.queryFileName(context, uri);
    }

    public static String getFileNameFromPath(String path) {
        return MediaUtils.getFileName(path);
    }

    public static String fileNameFromPath(String path) {
        return MediaUtils.getFileName(path);
    }

    // -----------------------------------------------------------------------------------
    // Data deletion
    // -----------------------------------------------------------------------------------

    /**
     * Deletes the app data chosen by the indexes of the delete_labels options: 0 the notes
     * database, 1 the media copies, 2 the thumbnails, 3 the files in the app folder (backups and
     * exports). Returns false when any of them failed.
     */
    public static boolean deleteData(Context context, List<Integer> options) {
        boolean ok = true;
        // Options run in the given order; a failure marks the result but does not stop later
        // options, and values outside 0 to 3 are ignored.
        for (int option : options) {
            switch (option) {
                case 0:
                    try {
                        NotesDatabase.getInstance(context).resetDatabase(context);
                    } catch (RuntimeException e) {
                        // A reset that fails with a RuntimeException is reported through the
                        // result instead of being thrown.
                        ok = false;
                    }
                    break;
                case 1:
                    if (!StorageFiles.isStorageValid(context)) ok = false;
                    break;
                case 2:
                    if (!StorageFiles.clearDir(context, "thumbs")) ok = false;
                    break;
                case 3:
                    if (!StorageFiles.clearBaseDir(context)) ok = false;
                    break;
            }
        }
        return ok;
    }

    public static boolean restoreBackupSections(Context context, List<Integer> options) {
        return deleteData(context, options);
    }
}
