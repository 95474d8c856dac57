package com.cymenix.worktasks.voice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * محلل نص الإملاء العربي إلى حقول مهمة.
 *
 * يطبّق مراحل تحليل متسلسلة على نص عربي عامي:
 *  1) تطبيع: أرقام عربية وفارسية→لاتينية، حذف التشكيل والتطويل، توحيد مسافات.
 *  2) ملاحظات: (ملاحظات|ملاحظة|ملحوظة|notes) وما بعدها حتى نهاية النص،
 *     ثم تُقص من النص قبل باقي المراحل.
 *  3) أولوية: «عاجل|عاجلة|طارئ» → 2؛ «مهم جدا|مهمة جدا|مهم|مهمة» → 1؛ الباقي 0
 *     («مهمة» في أول الكلام اسمٌ وليست أولوية).
 *  4) تاريخ: بعد بكرة→يوم+2؛ بكرة/غدا→يوم+1؛ النهارده/اليوم→اليوم؛
 *     «29 مايو» أو «29/7»؛ يوم الأسبوع (السبت/الأحد/.../الجمعة) → موعده القادم.
 *  5) وقت: 5:30/5.30؛ «الساعة 5»؛ «5 المغرب»، مع إضافة 12 عند وجود
 *     كلمات المساء أو الظهر/العصر.
 *  6) العنوان: ما يتبقى بعد حذف ما سبق وكلمات الحشو في البداية.
 */
public class TaskParser {

    public static final String FIELD_DATE = "date";
    public static final String FIELD_TIME = "time";

    public static class Result {
        /** العنوان النهائي بعد حذف الأنماط المُستخرجة. */
        public String title = "";
        /** الأولوية: 2 عاجل، 1 مهم، 0 عادي. */
        public int priority = 0;
        /** يوم المرجع (منتصف الليل). */
        public long dayStart;
        /** ساعة 0..23 ، دقيقة 0..59. */
        public int hour = -1, minute = 0;
        public long deadline;       // dayStart + hh:mm إن وُجد الاثنان
        public String notes = "";
        /** النص بعد التطبيع. */
        public String cleaned = "";
        public boolean hasDate, hasTime, hasPriority, hasNotes, hasTitle;
        /** الحقول التي لم تُستخرج من النص */
        public final List<String> unread = new ArrayList<>();

        /**
         * Only FIELD_DATE and FIELD_TIME are ever added to unread.
         */
        public boolean missing(String f) {
            return unread.contains(f);
        }

        /**
         * Priority and notes do not affect confidence.
         */
        public boolean confident() {
            return hasTitle && hasDate && hasTime;
        }
    }

    /*──────────────── جداول داخلية ────────────────*/

    // أشهر ميلادي عربي: pattern → 1..12
    private static final String[][] MONTHS = {
            {"يناير", "1"}, {"فبراير", "2"}, {"مارس", "3"}, {"ابريل", "4"}, {"أبريل", "4"},
            {"مايو", "5"}, {"يونيو", "6"}, {"يوليو", "7"},
            {"اغسطس", "8"}, {"أغسطس", "8"},
            {"سبتمبر", "9"}, {"اكتوبر", "10"}, {"أكتوبر", "10"},
            {"نوفمبر", "11"}, {"ديسمبر", "12"}};

    // يوم الأسبوع: pattern → كود يساوي Calendar.DAY_OF_WEEK - 1 (0=الأحد..6=السبت)
    private static final String[][] WEEKDAYS = {
            {"السبت", "6"}, {"الاحد", "0"}, {"الأحد", "0"}, {"الاثنين", "1"},
            {"الاتنين", "1"}, {"الثلاثاء", "2"}, {"التلات", "2"}, {"الاربع", "3"},
            {"الأربعاء", "3"}, {"الخميس", "4"}, {"الجمعة", "5"}};

    // كلمة مفتاحية لوقت صريح: «الساعة N» أو «at N» مع دقائق اختيارية
    private static final Pattern P_KEYWORD = Pattern.compile(
            "(?:الساعة|الساعه|at)\\s*(\\d{1,2})(?:\\s*[:.]\\s*(\\d{2}))?(?![\\d])");

