// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer.utils), which no registry here serves: time formatting.
package com.shuyu.gsyvideoplayer.utils;

import java.util.Locale;

public final class CommonUtil {
    private CommonUtil() {
    }

    /** Milliseconds as m:ss under an hour ("05:09"), else h:mm:ss; negative counts as 0. */
    public static String stringForTime(int timeMs) {
        int totalSeconds = Math.max(0, timeMs) / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
