// Stand-in for the app's server: one stored reminder, its time rule and its JSON form (Notify).
package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.MonthDay;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class Reminder {

    static final int ONCE = 1;
    static final int WEEKLY = 2;
    static final int MONTHLY = 3;
    static final int YEARLY = 4;

    private static final Pattern TIME = Pattern.compile("([DWMY])(.+)T(\\d{1,2}):(\\d{1,2})");
    private static final Pattern MONTH_DAY = Pattern.compile("(\\d{1,2})-(\\d{1,2})");

    int id;
    int userId;
    String message = "";
    String voice;       // absolute URL of the stored voice, or null
    String voiceFile;   // stored voice name, or null
    int voiceLength;
    int level;
    int status;
    boolean holiday;    // skip the configured holidays
    boolean sms;
    boolean call;
    String mobile;      // receiving mobile (kept, not part of Notify)

    int type;
    String noticeDate;
    String noticeTime;
    private LocalDate once;
    private Set<Integer> days;
    private MonthDay yearly;

    /**
     * Sets the rule from the app's time form: D2026-12-24T08:05, W1,3T09:05 (0 is Sunday),
     * M1,15T08:05 or Y03-08T09:07.
     *
     * @throws IllegalArgumentException when the text is not such a form
     */
    void setTime(String text) {
        Matcher m = TIME.matcher(text == null ? "" : text.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("bad time: " + text);
        }
        int hour = Integer.parseInt(m.group(3));
        int minute = Integer.parseInt(m.group(4));
        if (hour > 23 || minute > 59) {
            throw new IllegalArgumentException("bad time: " + text);
        }
        String date = m.group(2);
        try {
            switch (m.group(1)) {
                case "D" -> {
                    once = LocalDate.parse(date);
                    type = ONCE;
                    noticeDate = once.toString();
                }
                case "W" -> {
                    days = numbers(date, 0, 6);
                    type = WEEKLY;
                    noticeDate = join(days);
                }
                case "M" -> {
                    days = numbers(date, 1, 31);
                    type = MONTHLY;
                    noticeDate = join(days);
                }
                default -> {
                    Matcher md = MONTH_DAY.matcher(date);
                    if (!md.matches()) {
                        throw new IllegalArgumentException("bad date: " + date);
                    }
                    yearly = MonthDay.of(Integer.parseInt(md.group(1)), Integer.parseInt(md.group(2)));
                    type = YEARLY;
                    noticeDate = String.format("%02d-%02d", yearly.getMonthValue(), yearly.getDayOfMonth());
                }
            }
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("bad date: " + date, e);
        }
        noticeTime = String.format("%02d:%02d", hour, minute);
    }

    private static Set<Integer> numbers(String list, int min, int max) {
        Set<Integer> set = new TreeSet<>();
        for (String part : list.split(",")) {
            if (part.isBlank()) {
                continue;
            }
            int n = Integer.parseInt(part.trim()); // NumberFormatException is an IllegalArgumentException
            if (n < min || n > max) {
                throw new IllegalArgumentException("out of range: " + n);
            }
            set.add(n);
        }
        if (set.isEmpty()) {
            throw new IllegalArgumentException("no day given");
        }
        return set;
    }

    private static String join(Set<Integer> set) {
        return set.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /** Whether this reminder falls on that day (a holiday-skipping one not on a listed holiday). */
    boolean fallsOn(LocalDate day, Set<LocalDate> holidays) {
        if (holiday && holidays.contains(day)) {
            return false;
        }
        return switch (type) {
            case ONCE -> day.equals(once);
            case WEEKLY -> days.contains(day.getDayOfWeek().getValue() % 7);
            case MONTHLY -> days.contains(day.getDayOfMonth());
            default -> yearly.getMonthValue() == day.getMonthValue()
                    && yearly.getDayOfMonth() == day.getDayOfMonth();
        };
    }

    int[] receivers() {
        if (sms && call) {
            return new int[]{1, 2};
        }
        if (sms) {
            return new int[]{1};
        }
        return call ? new int[]{2} : new int[0];
    }

    /** The Notify JSON of this reminder, carrying the given day as its date. */
    JSONObject toJson(String date) {
        JSONObject o = new JSONObject(true);
        o.put("id", id);
        o.put("message", message);
        o.put("voice", voice);
        o.put("voiceFile", voiceFile);
        o.put("voiceLength", voiceLength);
        o.put("date", date);
        o.put("noticeDate", noticeDate);
        o.put("noticeTime", noticeTime);
        o.put("level", level);
        o.put("status", status);
        o.put("noticeDateType", type);
        o.put("receivers", receivers());
        return o;
    }
}
