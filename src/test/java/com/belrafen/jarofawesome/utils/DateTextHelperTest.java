/*
 * Covers DateTextHelper's date keys and text helpers. Day keys are local-time integers yyyymmdd,
 * month keys yyyymm, year codes yyyy and date-time keys yyyymmddHHmm. The tests convert between
 * keys and epoch milliseconds with GregorianCalendar in the default time zone, so expected
 * instants are computed the same way rather than fixed. Tests that change the default Locale rely
 * on keepLocale and restoreLocale to put it back. The rest checks literal splitting,
 * accent-insensitive regex building, search highlighting, style strings and bundled fonts.
 */
package com.belrafen.jarofawesome.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.widget.TextView;

import com.belrafen.jarofawesome.media.ColorPalette;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class DateTextHelperTest {

    /**
     * Locale.setDefault affects the whole JVM; without restoring it, later tests would format in
     * the last locale set here.
     */
    private Locale savedLocale;

    @Before
    public void keepLocale() {
        savedLocale = Locale.getDefault();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(savedLocale);
    }

    /**
     * Month is zero-based as in Calendar, so callers pass Calendar constants; the result is local
     * time, not UTC.
     */
    private static long millisOf(int year, int month, int day, int hour, int minute) {
        return new GregorianCalendar(year, month, day, hour, minute).getTimeInMillis();
    }

    @Test
    public void dayKeysAreLocalYyyymmdd() {
        assertEquals(20240229, DateTextHelper.getDayKey(millisOf(2024, Calendar.FEBRUARY, 29, 23, 59)));
        assertEquals(20240301, DateTextHelper.getDayKey(millisOf(2024, Calendar.MARCH, 1, 0, 0)));
        // A time of 0 stands for now: getDayKey(0) equals today's key, not the epoch's day, unless
        // the day changes between the two calls.
        assertEquals(DateTextHelper.getDayKey(System.currentTimeMillis()), DateTextHelper.getDayKey(0L));
        // toIsoDate gives the same yyyymmdd integer as getDayKey.
        assertEquals(DateTextHelper.getDayKey(0L), DateTextHelper.toIsoDate(0L));
    }

    @Test
    public void offsetsCrossMonthAndYearBoundaries() {
        // One day after 31 January rolls into February: 20240131 becomes 20240201.
        assertEquals(20240201, DateTextHelper.addDaysAndMonths(20240131, 1, 0));
        assertEquals(20240101, DateTextHelper.addDaysAndMonths(20231231, 1, 0));
        // One day back from 1 March lands on the 29th in the leap year 2024 and on the 28th in
        // 2023.
        assertEquals(20240229, DateTextHelper.addDaysAndMonths(20240301, -1, 0));
        assertEquals(20230228, DateTextHelper.addDaysAndMonths(20230301, -1, 0));
        // a month from the 31st ends on the last day of a shorter month
        assertEquals(20240229, DateTextHelper.addDaysAndMonths(20240131, 0, 1));
        // Twelve months after 29 February 2024 clamp to 28 February 2025, since 2025 has no 29th.
        assertEquals(20250228, DateTextHelper.addDaysAndMonths(20240229, 0, 12));
        // Ten days and two months from 31 January give 10 April 2024.
        assertEquals(20240410, DateTextHelper.addDaysAndMonths(20240131, 10, 2));
        assertEquals(20231130, DateTextHelper.addToIsoDate(20231201, -1, 0));
    }

    @Test
    public void offsetsFromTodayMatchTheCalendar() {
        GregorianCalendar cal = new GregorianCalendar();
        cal.add(Calendar.DATE, -7);
        // The expected key comes from Calendar arithmetic on today, so the check holds on any day
        // the test runs.
        assertEquals(DateTextHelper.getDayKey(cal.getTimeInMillis()), DateTextHelper.getOffsetDayKey(-7, 0));
        cal = new GregorianCalendar();
        cal.add(Calendar.MONTH, -24);
        assertEquals(DateTextHelper.getDayKey(cal.getTimeInMillis()), DateTextHelper.getMonthsAgoKey(24));
        // A base key of 0 means today, so stepping a month back from it matches getOffsetDayKey
        // from today.
        assertEquals(DateTextHelper.addDaysAndMonths(0, 0, -1), DateTextHelper.getOffsetDayKey(0, -1));
    }

    @Test
    public void keysTurnIntoLocalMidnight() {
        long millis = DateTextHelper.keyToMillis(20240301);
        assertEquals(millisOf(2024, Calendar.MARCH, 1, 0, 0), millis);
        // One millisecond before the returned midnight is still 29 February, so the value is
        // exactly the start of 1 March.
        assertEquals(20240229, DateTextHelper.getDayKey(millis - 1));
        assertEquals(millis, DateTextHelper.toMillis(20240301));
        assertEquals(millis / 1000, DateTextHelper.keyToEpochSeconds(20240301));
        // Key 0 again stands for today.
        assertEquals(DateTextHelper.startOfDay(System.currentTimeMillis()), DateTextHelper.keyToMillis(0));
    }

    @Test
    public void aDayRunsFromItsStartToItsLastMillisecond() {
        long noon = millisOf(2024, Calendar.MARCH, 1, 12, 30);
        long start = DateTextHelper.startOfDay(noon);
        // truncateToDay returns the last millisecond of the day: one millisecond later is the next
        // day's midnight, as the asserts below show.
        long end = DateTextHelper.truncateToDay(noon);
        assertEquals(millisOf(2024, Calendar.MARCH, 1, 0, 0), start);
        assertEquals(20240301, DateTextHelper.getDayKey(end));
        assertEquals(20240302, DateTextHelper.getDayKey(end + 1));
        assertEquals(DateTextHelper.startOfDay(end + 1), end + 1);
        assertEquals(20240302, DateTextHelper.getDayKey(DateTextHelper.addDaysToMillis(noon, 1)));
        assertEquals(20240229, DateTextHelper.getDayKey(DateTextHelper.addDaysToMillis(noon, -1)));
    }

    @Test
    public void dateTimeKeysKeepTheMinute() {
        // The extra 42,123 ms put the time 42.123 seconds past 23:58; both the key and
        // truncateToMinute drop them.
        long millis = millisOf(2023, Calendar.DECEMBER, 31, 23, 58) + 42_123;
        // With minutes, 31 December 2023 at 23:58 becomes 202312312358; without them, 20231231.
        assertEquals(202312312358L, DateTextHelper.getDateKey(millis, true));
        assertEquals(20231231L, DateTextHelper.getDateKey(millis, false));
        assertEquals(DateTextHelper.truncateToMinute(millis), DateTextHelper.parseDateTimeKey(202312312358L));
        assertEquals(millisOf(2023, Calendar.DECEMBER, 31, 23, 58), DateTextHelper.truncateToMinute(millis));
    }

    @Test
    public void monthGridStartsOnTheLocaleFirstWeekday() {
        // 1 February 2024 was a Thursday
        Locale.setDefault(Locale.US);
        int[] sundayFirst = DateTextHelper.getCalendarGridKeys(202402);
        // The grid always has 42 cells, six weeks of seven days, whatever the month.
        assertEquals(42, sundayFirst.length);
        // In the US locale weeks start on Sunday, so Thursday the 1st sits in cell 4, cells 0 to 3
        // hold 0 for days outside the month, and the 29 days fill cells 4 to 32.
        assertEquals(0, sundayFirst[3]);
        assertEquals(20240201, sundayFirst[4]);
        assertEquals(20240229, sundayFirst[32]);
        assertEquals(0, sundayFirst[33]);

        Locale.setDefault(Locale.GERMANY);
        int[] mondayFirst = DateTextHelper.getCalendarGridKeys(202402);
        // With Monday first, Thursday is cell 3, so the 29th is cell 31 and later cells are 0.
        assertEquals(20240201, mondayFirst[3]);
        assertEquals(20240229, mondayFirst[31]);
        assertEquals(0, mondayFirst[35]);
    }

    @Test
    public void yearCodesListTheMonthsAndYears() {
        // For a year, getDayCodes lists its twelve month keys, January to December.
        List<Integer> months = DateTextHelper.getDayCodes(2023);
        assertEquals(12, months.size());
        assertEquals(Integer.valueOf(202301), months.get(0));
        assertEquals(Integer.valueOf(202312), months.get(11));

        int year = new GregorianCalendar().get(Calendar.YEAR);
        assertEquals(year, DateTextHelper.getCurrentYearCode());
        // Years run from the current year down to the year of the given day key, newest first;
        // (year - 2) * 10000 + 101 is 1 January two years ago.
        assertEquals(Arrays.asList(year, year - 1, year - 2), DateTextHelper.getYearsSince((year - 2) * 10000 + 101));
        // A start key in the future gives an empty list.
        assertTrue(DateTextHelper.getYearsSince(99991231).isEmpty());
    }

    @Test
    public void monthNamesFollowTheLocale() {
        Locale.setDefault(Locale.US);
        DateTextHelper.initDayAndMonthNames(true);
        DateTextHelper.initFormats();
        assertEquals("March", DateTextHelper.getDayLabel(202403));
        // weekdayNames is indexed by the Calendar day constant minus one, so Sunday is at 0.
        assertEquals("Sun", DateTextHelper.weekdayNames[Calendar.SUNDAY - 1]);
        assertEquals("Sat", DateTextHelper.weekdayNames[Calendar.SATURDAY - 1]);
        assertEquals("March 2024", DateTextHelper.formatMonthYear(202403));

        Locale.setDefault(new Locale("es", "ES"));
        DateTextHelper.initDayAndMonthNames(false);
        // Compared in lower case, so the check does not depend on how the locale capitalises month
        // names.
        assertEquals("marzo", DateTextHelper.getDayLabel(202403).toLowerCase(Locale.ROOT));
    }

    @Test
    public void splitKeepsEveryPieceAroundALiteralDelimiter() {
        // The delimiter is matched literally and empty pieces are kept, including leading and
        // trailing ones; "|" inside a piece is ordinary text.
        assertEquals(Arrays.asList("", "a|b", "", "c", ""), DateTextHelper.splitByDelimiter("\u21a9a|b\u21a9\u21a9c\u21a9", "\u21a9"));
        // "." is not treated as a regex wildcard.
        assertEquals(Arrays.asList("a", "b", "c"), DateTextHelper.splitByDelimiter("a.b.c", "."));
        // An empty input gives one empty piece, not an empty list.
        assertEquals(Arrays.asList(""), DateTextHelper.splitByDelimiter("", "\u21a9"));
    }

    @Test
    public void accentInsensitivePatternMatchesEveryAccentedForm() {
        // Each vowel, c and n becomes a class of its plain, accented and upper-case accented
        // forms; other characters such as "f" stay as they are.
        String pattern = DateTextHelper.toAccentInsensitiveRegex("Café");
        assertEquals("[cçÇ][aáàâäãåÁÀÂÄÃÅ]f[eéèêëÉÈÊË]", pattern);
        Pattern compiled = Pattern.compile(pattern);
        assertTrue(compiled.matcher("cafe").matches());
        assertTrue(compiled.matcher("cafè").matches());
        assertTrue(compiled.matcher("çafÉ").matches());
        assertFalse(compiled.matcher("cafi").matches());
        assertEquals("[nñÑ][iíìîïÍÌÎÏ][nñÑ][oóòôöõÓÒÔÖÕ] 2", DateTextHelper.toAccentInsensitiveRegex("niño 2"));
    }

    /**
     * Lists the text under each BackgroundColorSpan in getSpans order, which is not guaranteed to
     * be text order, so callers compare sets or counts.
     */
    private static List<String> highlighted(SpannableString text) {
        List<String> parts = new ArrayList<>();
        for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class)) {
            parts.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        return parts;
    }

    @Test
    public void highlightsMarkEveryMatchOfTheSearch() {
        Context context = RuntimeEnvironment.getApplication();
        SpannableString text = DateTextHelper.applyMarkup("Un café au lait, CAFE! Cafes.");
        assertEquals("Un café au lait, CAFE! Cafes.", text.toString());
        // "CAFE" is expected to be highlighted although the classes hold no plain upper-case
        // letters, so highlightMatches must match without regard to case.
        DateTextHelper.highlightMatches(context, text, DateTextHelper.toAccentInsensitiveRegex("cafe"));
        List<String> parts = highlighted(text);
        assertEquals(3, parts.size());
        // From "Cafes" only the matched "Cafe" is marked.
        assertTrue(parts.containsAll(Arrays.asList("café", "CAFE", "Cafe")));

        // a plain search is matched literally, as the notes query's GLOB does
        SpannableString code = DateTextHelper.applyMarkup("c++ and c+ (x)");
        // The search text is taken literally, so "+" is not a regex quantifier and "c+" is not
        // marked.
        DateTextHelper.highlightMatches(context, code, "c++");
        assertEquals(Arrays.asList("c++"), highlighted(code));
        // "(x" would be an invalid regex; taken literally it matches, and the earlier "c++" span
        // stays, giving two spans.
        DateTextHelper.highlightMatches(context, code, "(x");
        assertEquals(2, highlighted(code).size());
    }

    @Test
    public void styleStringsSetSizeColourAlignmentAndFlags() {
        Context context = RuntimeEnvironment.getApplication();
        // ColorPalette.customColors is static, and the style string picks its colour from this
        // list; index 4 is red and index 3 white here.
        ColorPalette.customColors = new ArrayList<>(Arrays.asList("#000000", "#5a5a5a", "#000000", "#FFFFFF", "#FF0000"));
        AppSettings.textSp1Size = 2f;
        TextView view = new TextView(context);

        // Fields are split on "|"; the asserts expect this string, with textSp1Size at 2, to give
        // 40 px text in the index-4 colour, bold and underlined.
        DateTextHelper.applyTextStyle(context, "0|3|4|4|1|0|1", view);
        assertEquals(40f, view.getTextSize(), 0.01f);
        assertEquals(Color.RED, view.getCurrentTextColor());
        assertEquals(Typeface.BOLD, view.getTypeface().getStyle() & Typeface.BOLD);
        assertTrue((view.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);

        // The extra factor changes the size, giving 64 px here; the underline set by the previous
        // call is cleared, so flags are reset rather than only added.
        DateTextHelper.applyTextStyle(context, "0|-1|3|5|0|0|0", view, 2f);
        assertEquals(64f, view.getTextSize(), 0.01f);
        assertEquals(Color.WHITE, view.getCurrentTextColor());
        assertEquals(0, view.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG);

        // an empty style leaves the view alone
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11f);
        // An empty style string leaves the size set just before unchanged.
        DateTextHelper.applyTextStyle(context, "", view);
        assertEquals(11f, view.getTextSize(), 0.01f);
    }

    @Test
    public void bundledFontsLoadAndUnknownNamesFallBackToTheDefaultTypeface() {
        Context context = RuntimeEnvironment.getApplication();
        Typeface defaultTypeface = DateTextHelper.getTypeface2(context, "0");
        // "0" gives Typeface.DEFAULT itself, and an unknown name falls back to that same instance.
        assertSame(Typeface.DEFAULT, defaultTypeface);
        assertSame(defaultTypeface, DateTextHelper.getTypeface2(context, "no_such_font"));
        Typeface bundled = DateTextHelper.getTypeface2(context, "lobster");
        assertFalse(bundled.equals(defaultTypeface));
        // Loading the same font name again gives the same instance, so a font is not built twice.
        assertSame(bundled, DateTextHelper.getTypeface2(context, "lobster"));
    }
}
