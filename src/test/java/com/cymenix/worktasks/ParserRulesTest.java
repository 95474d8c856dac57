/*
 * Plain JUnit tests of the parsing rules with no Android runtime: TaskParser's reading of dates,
 * times, day parts, priority, title and notes from an Arabic sentence, and Hours.parseMinutes for
 * the custom snooze. Dates are checked against the current day, so the tests hold whenever they
 * run.
 */
package com.cymenix.worktasks;

import com.cymenix.worktasks.util.Hours;
import com.cymenix.worktasks.voice.TaskParser;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.*;

/** The rules under voice entry (TaskParser) and the custom snooze (Hours). */
public class ParserRulesTest {

    /**
     * Today plus the given days, at the current time of day.
     */
    private static Calendar daysAhead(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        return c;
    }

    /**
     * Only the year and day of the year are compared, so the parser's time of day does not matter.
     */
    private static void assertDay(Calendar expected, long actual) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(actual);
        assertEquals(expected.get(Calendar.YEAR), c.get(Calendar.YEAR));
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), c.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void fullSentenceFillsEveryField() {
        // Tomorrow, 5 with the evening word as 17, important priority 1, and the text after the
        // note word as notes; all fields are found, so the result is confident.
        TaskParser.Result r = TaskParser.parse("فكرني بكرة الساعة 5 المغرب اجتماع مهم ملاحظة هات الملف");
        assertEquals("اجتماع", r.title);
        assertEquals("هات الملف", r.notes);
        assertEquals(1, r.priority);
        assertEquals(17, r.hour);
        assertDay(daysAhead(1), r.dayStart);
        assertTrue(r.confident());
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(r.deadline);
        assertEquals(17, due.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void afterTomorrowMinutesAndUrgency() {
        // Arabic-Indic digits give 9:30, the morning word keeps it before noon, after-tomorrow is
        // two days ahead, and the urgent word gives priority 2 and is dropped from the title.
        TaskParser.Result r = TaskParser.parse("بعد بكرة ٩:٣٠ الصبح تسليم التقرير عاجل");
        assertDay(daysAhead(2), r.dayStart);
        assertEquals(9, r.hour);
        assertEquals(30, r.minute);
        assertEquals(2, r.priority);
        assertEquals("تسليم التقرير", r.title);
    }

    @Test
    public void dayPartsShiftTheHour() {
        // Afternoon 3 becomes 15; 12 at night and 12:30 am become 0; 12 with the midday word or pm
        // stays 12; 25:00 is not read as a time at all.
        assertEquals(15, TaskParser.parse("اجتماع الساعة 3 العصر").hour);
        assertEquals(0, TaskParser.parse("النهارده 12 بالليل سفر").hour);
        assertEquals(12, TaskParser.parse("النهارده الساعة 12 غدا").hour);
        assertEquals(12, TaskParser.parse("غداء الساعة 12 pm").hour);
        assertEquals(0, TaskParser.parse("سفر 12:30 am").hour);
        assertFalse(TaskParser.parse("اجتماع 25:00").hasTime);
    }

    @Test
    public void explicitDatesAndWeekdays() {
        // Day, then month, then year: 3/8/2027 is 3 August 2027.
        TaskParser.Result r = TaskParser.parse("دفع الإيجار 3/8/2027 الساعة 10");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(r.dayStart);
        assertEquals(2027, c.get(Calendar.YEAR));
        assertEquals(Calendar.AUGUST, c.get(Calendar.MONTH));
        assertEquals(3, c.get(Calendar.DAY_OF_MONTH));

        // A day past the month's end is clamped: 31 April becomes 30 April.
        c.setTimeInMillis(TaskParser.parse("31 ابريل").dayStart);
        assertEquals(30, c.get(Calendar.DAY_OF_MONTH));

        c.setTimeInMillis(TaskParser.parse("زيارة يوم الجمعة").dayStart);
        assertEquals(Calendar.FRIDAY, c.get(Calendar.DAY_OF_WEEK));
        // Division truncates toward zero, so a weekday that falls today, at a midnight already
        // passed, still gives 0 days.
        long days = (c.getTimeInMillis() - System.currentTimeMillis()) / 86_400_000L;
        assertTrue(days >= 0 && days < 7);
    }

    @Test
    public void sentenceWithoutDateOrTimeNamesBoth() {
        // With no date or time the title is the whole sentence, both fields are listed as unread,
        // date before time, and the deadline stays 0.
        TaskParser.Result r = TaskParser.parse("اتصل بأحمد");
        assertEquals("اتصل بأحمد", r.title);
        assertEquals(Arrays.asList(TaskParser.FIELD_DATE, TaskParser.FIELD_TIME), r.unread);
        assertFalse(r.confident());
        assertEquals(0, r.deadline);
        // The leading add-task words are dropped from the title; without a priority word the
        // priority is 0.
        TaskParser.Result added = TaskParser.parse("ضيف مهمة اتصل بأحمد");
        assertEquals("اتصل بأحمد", added.title);
        assertEquals(0, added.priority);
    }

    @Test
    public void hoursAcceptsArabicDigitsAndSeparators() {
        // Hours to minutes: 1.5 gives 90 with a point, a comma or the Arabic decimal separator;
        // the Persian digit 2 gives 120; a bare leading or trailing separator is accepted; 720
        // hours is the largest value and equals MAX_MINUTES.
        assertEquals(90, Hours.parseMinutes("1.5"));
        assertEquals(90, Hours.parseMinutes(" 1,5 "));
        assertEquals(90, Hours.parseMinutes("١٫٥"));
        assertEquals(120, Hours.parseMinutes("۲"));
        assertEquals(30, Hours.parseMinutes(".5"));
        assertEquals(120, Hours.parseMinutes("2."));
        assertEquals(Hours.MAX_MINUTES, Hours.parseMinutes("720"));
    }

    @Test
    public void hoursRejectsWhatIsNoPositiveNumber() {
        // -1 for null, empty, zero, negative, two separators, words, more than 720, amounts under
        // one minute (0.005 h is 0.3 min) and exponent notation.
        for (String bad : new String[]{null, "", "0", "-1", "1.2.3", "ساعة", "721", "0.005", "1e2"}) {
            assertEquals(bad, -1, Hours.parseMinutes(bad));
        }
    }
}
