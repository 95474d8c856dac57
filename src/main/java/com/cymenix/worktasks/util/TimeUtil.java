/*
 * Formats timestamps and durations in Arabic or English, chosen on each call from the language
 * stored in Prefs. Month and weekday names come from fixed arrays indexed by Calendar fields. The
 * labels for today, tomorrow and yesterday come from string resources. Numbers are formatted with
 * Locale.US. All calendar math uses the device's default time zone through Calendar.getInstance.
 */
package com.cymenix.worktasks.util;

import android.content.Context;

import com.cymenix.worktasks.R;

import java.util.Calendar;
import java.util.Locale;

public class TimeUtil {
    /** Screen language = app language; English mode never shows Arabic text. */
    private static final String[] AR_MONTHS = {"يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
            "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};
    private static final String[] EN_MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    private static final String[] AR_DAYS = {"الأحد", "الاثنين", "الثلاثاء", "الأربعاء",
            "الخميس", "الجمعة", "السبت"};
    private static final String[] EN_DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday",
            "Thursday", "Friday", "Saturday"};

    /**
     * Only "en" selects English; the default "ar" and any other value give Arabic.
     */
    public static boolean arabic(Context c) { return !"en".equals(Prefs.language(c)); }

    /** e.g. "3:30 م" / "3:30 PM". */
    public static String time(long ts, Context c) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ts);
        int h24 = cal.get(Calendar.HOUR_OF_DAY);
        int m = cal.get(Calendar.MINUTE);
        // Hour 0 and hour 12 both map to 12, and 13 maps to 1; both the Arabic and the English
        // marks switch at hour 12.
        int h12 = h24 % 12;
        if (h12 == 0) h12 = 12;
        String mark = arabic(c) ? (h24 < 12 ? "ص" : "م") : (h24 < 12 ? "AM" : "PM");
        // Locale.US keeps the digits ASCII whatever the device locale.
        return String.format(Locale.US, "%d:%02d %s", h12, m, mark);
    }

    /** Today / tomorrow / yesterday, otherwise e.g. "الثلاثاء 14 مايو". */
    public static String dayLabel(long ts, Context c) {
        Calendar today = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(ts);
        long diff = dayDiff(today, day);
        if (diff == 0) return c.getString(R.string.today);
        if (diff == 1) return c.getString(R.string.tomorrow);
        if (diff == -1) return c.getString(R.string.yesterday);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the minus one, while MONTH is already
        // zero-based.
        String wd = arabic(c) ? AR_DAYS[day.get(Calendar.DAY_OF_WEEK) - 1] : EN_DAYS[day.get(Calendar.DAY_OF_WEEK) - 1];
        String mon = arabic(c) ? AR_MONTHS[day.get(Calendar.MONTH)] : EN_MONTHS[day.get(Calendar.MONTH)];
        return String.format(Locale.US, "%s %d %s", wd, day.get(Calendar.DAY_OF_MONTH), mon);
    }

    /** e.g. "14 مايو 2026". */
    public static String dateOnly(long ts, Context c) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(ts);
        String mon = arabic(c) ? AR_MONTHS[day.get(Calendar.MONTH)] : EN_MONTHS[day.get(Calendar.MONTH)];
        return String.format(Locale.US, "%d %s %d", day.get(Calendar.DAY_OF_MONTH), mon, day.get(Calendar.YEAR));
    }

    /** e.g. "الثلاثاء 14 مايو · 9:00 ص". */
    public static String deadlineLabel(long ts, Context c) {
        return dayLabel(ts, c) + " · " + time(ts, c);
    }

    /**
     * Both copies are cut to midnight so only calendar days count, and the callers' Calendars stay
     * unchanged. Rounding absorbs daylight-saving days: e.g. a 23-hour day gives 0.958, which
     * rounds to 1.
     */
    private static long dayDiff(Calendar a, Calendar b) {
        Calendar x = (Calendar) a.clone();
        Calendar y = (Calendar) b.clone();
        x.set(Calendar.HOUR_OF_DAY, 0); x.set(Calendar.MINUTE, 0); x.set(Calendar.SECOND, 0); x.set(Calendar.MILLISECOND, 0);
        y.set(Calendar.HOUR_OF_DAY, 0); y.set(Calendar.MINUTE, 0); y.set(Calendar.SECOND, 0); y.set(Calendar.MILLISECOND, 0);
        return Math.round((y.getTimeInMillis() - x.getTimeInMillis()) / 86_400_000.0);
    }

    /** Compact duration, e.g. "1 س 30 د" / "2 يوم" (min 1 minute). */
    public static String duration(long ms, Context c) {
        // Under 30 seconds, including negative input, rounds to 0 and is raised to 1. E.g. 90
        // minutes gives 1 hour 30 minutes, while 1500 minutes is 25 hours and prints as 1 day,
        // with the extra hour dropped.
        long min = Math.max(1, Math.round(ms / 60000.0));
        if (min < 60) return arabic(c) ? (min + " د") : (min + " min");
        long h = min / 60;
        if (h < 24) {
            long rm = min % 60;
            return rm == 0 ? (arabic(c) ? (h + " س") : (h + " h"))
                           : (arabic(c) ? (h + " س " + rm + " د") : (h + "h " + rm + "m"));
        }
        long d = h / 24;
        return arabic(c) ? (d + " يوم") : (d + " d");
    }

    /** e.g. "الأربعاء 14 مايو". */
    public static String fullDate(Context c) {
        Calendar now = Calendar.getInstance();
        String wd = arabic(c) ? AR_DAYS[now.get(Calendar.DAY_OF_WEEK) - 1] : EN_DAYS[now.get(Calendar.DAY_OF_WEEK) - 1];
        String mon = arabic(c) ? AR_MONTHS[now.get(Calendar.MONTH)] : EN_MONTHS[now.get(Calendar.MONTH)];
        return String.format(Locale.US, "%s %d %s", wd, now.get(Calendar.DAY_OF_MONTH), mon);
    }

    /**
     * Compared in the default time zone by year and day of year, so two times on either side of
     * midnight differ even when only minutes apart.
     */
    public static boolean sameDay(long a, long b) {
        Calendar x = Calendar.getInstance(); x.setTimeInMillis(a);
        Calendar y = Calendar.getInstance(); y.setTimeInMillis(b);
        return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR);
    }
}
