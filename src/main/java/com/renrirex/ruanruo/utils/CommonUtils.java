/*
 * Collects static helpers used across the app: device and process checks, phone-number checks,
 * dp-to-pixel conversion, distance and Chinese time labels, star signs, leap years, URL file names
 * and file copying. The methods do not depend on each other except for two thin wrappers over
 * NetUtil and DpUtil. Only getDistance reads shared state, the current location held by
 * RenrirexContext. The time helpers take milliseconds and format in the device's default time
 * zone.
 */
package com.renrirex.ruanruo.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.LocationInfo;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CommonUtils {

    /**
     * Millisecond units shared by the time helpers; DAY works out to 86,400,000.
     */
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    public static boolean isExitsSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isNetWorkConnected(Context context) {
        return NetUtil.checkNet(context);
    }

    public static boolean isRunningForeground(Context context) {
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // The first process named after the package decides the result, and only
            // IMPORTANCE_FOREGROUND counts, so a visible but not foreground app returns false.
            if (process.processName.equals(context.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * Mainland mobile numbers: 11 digits starting with 1.
     */
    public static boolean isMobile(String mobile) {
        // matches needs the whole string to fit, so spaces, dashes or a +86 prefix make the check
        // fail.
        return mobile != null && mobile.matches("1\\d{10}");
    }

    /**
     * The SIM's own number, or "" when it is unknown or the permission is missing.
     */
    public static String getDevicePhoneNum(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getLine1Number may return null when the SIM does not store its own number, hence the
            // fallback to "".
            String number = tm == null ? null : tm.getLine1Number();
            return number == null ? "" : number;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static int dp2pixel(int dp) {
        // Uses the system display density, not an activity's; adding 0.5 before the cast rounds
        // the result, e.g. 5dp at density 1.5 is 7.5 + 0.5 = 8.0, so 8 pixels.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int dip2px(Context context, float dp) {
        return DpUtil.dip2px(context, dp);
    }

    /**
     * Distance from the current location to the given point, e.g. "350m" or "2.4km".
     */
    public static String getDistance(double lng, double lat) {
        LocationInfo here = RenrirexContext.getLocation();
        float[] result = new float[1];
        // distanceBetween takes latitude first, so the arguments are reordered from this method's
        // lng, lat.
        Location.distanceBetween(here.lat, here.lng, lat, lng, result);
        float meters = result[0];
        // Below 1000 m the value is truncated, e.g. 999.8 becomes "999m"; from 1000 m up it is
        // rounded to one decimal, e.g. 2449 gives "2.4km".
        if (meters < 1000) {
            return (int) meters + "m";
        }
        return String.format("%.1fkm", meters / 1000);
    }

    /**
     * How long before now t was, e.g. "刚刚", "5分钟前", "3天前"; a date beyond 30 days.
     */
    public static String getCompareTime(long now, long t) {
        long diff = now - t;
        // A t in the future gives a negative diff and also lands here. Each band below divides and
        // truncates, e.g. a diff of 125,000 ms is 2 whole minutes, "2分钟前".
        if (diff < MINUTE) {
            return "刚刚";
        } else if (diff < HOUR) {
            return diff / MINUTE + "分钟前";
        } else if (diff < DAY) {
            return diff / HOUR + "小时前";
        } else if (diff < 30 * DAY) {
            return diff / DAY + "天前";
        }
        // From 30 days on, the date of t itself is shown instead of a count.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(t));
    }

    /**
     * Chat time label: "HH:mm" today, "昨天 HH:mm", "MM-dd HH:mm" this year, else the full date.
     * full always gives the full date and time.
     */
    public static String getEasyTime(long time, boolean full) {
        if (full) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
        }
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        String pattern;
        // Different years go straight to the full format, so the day-of-year checks below only
        // compare days within one year; 1 January against 31 December therefore gives the full
        // date, not "昨天".
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            pattern = "yyyy-MM-dd HH:mm";
        } else if (now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
            pattern = "HH:mm";
        } else if (now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR) == 1) {
            pattern = "昨天 HH:mm";
        } else {
            pattern = "MM-dd HH:mm";
        }
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    /**
     * Time a question stays open, e.g. "2小时15分", "15分钟", "40秒".
     */
    public static String getQuestionRemainTime(int seconds) {
        if (seconds >= 3600) {
            // Minutes are what remains after the whole hours, e.g. 8130 s is 2 h plus 930 s, so
            // "2小时15分"; leftover seconds are dropped.
            return seconds / 3600 + "小时" + seconds % 3600 / 60 + "分";
        } else if (seconds >= 60) {
            return seconds / 60 + "分钟";
        }
        // Negative input is shown as "0秒".
        return Math.max(seconds, 0) + "秒";
    }

    public static String fomatTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
    }

    /**
     * Length of the span, e.g. "持续1天2小时", "持续2小时30分钟".
     */
    public static String getDurationTime(long end, long begin) {
        // A negative span counts as zero.
        long diff = Math.max(end - begin, 0);
        StringBuilder sb = new StringBuilder("持续");
        if (diff >= DAY) {
            sb.append(diff / DAY).append("天");
        }
        if (diff % DAY >= HOUR) {
            sb.append(diff % DAY / HOUR).append("小时");
        }
        // Minutes appear when they are non-zero, or when the span is under an hour so that
        // something always follows "持续"; e.g. 45 s gives "持续0分钟", while exactly 2 hours stops at
        // "持续2小时".
        if (diff % HOUR >= MINUTE || diff < HOUR) {
            sb.append(diff % HOUR / MINUTE).append("分钟");
        }
        return sb.toString();
    }

    /**
     * Star sign with a leading space, as callers append it straight after the age.
     */
    public static String getConstellation(int month, int day) {
        if (month < 1 || month > 12) {
            return "";
        }
        // firstDays[m-1] is the day in month m on which the next sign begins; earlier days still
        // belong to the sign that began in the previous month.
        int[] firstDays = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};
        String[] names = {"摩羯", "水瓶", "双鱼", "白羊", "金牛", "双子", "巨蟹", "狮子", "处女",
                "天秤", "天蝎", "射手", "摩羯"};
        // names has thirteen entries so that December days from the 22nd map to index 12, the same
        // sign as index 0; e.g. month 3, day 25: 25 ≥ firstDays[2] = 21, so index 3, " 白羊座".
        return " " + names[day < firstDays[month - 1] ? month - 1 : month] + "座";
    }

    public static boolean isLeapYear(int year) {
        // Gregorian rule: 1900 is not a leap year (divisible by 100), but 2000 is (divisible by
        // 400).
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }

    /**
     * Last path segment of a url, without a "!..." picture suffix or a query.
     */
    public static String getFileName(String url) {
        // With no '/', lastIndexOf returns -1 and the whole string is kept.
        String name = url.substring(url.lastIndexOf('/') + 1);
        int cut = name.indexOf('!');
        // '?' is looked for only when there is no '!', e.g. "a/p.jpg!s?x=1" and "a/p.jpg?x=1" both
        // give "p.jpg".
        if (cut < 0) {
            cut = name.indexOf('?');
        }
        return cut < 0 ? name : name.substring(0, cut);
    }

    public static void copyFile(String src, String dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // Failures are logged, not thrown, so callers cannot tell that a copy failed, and dst
            // may be left partly written.
            Log.e("renrirex", "copy " + src + " to " + dst + " failed", e);
        } finally {
            // Both streams are closed even when opening dst or reading fails; close skips a null
            // stream that was never opened, and a failure closing in does not stop out from being
            // closed.
            close(in);
            close(out);
        }
    }

    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Log.e("renrirex", "close failed", e);
            }
        }
    }
}
