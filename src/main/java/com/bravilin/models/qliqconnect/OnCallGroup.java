/*
 * Models an on-call group and works out who is on call on a given calendar date. Each shift has an
 * inclusive date range, weekly day entries keyed by "Mon".."Sun", and per-date overrides.
 * appendShiftsForDate takes each shift that covers the date and chooses either its matching
 * override or its weekday entry, then adds a clone whose currentDay holds the chosen day.
 * shiftsForDate also adds overnight entries from the previous day. membersForDate resolves each
 * clone's member ids into OnCallMember objects and sorts them. Times are zero-padded "HH:mm"
 * strings, often compared as strings.
 */
package com.bravilin.models.qliqconnect;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.web.GetContactInfoService;
import com.bravilin.utils.Log;
import com.bravilin.utils.TimeUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class OnCallGroup extends QliqGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String DATE_FORMAT = "yyyy-MM-dd";

    private static final String TAG = QliqGroup.class.getSimpleName();

    @SerializedName("last_updated_epoch")
    public long lastUpdated;
    @SerializedName("status")
    public String status;
    @SerializedName("parent_group")
    public QliqGroup parentGroup;
    @SerializedName("shifts")
    public ArrayList<OnCallShift> shifts;
    @SerializedName("members")
    public ArrayList<String> members;
    @SerializedName("member_notes")
    public ArrayList<MemberNotes> memberNotes;

    /**
     * Returns the notes list of the first MemberNotes whose qliqId matches, as the stored list
     * itself, so edits to it change the group. Returns a new empty list when memberNotes is null
     * or no entry matches.
     */
    public ArrayList<Note> notesForUser(String userId) {
        if (memberNotes != null) {
            for (MemberNotes userNotes : memberNotes) {
                if (userNotes.qliqId.equals(userId))
                    return userNotes.notes;
            }
        }
        return new ArrayList<>();
    }

    /**
     * monthOfYear is zero-based, as GregorianCalendar expects, so January is 0. Collects the text
     * of every non-empty override note dated the same day, taken from shifts whose range contains
     * the date. The resulting notes have no author set.
     */
    public ArrayList<Note> notesForDate(int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);

        Log.i(TAG, "notesForDate1: " + sdf.format(calendar.getTime()));

        Calendar startDateCalendar =  Calendar.getInstance();
        Calendar endDateCalendar = Calendar.getInstance();
        Calendar overrideCalendar = Calendar.getInstance();

        ArrayList<Note> notes = new ArrayList<>();
        for (OnCallShift shift : shifts) {
            try {
                Date startDate = sdf.parse(shift.startDate);
                Date endDate = sdf.parse(shift.endDate);
                startDateCalendar.setTime(startDate);
                endDateCalendar.setTime(endDate);
                // Keeps the shift only when startDate <= date <= endDate. Both bounds are parsed
                // to local midnight, so a date equal to endDate is still included.
                if (!(!calendar.before(startDateCalendar) && !calendar.after(endDateCalendar))) {
                    continue;
                }

                for (OnCallOverride override : shift.overrides) {
                    Date overrideDate = sdf.parse(override.date);
                    overrideCalendar.setTime(overrideDate);
                    if (TimeUtils.isSameDay(calendar, overrideCalendar)) {
                        if (!TextUtils.isEmpty(override.notes)) {
                            Note note = new Note();
                            note.note = override.notes;
                            notes.add(note);
                        }
                    }
                }
            } catch (Throwable e) {
                Log.e("OnCallGroup", "Error occurred while getting notesForDate: " + e.toString());
            }
        }

        return notes;
    }

    /**
     * The shifts parameter is the caller's output list and shadows the field, so the loop reads
     * this.shifts and appends to the parameter. weekDay is formatted in Locale.US so it matches
     * the "Mon".."Sun" keys of the schedules. overnightOnly keeps only days that run past
     * midnight. returnAtFirst stops after the first clone is appended. calendar is compared as an
     * instant against the parsed midnights, so any time of day it carries takes part in the range
     * check.
     */
    private void appendShiftsForDate(Calendar calendar, boolean overnightOnly, ArrayList<OnCallShift> shifts, boolean returnAtFirst) {
        String weekDay = new SimpleDateFormat("E", Locale.US).format(calendar.getTime());
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);

        Calendar startDateCalendar =  Calendar.getInstance();
        Calendar endDateCalendar = Calendar.getInstance();
        Calendar overrideCalendar = Calendar.getInstance();

        for (OnCallShift shift : this.shifts) {
            try {
                Date startDate = sdf.parse(shift.startDate);
                Date endDate = sdf.parse(shift.endDate);
                startDateCalendar.setTime(startDate);
                endDateCalendar.setTime(endDate);
                if (!(!calendar.before(startDateCalendar) && !calendar.after(endDateCalendar))) {
                    continue;
                }
                // An override for this day replaces the regular weekly schedule
                boolean overridesValid = false;
                for (OnCallOverride override : shift.overrides) {
                    // The parsed date is cached on the override object, so later calls skip
                    // parsing it.
                    if (override.mDate == null) {
                        override.mDate = sdf.parse(override.date);
                    }
                    overrideCalendar.setTime(override.mDate);
                    if (TimeUtils.isSameDay(calendar, overrideCalendar)) {
                        // Once a same-day override is found, the weekly schedule is ignored for
                        // this shift. This holds even when the override is disabled, which leaves
                        // the shift off for that day.
                        overridesValid = true;
                        if (override.enabled) {
                            OnCallDay day = overrideToDay(override, weekDay);
                            if (!overnightOnly || day.isOvernight()) {
                                OnCallShift clone = shift.clone();
                                clone.currentDay = day.clone();
                                // The clone takes the override's own member lists, not copies of
                                // them.
                                clone.primaryMembers = override.primaryMembers;
                                clone.backupMembers = override.backupMembers;
                                shifts.add(clone);
                                if (returnAtFirst) {
                                    return;
                                }
                            }
                        }
                        // Only the first override matching the day is used.
                        break;
                    }
                }
                if (!overridesValid) {
                    for (OnCallDay day : shift.schedules) {
                        if (weekDay.equals(day.weekDay)) {
                            if (day.enabled && (!overnightOnly || day.isOvernight())) {
                                OnCallShift clone = shift.clone();
                                clone.currentDay = day.clone();
                                shifts.add(clone);
                                if (returnAtFirst) {
                                    return;
                                }
                            }
                            // Only the first schedule entry for the weekday is considered. If it
                            // is disabled, or it is filtered out as not overnight, the shift adds
                            // nothing.
                            break;
                        }
                    }
                }
            } catch (Throwable e) {
                Log.e("OnCallGroup", "Error occurred while getting shiftsForDate: " + e.toString());
            }
        }
    }

    /**
     * Returns a shift starting on the date if there is one. Otherwise it falls back to an
     * overnight entry from the day before. For example, a Monday 22:00-06:00 entry is returned
     * when asking about Tuesday. Returns null when neither exists.
     */
    public OnCallShift firstShiftForDate(Calendar calendar) {
        ArrayList<OnCallShift> shifts = new ArrayList<>();
        appendShiftsForDate(calendar, false, shifts, true);
        if (shifts.size() > 0) {
            return shifts.get(0);
        }
        Calendar yesterdayCalendar = (Calendar) calendar.clone();
        yesterdayCalendar.add(Calendar.DAY_OF_MONTH, -1);
        appendShiftsForDate(yesterdayCalendar, true, shifts, true);
        return shifts.size() > 0 ? shifts.get(0) : null;
    }

    /**
     * Same-day entries are added first, followed by the previous day's overnight entries. A day
     * ending at exactly "00:00" is not counted as overnight, so it never appears for the next
     * date.
     */
    private ArrayList<OnCallShift> shiftsForDate(Calendar calendar) {
        ArrayList<OnCallShift> shifts = new ArrayList<>();
        appendShiftsForDate(calendar, false, shifts, false);
        Calendar yesterdayCalendar = (Calendar) calendar.clone();
        yesterdayCalendar.add(Calendar.DAY_OF_MONTH, -1);
        appendShiftsForDate(yesterdayCalendar, true, shifts, false);
        return shifts;
    }

    /**
     * Looks up each id in the local DAO first. On a miss it calls GetContactInfoService
     * synchronously, which can block the calling thread on network. Ids that still cannot be
     * resolved are logged and dropped. The returned QliqUser object is changed in place: its
     * taxonomyCode is set to "primary" or "backup" and its shift to this clone. member.day shares
     * the clone's currentDay object.
     */
    private void addMembersFromArray(Context context, ArrayList<String> users, OnCallShift shift, boolean backup, ArrayList<OnCallMember> members) {
        for (String userId : users) {
            QliqUser user = QliqUserDAO.getUserWithId(userId);
            if (user == null) {
                Log.e(TAG, "OnCall group contact not found, trying to get from server: " + userId);
                //getting from the server
                try {
                    GetContactInfoService getInfoService = new GetContactInfoService(context);
                    user = getInfoService.getContactById(userId);
                } catch (Throwable e) {
                    Log.e(TAG, "Error occurred while getting contact " + userId + ": " + e.toString());
                }
            }
            if (user == null) {
                Log.e(TAG, "OnCall group contact not found: " + userId);
                continue;
            }

            OnCallMember member = new OnCallMember();
            member.user = user;
            member.day = shift.currentDay;
            member.isBackup = backup;
            user.taxonomyCode = backup ? "backup" : "primary";
            user.shift = shift;

            members.add(member);
        }
    }

    /**
     * monthOfYear is zero-based. Primary members of each shift are added before its backups, then
     * the whole list is reordered by OnCallMemberComparator.
     */
    public ArrayList<OnCallMember> membersForDate(Context context, int year, int monthOfYear, int dayOfMonth) {
        ArrayList<OnCallMember> members = new ArrayList<>();

        Calendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        ArrayList<OnCallShift> shifts = shiftsForDate(calendar);

        boolean isToday = TimeUtils.isToday(calendar);
        Calendar currentTime = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        Log.i(TAG, "membersForDate: " + sdf.format(calendar.getTime()));
        // One is added to the month so the log shows a calendar month rather than a zero-based
        // one.
        Log.i(TAG, "membersForDate2: " + year + "-" + (monthOfYear + 1) + "-" + dayOfMonth + " today=" + isToday);
        for (OnCallShift shift : shifts) {
            addMembersFromArray(context, shift.primaryMembers, shift, false, members);
            addMembersFromArray(context, shift.backupMembers, shift, true, members);
        }

        Collections.sort(members, new OnCallMemberComparator());

        return members;
    }

    public static class Note implements Serializable {
        @SerializedName("note")
        public String note;
        @SerializedName("author")
        public String author;
    }

    public static class MemberNotes implements Serializable {
        @SerializedName("qliq_id")
        public String qliqId;
        @SerializedName("notes")
        public ArrayList<Note> notes;
    }

    public static class OnCallShift implements Serializable {
        @SerializedName("name")
        public String name;
        @SerializedName("start_date")
        public String startDate;
        @SerializedName("end_date")
        public String endDate;
        @SerializedName("primary_members")
        public ArrayList<String> primaryMembers;
        @SerializedName("backup_members")
        public ArrayList<String> backupMembers;
        @SerializedName("schedules")
        public ArrayList<OnCallDay> schedules;
        @SerializedName("overrides")
        public ArrayList<OnCallOverride> overrides;

        /**
         * Set only on clones built for a specific date. It is transient, so both Java
         * serialization and Gson's default settings skip it.
         */
        public transient OnCallDay currentDay;

        /**
         * The member lists are copied into new lists and each schedule day is cloned. overrides is
         * not copied, so it stays null on the clone.
         */
        @Override
        public OnCallShift clone() {
            OnCallShift shift = new OnCallShift();
            shift.name = name;
            shift.startDate = startDate;
            shift.endDate = endDate;
            shift.primaryMembers = new ArrayList<>();
            for (String attendant : primaryMembers) {
                shift.primaryMembers.add(attendant);
            }
            shift.backupMembers = new ArrayList<>();
            for (String attendant : backupMembers) {
                shift.backupMembers.add(attendant);
            }
            shift.schedules = new ArrayList<>();
            for (OnCallDay day : schedules) {
                shift.schedules.add(day.clone());
            }
            if (currentDay != null) {
                shift.currentDay = currentDay.clone();
            }
            return shift;
        }
    }

    /**
     * Same test as OnCallDay.endsOnNextDay: start at or after end counts as crossing midnight.
     */
    private static boolean isOvernightDay(OnCallDay day) {
        return day.startTime.compareTo(day.endTime) >= 0;
    }

    /**
     * Gives an override the shape of a schedule day. It is stamped with the weekday of the date it
     * replaces, so the overnight checks, isActiveAt and the comparator treat it like a weekly
     * entry.
     */
    private static OnCallDay overrideToDay(OnCallOverride override, String day) {
        OnCallDay shiftDay = new OnCallDay();
        shiftDay.enabled = override.enabled;
        shiftDay.startTime = override.startTime;
        shiftDay.endTime = override.endTime;
        shiftDay.weekDay = day;
        return shiftDay;
    }

    /**
     * Pairs a resolved user with the day entry it was selected for and with whether it came from
     * the backup list.
     */
    public static class OnCallMember extends QliqUser {
        public QliqUser user;
        public OnCallDay day;
        public boolean isBackup;

        public boolean isActiveAtTime() {
            return false;
        }
    }

    public static class OnCallDay implements Serializable {
        @SerializedName("week_day")
        public String weekDay;
        @SerializedName("start_time")
        public String startTime;
        @SerializedName("end_time")
        public String endTime;
        @SerializedName("enabled")
        public boolean enabled;

        @Override
        public OnCallDay clone() {
            OnCallDay day = new OnCallDay();
            day.weekDay = weekDay;
            day.startTime = startTime;
            day.endTime = endTime;
            day.enabled = enabled;
            return day;
        }

        /**
         * "22:00"-"06:00" is overnight. "08:00"-"00:00" ends on the next day but is not overnight,
         * because it stops exactly at midnight.
         */
        public boolean isOvernight() {
            return endsOnNextDay() && !TextUtils.equals(endTime, "00:00");
        }

        /**
         * String comparison orders times correctly only when they are zero-padded 24-hour "HH:mm".
         * Equal start and end, such as "09:00"-"09:00", also count as ending on the next day.
         */
        public boolean endsOnNextDay() {
            return startTime.compareTo(endTime) >= 0;
        }

        /**
         * For example, a "Sun" 22:00-06:00 entry ends on "Mon".
         */
        public String endWeekDay() {
            return endsOnNextDay() ? incrementWeekDay(weekDay) : weekDay;
        }

        /**
         * Maps "Mon" to 1 through "Sun" to 7. Any other value, including null, gives 0, which the
         * comparator sorts before Monday.
         */
        public static int weekDayToInt(String weekDay) {
            if (TextUtils.equals(weekDay, "Mon"))
                return 1;
            if (TextUtils.equals(weekDay, "Tue"))
                return 2;
            if (TextUtils.equals(weekDay, "Wed"))
                return 3;
            if (TextUtils.equals(weekDay, "Thu"))
                return 4;
            if (TextUtils.equals(weekDay, "Fri"))
                return 5;
            if (TextUtils.equals(weekDay, "Sat"))
                return 6;
            if (TextUtils.equals(weekDay, "Sun"))
                return 7;
            return 0;
        }

        /**
         * "Sun" wraps to "Mon"; an unknown or null weekday gives an empty string.
         */
        public static String incrementWeekDay(String weekDay) {
            if (TextUtils.equals(weekDay, "Mon"))
                return "Tue";
            if (TextUtils.equals(weekDay, "Tue"))
                return "Wed";
            if (TextUtils.equals(weekDay, "Wed"))
                return "Thu";
            if (TextUtils.equals(weekDay, "Thu"))
                return "Fri";
            if (TextUtils.equals(weekDay, "Fri"))
                return "Sat";
            if (TextUtils.equals(weekDay, "Sat"))
                return "Sun";
            if (TextUtils.equals(weekDay, "Sun"))
                return "Mon";
            return "";
        }

        public boolean isActiveNow() {
            Calendar calendar = Calendar.getInstance();
            return isActiveAt(calendar);
        }

        /**
         * Matches only by weekday name and time of day, ignoring the actual date. On its own
         * weekday the entry is active from startTime, and until endTime or, if it ends the next
         * day, until the end of that weekday. On the following weekday an overnight entry stays
         * active up to and including endTime. For example, Mon 22:00-06:00 is active Tue at 06:00
         * but not Mon at 21:00. A time that fails to parse gives false.
         */
        public boolean isActiveAt(Calendar calendar) {
            boolean result = false;

            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
            int currHour = calendar.get(Calendar.HOUR_OF_DAY);
            int currMinute = calendar.get(Calendar.MINUTE);
            String currWeekDay = new SimpleDateFormat("E", Locale.US).format(calendar.getTime());

            try {
                // Hour and minute are not zero-padded here, for example "7:5". SimpleDateFormat
                // still reads that as 07:05.
                Date now = sdfTime.parse(currHour + ":" + currMinute);
                Date startDate = sdfTime.parse(startTime);
                Date endDate = sdfTime.parse(endTime);

                if (TextUtils.equals(weekDay, currWeekDay)) {
                    if ((now.after(startDate) || now.equals(startDate)) && (endsOnNextDay() || endDate.after(now) || endDate.equals(now) || TextUtils.equals(startTime, endTime))) {
                        result = true;
                    }
                } else if (isOvernight() && TextUtils.equals(endWeekDay(), currWeekDay)) {
                    if (endDate.after(now)) {
                        result = true;
                    } else if (endDate.equals(now)) {
                        result = true;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }


            return result;
        }

        /**
         * Returns true once the calendar's time of day is later than endTime, for two cases. One
         * is a same-day entry, on any weekday. The other is an entry crossing midnight, checked on
         * its end weekday. For example, Mon 22:00-06:00 checked Tue at 07:00 gives true, since
         * "06:00" < "07:00". A midnight-ending entry checked on its start weekday gives false.
         */
        public boolean isPastDateTime(Calendar calendar) {
            try {
                boolean valid = !endsOnNextDay();
                if (!valid) {
                    String currWeekDay = new SimpleDateFormat("E", Locale.US).format(calendar.getTime());
                    if (!(TextUtils.equals(endTime, "00:00") && TextUtils.equals(currWeekDay, weekDay))) {
                        if (TextUtils.equals(endWeekDay(), currWeekDay)) {
                            valid = true;
                        }
                    }
                }
                if (valid) {
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
                    String currentTime = timeFormat.format(calendar.getTime());
                    return endTime.compareTo(currentTime) < 0;
                }
            } catch (Throwable e) {
                Log.e("OnCallGroup", "Error occurred while calling OnCallDay.isPastDateTime: " + e.toString());
            }
            return false;
        }
    }

    public static class OnCallOverride implements Serializable {
        @SerializedName("notes")
        public String notes;
        @SerializedName("date")
        public String date;
        @SerializedName("start_time")
        public String startTime;
        @SerializedName("end_time")
        public String endTime;
        @SerializedName("enabled")
        public boolean enabled;
        @SerializedName("primary_members")
        public ArrayList<String> primaryMembers;
        @SerializedName("backup_members")
        public ArrayList<String> backupMembers;

        /**
         * The parsed form of date, filled in lazily by appendShiftsForDate.
         */
        public Date mDate;
    }

    /**
     * Orders members in this sequence: active now first, then weekday from Mon to Sun, then start
     * time, then primaries before backups, then display name. Each comparison reads the clock
     * through isActiveNow.
     */
    private class OnCallMemberComparator implements Comparator<OnCallMember> {
        @Override
        public int compare(OnCallMember m1, OnCallMember m2) {
            boolean active1 = m1.day.isActiveNow();
            boolean active2 = m2.day.isActiveNow();
            if (active1 && !active2) {
                return -1;
            }
            if (!active1 && active2) {
                return 1;
            }

            int day1 = OnCallDay.weekDayToInt(m1.day.weekDay);
            int day2 = OnCallDay.weekDayToInt(m2.day.weekDay);

            if (day1 < day2) {
                return -1;
            }
            if (day1 > day2) {
                return 1;
            }

            // Only the sign of the start-time comparison matters to the sort. The backup flag and
            // the name break ties only when the start times are identical.
            int compare = m1.day.startTime.compareTo(m2.day.startTime);
            if (compare == 0) {
                if (!m1.isBackup && m2.isBackup) {
                    return -1;
                } else if (m1.isBackup && !m2.isBackup) {
                    return 1;
                } else {
                    compare = m1.user.getDisplayName().compareTo(m2.user.getDisplayName());
                }
            }
            return compare;
        }
    }
}