    // وقت بصيغة HH:MM أو HH.MM
    private static final Pattern P_HHMM = Pattern.compile(
            "(\\d{1,2})\\s*[:.]\\s*(\\d{2})(?![\\d])");
    private static final Pattern P_TWELVE_EN = Pattern.compile(
            "12(?:\\s*[:.]\\s*\\d{2})?\\s*([ap])\\.?m(?![a-z])");
    private static final Pattern P_NOTES = Pattern.compile(
            "(?:ملاحظات|ملاحظة|ملحوظة|notes?)\\s*[:：]?\\s*(.+)$");

    private static final String[] NIGHT = {"بالليل", "مساء", "مساءً", "المغرب", "بالعشية", "بالعشيه", "pm", "p.m"};
    private static final String[] NOON = {"الضهر", "الظهر", "العصر"};
    private static final String[] MORNING = {"الصبح", "الصباح", "صباحا", "صباحًا", "am", "a.m"};

    /*──────────────── المحلل ────────────────*/

    public static Result parse(String input) {
        Result r = new Result();
        // Null or blank input returns the defaults: hour -1, every flag false and an empty unread
        // list. missing() is therefore false for every field.
        if (input == null) return r;
        // تطبيع الأرقام والتشكيل والمسافات
        String raw = normalize(input);
        r.cleaned = raw;
        if (raw.isEmpty()) return r;

        List<int[]> spans = new ArrayList<>(); // [start,end) للأنماط المُستخرجة

        // 1) ملاحظات (قبل أي عملية أخرى)
        Matcher mn = P_NOTES.matcher(raw);
        if (mn.find()) {
            String n = mn.group(1).trim();
            if (!n.isEmpty()) {
                r.notes = n;
                r.hasNotes = true;
            }
            spans.add(new int[]{mn.start(), mn.end()});
            // Only the text before the notes keyword is kept, so every later stage works on the
            // truncated string. The notes span now ends past this shorter string, and strip()
            // skips it.
            raw = raw.substring(0, mn.start()) + " ";
        }

        // 2) أولوية
        if (!mark(r, raw, spans,
                new String[]{"عاجل", "عاجلة", "طارئ", "urgent", "asap"},
                2)) {
            // The level-1 words are checked only when no level-2 word matched. "مهم جدا" is listed
            // before "مهم" so the whole phrase is removed from the title.
            mark(r, raw, spans,
                    new String[]{"مهم جدا", "مهمة جدا", "مهم", "مهمة", "important"},
                    1);
        }
        // لو لم يلتقط أي أولوية نُمسك القيمة الافتراضية 0
        if (!r.hasPriority) r.priority = 0;

        // 3) التاريخ: يُفحص «بعد بكرة» قبل «بكرة» حتى لا تُلتقط «بكرة» وحدها
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        boolean dateHit = false;

        // Each list is checked only when no earlier list matched, so "بعد بكرة" is never also read
        // as "بكرة".
        String[] afterTomorrow = {"بعد بكرة", "بعد بكره", "بعد غد"};
        for (String p : afterTomorrow) {
            int i = raw.indexOf(p);
            if (i < 0) continue;
            cal.add(Calendar.DAY_OF_YEAR, 2);
            spans.add(new int[]{i, i + p.length()});
            dateHit = true;
            break;
        }
        if (!dateHit) {
            String[] tomorrow = {"بكرة", "بكره", "غدا", "غدًا", "غداً", "tomorrow"};
            for (String p : tomorrow) {
                int i = raw.indexOf(p);
                if (i < 0) continue;
                cal.add(Calendar.DAY_OF_YEAR, 1);
                spans.add(new int[]{i, i + p.length()});
                dateHit = true;
                break;
            }
        }
        if (!dateHit) {
            // A match here leaves cal on the current day. It only records the span and sets the
            // flag.
            String[] today = {"النهاردة", "النهارده", "اليوم", "دلوقتي", "today"};
            for (String p : today) {
                int i = raw.indexOf(p);
                if (i < 0) continue;
                spans.add(new int[]{i, i + p.length()});
                dateHit = true;
                break;
            }
        }
        // تاريخ برقم يليه اسم الشهر: «29 مايو|29مايو»
        if (!dateHit) {
            for (String[] m : MONTHS) {
                // The first month in table order that has a number before it is used. A day
                // outside 1..31 moves on to the next month.
                Matcher mm = Pattern.compile("(\\d{1,2})\\s*" + Pattern.quote(m[0])).matcher(raw);
                if (mm.find()) {
                    int day = Integer.parseInt(mm.group(1));
                    if (day < 1 || day > 31) continue;
                    // The day is set to 1 before the month changes, so the current day (for
                    // example 31) cannot roll the date into the following month.
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    cal.set(Calendar.MONTH, Integer.parseInt(m[1]) - 1);
                    int max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    // The day is clamped to the month's length, so "31/4" becomes April 30.
                    cal.set(Calendar.DAY_OF_MONTH, Math.min(day, max));
                    // لو وقع التاريخ في الماضي بأكثر من يوم، يُنقل للسنة القادمة
                    if (cal.getTimeInMillis() < System.currentTimeMillis() - 24L * 3600_000) {
                        cal.add(Calendar.YEAR, 1);
                    }
                    spans.add(new int[]{mm.start(), mm.end()});
                    dateHit = true;
                    break;
                }
            }
        }
        if (!dateHit) {
            Matcher md = Pattern.compile("(\\d{1,2})[/-](\\d{1,2})(?:[/-](\\d{2,4}))?").matcher(raw);
            if (md.find()) {
                int day = Integer.parseInt(md.group(1));
                int month = Integer.parseInt(md.group(2));
                if (day >= 1 && day <= 31 && month >= 1 && month <= 12) {
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    cal.set(Calendar.MONTH, month - 1);
                    int max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    cal.set(Calendar.DAY_OF_MONTH, Math.min(day, max));
                    if (md.group(3) != null) {
                        int y = Integer.parseInt(md.group(3));
                        // A year below 100 has 2000 added.
                        cal.set(Calendar.YEAR, y < 100 ? 2000 + y : y);
                    }
                    spans.add(new int[]{md.start(), md.end()});
                    dateHit = true;
                }
            }
        }
        // يوم الأسبوع: أول اسم من الجدول يوجد في النص → موعده القادم
        if (!dateHit) {
            // The first name in table order wins, not the first name in the text.
            for (String[] wd : WEEKDAYS) {
                int idx = raw.indexOf(wd[0]);
                if (idx < 0) continue;
                // The table codes are DAY_OF_WEEK minus one, so adding 1 gives the Calendar value.
                // For example, on Tuesday (3), Friday (code 5) becomes 6, so diff = (6 - 3 + 7) %
                // 7 = 3 days ahead.
                int target = Integer.parseInt(wd[1]) + 1;
                int cur = cal.get(Calendar.DAY_OF_WEEK);
                int diff = (target - cur + 7) % 7;
                if (diff == 0) diff = 7;           // نفس اليوم → الأسبوع القادم
                cal.add(Calendar.DAY_OF_YEAR, diff);
                spans.add(new int[]{idx, idx + wd[0].length()});
                dateHit = true;
                break;
            }
        }
        r.hasDate = dateHit;
        if (dateHit) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            r.dayStart = cal.getTimeInMillis();
        }

