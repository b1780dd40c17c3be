/*
 * Alarm-driven fallback that checks for new orders about every 10 minutes, whether or not
 * OrderWatchService is running. Each alarm sends a heartbeat and runs checkOnce on a background
 * thread under a partial wake lock, then re-arms itself, because schedule sets only a single
 * one-shot alarm. goAsync keeps the broadcast open until that thread calls finish.
 */
package eg.bonpate.panel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

/**
 * AlarmManager كل ~10 دقايق بيفحص الطلبات (مع WakeLock عشان ياخد
 * حقه في الـ Doze). مش معتمد على الخدمة شغالة أو لا.
 */
public class PollReceiver extends BroadcastReceiver {

    public static final String ACTION_POLL = "eg.bonpate.panel.POLL";
    private static final long EVERY_MS = 10 * 60 * 1000; // كل 10 دقايق

    /**
     * Work moves to a new thread because checkOnce and heartbeat do blocking network I/O. The
     * application context is used because the thread keeps running after onReceive returns.
     */
    @Override public void onReceive(final Context context, Intent intent) {
        final BroadcastReceiver.PendingResult res = goAsync();
        final Context ctx = context.getApplicationContext();
        new Thread(new Runnable() { public void run() {
            PowerManager.WakeLock wl = null;
            try {
                PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mawred:poll");
                // The 60-second timeout releases the lock on its own if the finally block is never
                // reached.
                wl.acquire(60 * 1000);
            } catch (Throwable ignored) {}
            try {
                OrderWatchService.heartbeat(ctx, "alarm", "");
                OrderWatchService.checkOnce(ctx);
            } catch (Throwable t) {
                try { OrderWatchService.heartbeat(ctx, "alarm_err", t.getClass().getSimpleName()); } catch (Throwable ignored) {}
            } finally {
                try { if (wl != null) wl.release(); } catch (Throwable ignored) {}
                // Rescheduling sits in finally, so a failed check still arms the next poll.
                try { schedule(ctx); } catch (Throwable ignored) {}
            }
            // Called only after rescheduling, because once finish is called the system may stop
            // the process.
            res.finish();
        }}).start();
    }

    /**
     * Request code 91 with FLAG_UPDATE_CURRENT gives the same PendingIntent each time, so calls
     * from the service and from onReceive replace the pending poll alarm instead of stacking
     * alarms.
     */
    public static void schedule(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            Intent it = new Intent(c, PollReceiver.class);
            it.setAction(ACTION_POLL);
            PendingIntent pi = PendingIntent.getBroadcast(c, 91, it,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + EVERY_MS, pi);
        } catch (Throwable ignored) {}
    }
}
