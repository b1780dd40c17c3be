/*
 * Replays a session file against the app under Robolectric, one host event per line, driving the
 * HostTest panel server and the Android shadows. After each event osPart delivers broadcasts and
 * creates or starts whatever the app asked for, settle waits for the app's threads, and each newly
 * posted notification is printed once. The current activity, the service controllers by class name
 * and the start id carry across events, so login, allow and tap need an earlier open or
 * notification.
 */
package eg.bonpate.panel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start: runs the app in its host, Robolectric, against the panel stand-in, and plays the host's
 * part (the phone, its user, Play services) from a session file, one event a line (# comments):
 * open (the launcher), login COOKIE (the panel page sets it), allow (the notification permission),
 * order NO CREATED_AT TOTAL SHOP (reaches the panel), alarms (each set alarm fires once),
 * push KEY=VALUE;... (an FCM message), token TOKEN (a new FCM token), boot, tap NO (an order notification),
 * crash TEXT (an uncaught exception on a thread of the app).
 * mvn -q test -Dtest=PhoneHost -Dsession=stubs/session.txt
 */
public class PhoneHost extends HostTest {
    private final ShadowApplication phone = shadowOf(app);
    /**
     * One controller per service class, so a repeated start calls startCommand on the same live
     * instance instead of creating another.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Keyed by identity, so each posted Notification object is printed once, while a repost with a
     * new object prints again.
     */
    private final Map<Notification, Boolean> shown = new IdentityHashMap<>();
    private Activity screen;
    /**
     * Increases with every start command, as start ids do for the system.
     */
    private int startId;

    @Test public void play() throws Exception {
        // The path comes from the session system property; without it Paths.get throws a
        // NullPointerException.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("session")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Splits off the event word; the rest, or an empty string, is its argument.
            String[] w = line.split(" ", 2);
            String arg = w.length > 1 ? w[1] : "";
            System.out.println("\n== " + line);
            switch (w[0]) {
                case "open": screen = Robolectric.buildActivity(MainActivity.class).setup().get(); break;
                case "login":
                    CookieManager.getInstance().setCookie(OrderWatchService.BASE, arg);
                    WebView web = (WebView) shadowOf(screen).getContentView();
                    // Fakes the page load so MainActivity's WebViewClient saves the cookie just
                    // set; this needs screen from an earlier open.
                    shadowOf(web).getWebViewClient().onPageFinished(web, OrderWatchService.BASE);
                    break;
                case "allow":
                    ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
                    phone.grantPermissions(asked.requestedPermissions);
                    // A new int array is all zeros, which is PERMISSION_GRANTED for every
                    // requested permission.
                    int[] granted = new int[asked.requestedPermissions.length];
                    screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                    break;
                case "order":
                    // The limit of 4 keeps spaces in the shop name: "8 2000 50 Corner Shop" gives
                    // 8, 2000, 50.0 and "Corner Shop".
                    String[] o = arg.split(" ", 4);
                    panel.addOrder(Integer.parseInt(o[0]), Long.parseLong(o[1]), Double.parseDouble(o[2]), o[3]);
                    break;
                case "alarms":
                    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
                    // Iterates over a copy because a fired alarm can schedule new alarms and
                    // change the live list.
                    for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms())) alarms.fireAlarm(a);
                    break;
                case "push":
                    Bundle data = new Bundle();
                    for (String kv : arg.split(";")) {
                        // The limit of 2 keeps any '=' inside the value; a pair without '=' throws
                        // ArrayIndexOutOfBoundsException.
                        String[] pair = kv.split("=", 2);
                        data.putString(pair[0], pair[1]);
                    }
                    // Marks the bundle as carrying a notification payload whenever gcm.n.* keys
                    // are given, so RemoteMessage reads them.
                    if (arg.contains("gcm.n.")) data.putString("gcm.n.e", "1");
                    // Each push and token event uses a freshly set-up service instance.
                    Robolectric.setupService(FcmService.class).onMessageReceived(new RemoteMessage(data));
                    break;
                case "token": Robolectric.setupService(FcmService.class).onNewToken(arg); break;
                case "boot": app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); break;
                // The activity start that the content intent causes is picked up by osPart.
                case "tap": shadowOf(nm).getNotification(OrderWatchService.TAG_ORDER, Integer.parseInt(arg)).contentIntent.send(); break;
                case "crash":
                    // The exception goes unhandled on its own thread, so it reaches the app's
                    // default handler; join keeps the events in order.
                    Thread t = new Thread(() -> { throw new RuntimeException(arg); });
                    t.start();
                    t.join();
                    break;
                default: throw new IllegalArgumentException("unknown event: " + line);
            }
            osPart();
            settle();
            for (StatusBarNotification s : nm.getActiveNotifications()) {
                Notification n = s.getNotification();
                // A non-null previous value means this object was already printed.
                if (shown.put(n, true) != null) continue;
                System.out.println("notification " + s.getId() + " [" + n.getChannelId() + "] "
                        + n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT));
            }
        }
    }

    /** Delivers the broadcasts, then creates each activity and starts each service that the app asked for. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void osPart() throws Exception {
        // Repeats until a pass finds neither a pending activity nor a service, since a started
        // component can start more.
        for (boolean more = true; more; ) {
            shadowOf(app.getMainLooper()).idle();
            Intent a = phone.getNextStartedActivity();
            // Activities are taken first; a service is taken only on a pass with no pending
            // activity, so each pass handles one start.
            Intent s = a != null ? null : phone.getNextStartedService();
            more = a != null || s != null;
            // An intent without a component is an implicit one, such as a system screen, and is
            // only printed.
            if (a != null && a.getComponent() == null) {
                System.out.println("system screen: " + a.getAction());
            } else if (a != null) {
                System.out.println("activity started: " + a.getComponent().getShortClassName());
                // Built with the launching intent so the activity sees it through getIntent; it
                // becomes the screen later events use.
                screen = (Activity) Robolectric.buildActivity((Class) Class.forName(a.getComponent().getClassName()), a).setup().get();
            } else if (s != null) {
                String name = s.getComponent().getClassName();
                System.out.println("service started: " + s.getComponent().getShortClassName());
                // Creates the service only on its first start; later starts reuse the same
                // controller.
                if (!services.containsKey(name)) services.put(name, Robolectric.buildService((Class) Class.forName(name), s).create());
                services.get(name).withIntent(s).startCommand(0, ++startId);
            }
        }
    }
}