        // 4) الوقت: HH:MM > «الساعة N» > «N الظهر/المغرب/صبح…»
        Matcher mc1 = P_HHMM.matcher(raw);
        Matcher mc2 = P_KEYWORD.matcher(raw);
        Matcher mc3 = P_DAYPART_AFTER.matcher(raw);
        int hh = -1, mm = 0, tStart = -1, tEnd = -1;
        // Only the first pattern that matches is used, in this order: HH:MM, then the keyword
        // form, then a number followed by a day-part word.
        if (mc1.find()) {
            hh = Integer.parseInt(mc1.group(1));
            mm = Integer.parseInt(mc1.group(2));
            tStart = mc1.start();
            tEnd = mc1.end();
        } else if (mc2.find()) {
            hh = Integer.parseInt(mc2.group(1));
            mm = mc2.group(2) != null ? Integer.parseInt(mc2.group(2)) : 0;
            tStart = mc2.start();
            tEnd = mc2.end();
        } else if (mc3.find()) {
            hh = Integer.parseInt(mc3.group(1));
            mm = 0;
            tStart = mc3.start();
            tEnd = mc3.end();
        }
        // An hour above 24 or minutes above 59 discard the time completely. The lower-priority
        // patterns are not tried.
        if (hh >= 0 && hh <= 24 && mm >= 0 && mm <= 59) {
            // تحويل إلى نظام 24 ساعة حسب كلمات فترة اليوم
            boolean pm = containsAny(raw, NIGHT);
            boolean noon = containsAny(raw, NOON);
            boolean am = containsAny(raw, MORNING);
            if (hh == 12) {
                // An English "am"/"pm" right after the 12 decides alone: 12 am is midnight (0) and
                // 12 pm noon. Otherwise 12 with a night word means midnight and without one noon.
                Matcher en = P_TWELVE_EN.matcher(raw);
                hh = en.find(tStart) && en.start() < tEnd ? (en.group(1).equals("a") ? 0 : 12) : pm ? 0 : 12;
            } else if (hh < 12) {
                if (pm || noon) hh += 12;    // «5 مساء/العصر» → 17
            } else if (hh == 24) hh = 0;
            r.hour = hh > 23 ? hh - 24 : hh;
            r.minute = mm;
            r.hasTime = true;
            spans.add(new int[]{tStart, tEnd});

            // كلمات فترة اليوم و«الساعة» تُحذف من العنوان أيضًا
            String[] pd = {"بالليل", "مساءً", "مساء", "العصر", "المغرب",
                    "بالعشية", "بالعشيه", "الصبح", "الصباح", "صباحًا", "صباحا",
                    "الضهر", "الظهر", "الساعة", "الساعه"};
            // Only the first occurrence of each word is removed from the title.
            for (String p : pd) {
                int i = raw.indexOf(p);
                if (i >= 0) spans.add(new int[]{i, i + p.length()});
            }
        }

