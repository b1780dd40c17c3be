/*
 * Watches the panel server for new orders and turns each newly seen order into a high-priority
 * notification. A foreground service runs a daemon thread that calls checkOnce every 50 seconds.
 * PollReceiver's alarm calls the same static checkOnce, so orders are still detected when the
 * service is not running. checkOnce reads the session cookie, fetches the ping JSON, and
 * handleBody compares its latest order with the last timestamp and number stored in shared
 * preferences. Diagnostics are posted to a logging endpoint on background threads through
 * heartbeat.
 */
package eg.bonpate.panel;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

public class OrderWatchService extends Service {
    public static final String BASE = "https://panel-api.example";

    /**
     * Android keeps a channel's importance and sound as they were when the channel was first
     * created under its id, so edits in createChannels only reach devices that have not yet
     * created this id.
     */
    public static final String CH_ORDERS = "bonpate_orders";
    public static final String CH_WATCH = "bp_watch_v1";
    /**
     * Id of the foreground notification, posted without a tag; notifyOrder relies on that when it
     * counts the watch notification among the active ones.
     */
    public static final int ID_WATCH = 1001;
    // Order notifications carry this tag, so an order number never replaces the watch or test notification.
    public static final String TAG_ORDER = "order";

    /**
     * Preferences file holding the saved cookie and the lastTs/lastNo pair that handleBody uses as
     * its record of the last order seen.
     */
    public static final String PREFS = "bp_watch";

    // يفحص كل 50 ثانية. PollReceiver (الجدولة الاحتياطية) شغالة حتى لو الخدمة وقفت.
    private static final long INTERVAL_MS = 50000;

    /**
     * Also sent as the "ver" field of every heartbeat body.
     */
    public static final String UA = "BonPatePanel/1.0";

    /**
     * Process-wide flag: true from onCreate until onDestroy of a service instance, regardless of
     * whether its worker thread is still looping.
     */
    private static volatile boolean running = false;
    private Thread worker;
    /**
     * Per-instance stop flag read by the worker thread and written by onDestroy on the main
     * thread, hence volatile.
     */
    private volatile boolean alive = true;

    @Override public void onCreate() {
        super.onCreate();
        running = true;
        // Channels must exist before startForeground, because on API 26+ the watch notification is
        // bound to CH_WATCH.
        try { createChannels(this); } catch (Throwable ignored) {}
    }

    public static boolean isRunning() { return running; }

    /**
     * Posts a sample notification under fixed id 777 with no tag, so repeated tests replace one
     * another and never collide with tagged order notifications or the watch notification.
     */
    public static void showTest(Context c) {
        try {
            createChannels(c);
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder b = builder(c, CH_ORDERS);
            b.setSmallIcon(R.drawable.ic_stat_order);
            b.setContentTitle("الإشعارات شغالة ✓");
            b.setContentText("دي تجربة — أي طلب جديد هيوصلك كده بالظبط");
            b.setStyle(new Notification.BigTextStyle().bigText("دي تجربة — أي طلب جديد هيوصلك كده بالظبط، والبرنامج مقفول."));
            b.setAutoCancel(true);
            b.setPriority(Notification.PRIORITY_HIGH);
            b.setDefaults(Notification.DEFAULT_ALL);
            b.setContentIntent(openApp(c));
            nm.notify(777, b.build());
        } catch (Throwable ignored) {}
    }

