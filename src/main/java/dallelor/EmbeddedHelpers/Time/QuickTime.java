package dallelor.EmbeddedHelpers.Time;

import com.dallelor.system.JANOS;

/**
 * Calculates the system time from the system uptime and a cached boot time.
 * The boot time is recalculated at most every SYNC_INTERVAL milliseconds and only replaced when it differs by more than 50ms.
 */
public class QuickTime {
    private static int SYNC_INTERVAL   = 15000;
    private static long BOOT_TIME      = 0;
    private static long NEXT_TIME_SYNC = 0;

    public static long getTimeMillis() {
        long curr_uptime = JANOS.uptimeMillis();
        if (curr_uptime > NEXT_TIME_SYNC) {
            long calculated_bootTime = System.currentTimeMillis() - JANOS.uptimeMillis();
            long difference  = calculated_bootTime - BOOT_TIME;
            if (difference < -50 || difference > 50) {
                BOOT_TIME = calculated_bootTime;
            }
            NEXT_TIME_SYNC = (curr_uptime + SYNC_INTERVAL);
        }
        return BOOT_TIME + curr_uptime;
    }
}