        // deadline stays 0 unless both the date and the time were found.
        if (r.hasDate && r.hasTime) {
            Calendar fin = Calendar.getInstance();
            fin.setTimeInMillis(r.dayStart);
            fin.set(Calendar.HOUR_OF_DAY, r.hour);
            fin.set(Calendar.MINUTE, r.minute);
            fin.set(Calendar.SECOND, 0);
            fin.set(Calendar.MILLISECOND, 0);
            r.deadline = fin.getTimeInMillis();
        }

        // 5) ما لم يُستخرج
        if (!r.hasDate) r.unread.add(FIELD_DATE);
        if (!r.hasTime) r.unread.add(FIELD_TIME);

        // 6) العنوان: نحذف المقاطع المقروءة
        r.title = strip(raw, spans);
        r.hasTitle = !r.title.isEmpty();
        if (!r.hasTitle) {    // لا يتبقى شيء: نُعيد السلسلة الأصلية المنزوعة المسافات
            // This fallback uses the input before normalization, including any notes and
            // diacritics.
            r.title = input.trim();
            r.hasTitle = !r.title.isEmpty();
        }
        return r;
    }

    /*──────────────── أدوات مساعدة ────────────── */

    // رقم يليه اسم فترة اليوم: «5 المغرب»، «9 الصبح»
    private static final Pattern P_DAYPART_AFTER = Pattern.compile(
            "(\\d{1,2})\\s*(?:الضهر|الظهر|العصر|المغرب|بالليل|بالعشية|بالعشيه|الصبح|الصباح|صباحا|صباحًا|مساء|مساءً|بالنهار|pm|am)(?![\\u0621-\\u064A])");

    private static boolean mark(Result r, String raw, List<int[]> spans, String[] pats, int prio) {
        for (String p : pats) {
            int i = raw.indexOf(p);
            if (i < 0) continue;
            // «مهم» لا تُحسب إذا كانت جزءًا من «مهمة»
            if (p.equals("مهم") && i + p.length() < raw.length()
                    && raw.charAt(i + p.length()) == 'ة') continue;
            // «مهمة» أول الكلام (بعد كلمات الحشو فقط، مثل «ضيف مهمة ...») اسمٌ بمعنى المهمة لا أولوية
            if (p.equals("مهمة") && strip(raw.substring(0, i + p.length()), new ArrayList<>()).equals(p)) continue;
            r.priority = prio;
            r.hasPriority = true;
            spans.add(new int[]{i, i + p.length()});
            return true;
        }
        return false;
    }

    private static boolean containsAny(String raw, String[] pats) {
        for (String p : pats) if (raw.contains(p)) return true;
        return false;
    }

    /** تُحذف المقاطع المستخرجة من آخرها إلى أولها حتى لا تتغير المواضع،
     *  ثم تُنزع كلمات الحشو العامية الشائعة من بداية النص. */
    private static String strip(String raw, List<int[]> spans) {
        StringBuilder sb = new StringBuilder(raw);
        // Spans are replaced from the highest start down, so replacing a span with one space never
        // moves the start of an earlier span. A span that overlaps one already replaced (such as
        // «الساعة» inside «الساعة 5») is cut at that span's start, so no text beyond it is lost.
        spans.sort((a, b) -> b[0] - a[0]);
        int lowest = raw.length();
        for (int[] s : spans) {
            int end = Math.min(s[1], lowest);
            // Spans that are empty, reversed or past the end of the string are ignored.
            if (s[0] < 0 || s[1] > raw.length() || s[0] >= end) continue;
            sb.replace(s[0], end, " ");
            lowest = s[0];
        }
        String t = sb.toString().replaceAll("\\s+", " ").trim();
        // Leading periods are removed but a trailing period is kept.
        t = t.replaceAll("^[\\s،,.\\-:؛]+", "").replaceAll("[\\s،,\\-:؛]+$", "");
        // كلمات حشو شائعة في بداية الإملاء: «فكرني/ضيف/اعمل/عايز/لازم/عندي»
        String[] fillers = {"فكرني", "فكرنى", "افتكرني", "ذكرني", "ضيف", "أضف",
                "اضف", "اعمللي", "اعمل", "عايز", "عايزة", "محتاج",
                "لازم", "عندي", "إن", "ان", "أن", "يا", "مهمة", "تسجيل"};
        boolean changed = true;
        while (changed) {
            changed = false;
            for (String f : fillers) {
                // A filler word must be followed by a space, so a filler that makes up the whole
                // title stays. The loop repeats, so stacked fillers such as "فكرني لازم" are all
                // removed.
                if (t.startsWith(f + " ")) {
                    t = t.substring(f.length()).trim();
                    changed = true;
                }
            }
        }
        t = t.replaceAll("^[\\s،,.\\-:؛]+", "").replaceAll("[\\s،,\\-:؛]+$", "");
        return t.trim();
    }

    /** أرقام عربية وفارسية → لاتينية، حذف التشكيل والتطويل، توحيد المسافات. */
    public static String normalize(String in) {
        StringBuilder sb = new StringBuilder();
        for (char c : in.toCharArray()) {
            if (c >= '\u0660' && c <= '\u0669') {
                sb.append((char) (c - '\u0660' + '0'));
            } else if (c >= '\u06F0' && c <= '\u06F9') {
                sb.append((char) (c - '\u06F0' + '0'));
            } else if ((c < '\u064B' || c > '\u0652') && c != '\u0640') {
                sb.append(c);
            }
        }
        return sb.toString().replaceAll("\\s+", " ").trim();
    }
}