    /**
     * Runs on every start request. startForeground must succeed first; otherwise the service stops
     * itself and asks not to be restarted. Both alarms are re-armed on each start, and the worker
     * is created only once per instance, so repeated starts do not add polling threads.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // تشخيص: سجّل إن الخدمة اشتغلت
        heartbeatAsync(this, "svc_start", "");
        try {
            startForeground(ID_WATCH, watchNotification(this));
        } catch (Throwable t) {
            // مينفعش يطلع foreground — ما يكراشش
            heartbeatAsync(this, "fg_fail", t.getClass().getSimpleName());
            try { stopSelf(); } catch (Throwable ignored) {}
            return START_NOT_STICKY;
        }
        scheduleWatchdog(this);
        PollReceiver.schedule(this);
        if (worker == null) {
            worker = new Thread(new Runnable() { public void run() { loop(); } });
            worker.setDaemon(true);
            worker.start();
        }
        return START_STICKY;
    }

    /**
     * Arms a one-shot wake-up alarm 15 minutes ahead that broadcasts the WATCH action to
     * BootReceiver. Request code 77 with FLAG_UPDATE_CURRENT yields the same PendingIntent each
     * time, so each call replaces the pending alarm instead of adding one, and
     * setAndAllowWhileIdle lets it fire during Doze.
     */
    public static void scheduleWatchdog(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            Intent it = new Intent(c, BootReceiver.class);
            it.setAction("eg.bonpate.panel.WATCH");
            PendingIntent pi = PendingIntent.getBroadcast(c, 77, it,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 15 * 60 * 1000, pi);
        } catch (Throwable ignored) {}
    }

    /**
     * When the app's task is swiped away, both alarms are re-armed so checks continue even if the
     * system then kills the service.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        scheduleWatchdog(this);
        PollReceiver.schedule(this);
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        // The worker is not interrupted, so it sees alive=false and exits only when it next wakes
        // from its sleep, at most 50 seconds later.
        alive = false; running = false;
        scheduleWatchdog(this);
        PollReceiver.schedule(this);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Checks before sleeping, so a check runs as soon as the worker starts; an exception in a
     * check is dropped and the loop continues, while an interrupt ends the thread.
     */
    private void loop() {
        while (alive) {
            try { checkOnce(this); } catch (Throwable ignored) {}
            try { Thread.sleep(INTERVAL_MS); } catch (InterruptedException e) { return; }
        }
    }

    /**
     * Shared by the service worker and PollReceiver. Without a cookie containing "sid=" it only
     * reports "nocookie"; a failed ping silently skips this round, leaving the stored state
     * unchanged.
     */
    public static void checkOnce(Context c) {
        String cookie = readCookie(c);
        if (cookie == null) { heartbeatAsync(c, "nocookie", ""); return; }
        JSONObject j = pingJson(c, cookie);
        if (j == null) return;
        handleBody(c, j);
    }

    /**
     * The value saved in preferences wins over the WebView cookie store; either source only counts
     * when it contains "sid=", otherwise null is returned.
     */
    public static String readCookie(Context c) {
        try {
            String sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("cookie", null);
            if (sp != null && sp.indexOf("sid=") >= 0) return sp;
        } catch (Throwable ignored) {}
        try {
            String s = CookieManager.getInstance().getCookie(BASE);
            if (s != null && s.indexOf("sid=") >= 0) return s;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Cookies without "sid=" are ignored, so a stored session is never overwritten by a value that
     * readCookie would reject.
     */
    public static void saveCookie(Context c, String cookie) {
        try {
            if (cookie != null && cookie.indexOf("sid=") >= 0) {
                c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("cookie", cookie).apply();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Sends a GET with the cookie and the current permission state as the perm query value. A
     * non-200 status, a timeout after 15 seconds, a network error or a body that is not a JSON
     * object all give null. Lines are joined without their newlines, which the JSON parser does
     * not need.
     */
    public static JSONObject pingJson(Context c, String cookie) {
        HttpURLConnection conn = null;
        try {
            URL u = new URL(BASE + "/api/admin/ping?st=svc&perm=" + notifState(c));
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("User-Agent", UA);
            int code = conn.getResponseCode();
            if (code != 200) return null;
            StringBuilder sb = new StringBuilder();
            BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) sb.append(line);
            r.close();
            return new JSONObject(sb.toString());
        } catch (Throwable e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Decides whether the server's latest order is new. With no stored state it only records the
     * order as a baseline, so the first check never notifies. Otherwise an order is new if its
     * created_at is later, or equal with a higher number, or missing (≤ 0) with a higher number.
     * Example: stored 1000/41; latest ts=1000, no=42 is new and stored as 1000/42; ts=900, no=50
     * is ignored.
     */
    public static void handleBody(Context c, JSONObject j) {
        try {
            JSONObject latest = j.optJSONObject("latest");
            if (latest == null) return;
            int no = latest.optInt("order_no", 0);
            // optInt gives 0 for a missing order_no, so such a response stores nothing and shows
            // nothing.
            if (no <= 0) return;
            long ts = latest.optLong("created_at", 0);

            SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long lastTs = sp.getLong("lastTs", 0);
            int lastNo = sp.getInt("lastNo", -1);

            if (lastTs <= 0 && lastNo < 0) {
                sp.edit().putLong("lastTs", ts).putInt("lastNo", no).apply();
                return;
            }
            boolean isNew = false;
            if (ts > lastTs) isNew = true;
            else if (ts == lastTs && no > lastNo) isNew = true;
            else if (ts <= 0 && no > lastNo) isNew = true;

            if (isNew) {
                // The new state is saved before notifying, and notifyOrder catches its own errors,
                // so a failed notification is not retried on the next check.
                sp.edit().putLong("lastTs", ts).putInt("lastNo", no).apply();
                notifyOrder(c, latest, no);
            }
        } catch (Throwable ignored) {}
    }

    // تشخيص بعيد: يبعت خطوة لمسار /api/app/hello. بيستخدم نفس نسخة التطبيق/الكوكي/حالة الإذن.
    public static void heartbeatAsync(final Context c, final String stage, final String note) {
        try {
            // Each call spawns its own thread, so callers on the main thread never wait on the
            // network.
            new Thread(new Runnable() { public void run() { heartbeat(c, stage, note); } }).start();
        } catch (Throwable ignored) {}
    }

    // حالة إذن الإشعارات على الأندرويد الحديث: granted / denied / unknown
    public static String notifState(Context c) {
        try {
            // From API 33 the runtime permission decides; earlier versions use the app-wide
            // notification switch, and a missing manager is reported as granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return c.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                    == PackageManager.PERMISSION_GRANTED ? "granted" : "denied";
            }
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) return nm.areNotificationsEnabled() ? "granted" : "denied";
            return "granted";
        } catch (Throwable t) { return "unknown"; }
    }

    /**
     * Posts one diagnostic JSON synchronously, so it must run off the main thread; heartbeatAsync
     * and PollReceiver's worker do that. The body holds stage, note, UA, permission state and,
     * when available, the app-wide switch, each channel as id:importance and the orders channel
     * importance or "missing". The session cookie is attached when one is found.
     */
    public static void heartbeat(Context c, String stage, String note) {
        HttpURLConnection conn = null;
        try {
            URL u = new URL("https://applog.example/api/app/hello");
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", UA);
            String ck = readCookie(c);
            if (ck != null) conn.setRequestProperty("Cookie", ck);
            JSONObject body = new JSONObject();
            body.put("stage", stage);
            body.put("note", note == null ? "" : note);
            body.put("ver", UA);
            body.put("notif", notifState(c));
            // حالة الإذن الفعلية في الأندرويد + قنواتنا (يكشف منع القناة/الـDND)
            try {
                NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    body.put("enabled", String.valueOf(nm.areNotificationsEnabled()));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        List<NotificationChannel> chs = nm.getNotificationChannels();
                        StringBuilder cv = new StringBuilder();
                        for (int i = 0; i < chs.size(); i++) {
                            NotificationChannel ch = chs.get(i);
                            if (cv.length() > 0) cv.append(',');
                            cv.append(ch.getId()).append(':').append(ch.getImportance());
                        }
                        body.put("chans", cv.toString());
                        NotificationChannel ord = nm.getNotificationChannel(CH_ORDERS);
                        body.put("chanImp", ord == null ? "missing" : String.valueOf(ord.getImportance()));
                    }
                }
            } catch (Throwable ignored) {}
            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            // Reading the response code completes the request; its value and any failure are
            // ignored.
            conn.getResponseCode();
        } catch (Throwable ignored) {
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // إشعار نصي مخصص
    public static void notifyOrderText(Context c, int no, String title, String body) {
        try {
            createChannels(c);
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder b = builder(c, CH_ORDERS);
            b.setSmallIcon(R.drawable.ic_stat_order);
            b.setContentTitle(title);
            b.setContentText(body);
            b.setStyle(new Notification.BigTextStyle().bigText(body));
            b.setAutoCancel(true);
            b.setPriority(Notification.PRIORITY_HIGH);
            b.setDefaults(Notification.DEFAULT_ALL);
            b.setContentIntent(openApp(c));
            // Uses the same tag and order-number id as notifyOrder, so a text notification for an
            // order replaces the default one for that order.
            nm.notify(TAG_ORDER, no, b.build());
        } catch (Throwable ignored) {}
    }

    /**
     * Builds the order notification from shop_name and total, with digits shown through arabic. A
     * total ≤ 0 leaves the body as the shop name only. After posting, it checks whether the
     * notification is really active and reports the result with the channel importance and
     * permission state as a "notified" heartbeat; any failure is reported as "notify_err".
     */
    public static void notifyOrder(Context c, JSONObject latest, int no) {
        String diag = "na";
        String chanImp = "na";
        try {
            createChannels(c);
            String name = latest.optString("shop_name", "");
            double total = latest.optDouble("total", 0);
            String title = "وصلك طلب جديد رقم " + arabic(String.valueOf(no));
            String body = name + (total > 0 ? " · " + arabic(money(total)) : "");

            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder b = builder(c, CH_ORDERS);
            b.setSmallIcon(R.drawable.ic_stat_order);
            b.setContentTitle(title);
            b.setContentText(body);
            b.setStyle(new Notification.BigTextStyle().bigText(body));
            b.setAutoCancel(true);
            b.setPriority(Notification.PRIORITY_HIGH);
            b.setDefaults(Notification.DEFAULT_ALL);
            b.setContentIntent(openApp(c));
            b.setCategory(Notification.CATEGORY_MESSAGE);
            b.setVisibility(Notification.VISIBILITY_PUBLIC);
            b.setOnlyAlertOnce(false);
            // Before API 26 sound and vibration are set on each notification; from API 26 the
            // channel's settings apply instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                b.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                b.setVibrate(new long[]{0, 250, 200, 250});
            }
            nm.notify(TAG_ORDER, no, b.build());

            // تأكيد: هل الإشعار فعلاً ظاهر بالـid ده في شريط الحالة؟
            try {
                // count stays -1 when the active list is unavailable; found counts this order's
                // tagged notification, and watch counts the untagged foreground notification.
                int found = 0; int watch = 0; int count = -1;
                StatusBarNotification[] act = nm.getActiveNotifications();
                if (act != null) {
                    count = act.length;
                    for (int i = 0; i < act.length; i++) {
                        if (act[i].getId() == no && TAG_ORDER.equals(act[i].getTag())) { found = found + 1; }
                        if (act[i].getId() == ID_WATCH && act[i].getTag() == null) { watch = watch + 1; }
                    }
                }
                diag = "found=" + found + " watch=" + watch + " total=" + count;
            } catch (Throwable ignored) { diag = "na"; }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel orders = nm.getNotificationChannel(CH_ORDERS);
                    if (orders != null) chanImp = String.valueOf(orders.getImportance());
                }
            } catch (Throwable ignored) {}

            heartbeatAsync(c, "notified", "no=" + no + " " + diag + " chanImp=" + chanImp + " perm=" + notifState(c));
        } catch (Throwable t) {
            heartbeatAsync(c, "notify_err", t.getClass().getSimpleName());
        }
    }

    /**
     * Ongoing and lowest priority so it stays quietly in the shade; on API 26+ the low-importance
     * CH_WATCH channel governs how it is shown.
     */
    private static Notification watchNotification(Context c) {
        Notification.Builder b = builder(c, CH_WATCH);
        b.setSmallIcon(R.drawable.ic_stat_order);
        b.setContentTitle("برنامج الموردين");
        b.setContentText("متابعة الطلبات شغالة — هيوصلك إشعار أول ما يوصل طلب");
        b.setOngoing(true);
        b.setPriority(Notification.PRIORITY_MIN);
        b.setContentIntent(openApp(c));
        return b.build();
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT gives every notification the same PendingIntent,
     * which brings MainActivity to the front of its task.
     */
    private static PendingIntent openApp(Context c) {
        Intent i = new Intent(c, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The channel constructor only exists from API 26; older versions ignore the channel argument.
     */
    private static Notification.Builder builder(Context c, String ch) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return new Notification.Builder(c, ch);
        return new Notification.Builder(c);
    }

    /**
     * Registers the orders channel (high importance, vibration, default sound) and the
     * low-importance watch channel. Re-creating an existing channel does not reset the user's
     * settings for it, so this is called before each notification. Nothing is caught here; callers
     * wrap it in their own try blocks.
     */
    public static void createChannels(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel order = new NotificationChannel(CH_ORDERS, "طلبات جديدة",
                NotificationManager.IMPORTANCE_HIGH);
        order.enableVibration(true);
        order.setShowBadge(true);
        order.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // ضبط الصوت صراحةً على قناة الأوردرات
        try {
            order.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        } catch (Throwable ignored) {}
        nm.createNotificationChannel(order);
        NotificationChannel watch = new NotificationChannel(CH_WATCH, "متابعة الطلبات",
                NotificationManager.IMPORTANCE_LOW);
        watch.setShowBadge(false);
        nm.createNotificationChannel(watch);
    }

    /**
     * Replaces each ASCII digit with the character at the same index in the second table and keeps
     * every other character, so "42" becomes two mapped digits.
     */
    private static String arabic(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            int d = "0123456789".indexOf(ch);
            sb.append(d >= 0 ? "٠١٢٣٤٥٦٧٨٩".charAt(d) : ch);
        }
        return sb.toString();
    }

    /**
     * Rounds to whole units with Math.round (1234.5 → 1235), then walks the digits right to left,
     * adding the separator after each third digit unless it is the leftmost, and reverses the
     * result. So 1234567 is grouped as 1 234 567 and 999 gets no separator. A no-break space and
     * the currency suffix are appended.
     */
    private static String money(double v) {
        long r = Math.round(v);
        String s = String.valueOf(r);
        StringBuilder out = new StringBuilder();
        int cnt = 0;
        for (int i = s.length() - 1; i >= 0; i--) {
            out.append(s.charAt(i));
            cnt++;
            if (cnt % 3 == 0 && i > 0) out.append('\u066c');
        }
        return out.reverse().toString() + "\u00a0ج.م";
    }
}
