/*
 * Tests app startup and crash reporting, the main screen's WebView, cookie and permission
 * handling, and the watchdog broadcast, through heartbeats received by PanelServer and what
 * Robolectric records of started services, notifications and alarms.
 */
package eg.bonpate.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends HostTest {

    @Test public void appStartReportsFirebaseReady() throws Exception {
        // HostTest's @Before has already waited for the startup heartbeat, so the fcm_ready stage
        // is present.
        assertEquals("init_ok", panel.stage("fcm_ready").get(0).getString("note"));
    }

    @Test public void crashIsReportedCutThenHandedOn() throws Exception {
        AtomicReference<Throwable> before = new AtomicReference<>();
        // Installed before app.onCreate so the app's crash handler wraps it; the last assertion
        // checks that the same exception is handed on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> before.set(e));
        app.onCreate();
        // With 400 characters the note must be cut: 18 characters of "RuntimeException: " plus 132
        // x's make the expected 150.
        RuntimeException boom = new RuntimeException("x".repeat(400));
        Thread t = new Thread(() -> { throw boom; });
        t.start();
        t.join();
        settle();
        assertEquals(("RuntimeException: " + "x".repeat(400)).substring(0, 150), panel.stage("crash").get(0).getString("note"));
        assertSame(boom, before.get());
    }

    @Test public void mainScreenShowsPanelKeepsCookieStartsWatchAndTestsNotifications() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) shadowOf(a).getContentView();
        assertEquals(OrderWatchService.BASE, shadowOf(web).getLastLoadedUrl());
        // setup runs onCreate, and the service is not running in the test, so a start of
        // OrderWatchService is recorded.
        assertEquals(OrderWatchService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        SharedPreferences sp = app.getSharedPreferences(OrderWatchService.PREFS, Context.MODE_PRIVATE);
        CookieManager.getInstance().setCookie(OrderWatchService.BASE, "lang=ar");
        shadowOf(web).getWebViewClient().onPageFinished(web, OrderWatchService.BASE);
        // A cookie with only lang=ar holds no session, so nothing is saved.
        assertNull(sp.getString("cookie", null));
        CookieManager.getInstance().setCookie(OrderWatchService.BASE, "sid=abc");
        shadowOf(web).getWebViewClient().onPageFinished(web, OrderWatchService.BASE);
        // Once sid is added, CookieManager joins both cookies and the whole string is stored.
        assertEquals("lang=ar; sid=abc", sp.getString("cookie", null));

        // 0 is PERMISSION_GRANTED, so the test notification is posted and its content intent must
        // open MainActivity.
        a.onRequestPermissionsResult(1, new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{0});
        Notification n = shadowOf(nm).getNotification(777);
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test public void watchdogAlarmRestartsWatchAndPollAlarm() {
        // An explicit intent with the watchdog action; the main looper must be idled for the
        // broadcast to be delivered.
        app.sendBroadcast(new Intent("eg.bonpate.panel.WATCH").setClass(app, BootReceiver.class));
        shadowOf(app.getMainLooper()).idle();
        assertEquals(OrderWatchService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Only the poll alarm is set here; the service start is merely recorded, not run.
        assertEquals(List.of(".PollReceiver"), alarmTargets(app));
    }
}
