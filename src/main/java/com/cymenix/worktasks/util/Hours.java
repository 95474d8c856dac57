package com.cymenix.worktasks.util;

/**
 * Parses a typed number of hours into minutes. Accepts formats such as
 * 0.5, .5, 1.5, "1,5", Arabic-Indic and Eastern Arabic-Indic digits, the
 * Arabic decimal separator, spaces and LRM/RLM marks.
 */
public final class Hours {
    public static final int MAX_MINUTES = 30 * 24 * 60; // 43,200 min = 30 days

    private Hours() {}

    /** @return minutes (1..MAX) or -1 if no valid positive number. */
    public static int parseMinutes(String s) {
        if (s == null) return -1;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Both Arabic-Indic digit ranges map to ASCII 0-9, so the digit check and
            // Double.parseDouble only ever see ASCII digits.
            if (c >= '\u0660' && c <= '\u0669') sb.append((char) ('0' + (c - '\u0660')));
            else if (c >= '\u06F0' && c <= '\u06F9') sb.append((char) ('0' + (c - '\u06F0')));
            else if (c == '\u066B' || c == ',') sb.append('.');
            // spaces (incl. nbsp) and LRM/RLM marks are dropped
            else if (c == ' ' || c == '\u00A0' || c == '\u200F' || c == '\u200E') continue;
            else sb.append(c);
        }
        String t = sb.toString().trim();
        if (t.isEmpty()) return -1;
        if (t.startsWith(".")) t = "0" + t;         // ".5" → "0.5"
        if (t.endsWith(".")) t = t.substring(0, t.length() - 1); // "2." → 2
        int dots = 0;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == '.') dots++;
            else if (c < '0' || c > '9') return -1; // letters, sign, etc.
        }
        if (dots > 1) return -1;
        double h;
        try {
            h = Double.parseDouble(t);
        } catch (NumberFormatException e) {
            return -1;
        }
        if (Double.isNaN(h) || Double.isInfinite(h) || h <= 0) return -1;
        // Hours become whole minutes, rounded: "1.5" gives 90 and "0.005" gives 0.3, which rounds
        // to 0 and is then rejected below.
        long m = Math.round(h * 60);
        // The cap is 720 hours.
        if (m < 1 || m > MAX_MINUTES) return -1;
        return (int) m;
    }
}
