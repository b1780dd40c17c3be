package eg.bonpate.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void mainScreenShowsPanelKeepsCookieStartsWatchAndTestsNotifications() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) shadowOf(a).getContentView();
        assertEquals(OrderWatchService.BASE, shadowOf(web).getLastLoadedUrl());
        assertEquals(OrderWatchService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        AppThreads.settle();
        SharedPreferences sp = app.getSharedPreferences(OrderWatchService.PREFS, Context.MODE_PRIVATE);
        CookieManager.getInstance().setCookie(OrderWatchService.BASE, "lang=ar");
        shadowOf(web).getWebViewClient().onPageFinished(web, OrderWatchService.BASE);
        assertNull(sp.getString("cookie", null));
        CookieManager.getInstance().setCookie(OrderWatchService.BASE, "sid=abc");
        shadowOf(web).getWebViewClient().onPageFinished(web, OrderWatchService.BASE);
        assertEquals("lang=ar; sid=abc", sp.getString("cookie", null));

        a.onRequestPermissionsResult(1, new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{0});
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(777);
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test public void watchdogAlarmRestartsWatchAndPollAlarm() {
        new BootReceiver().onReceive(app, new Intent("eg.bonpate.panel.WATCH"));
        assertEquals(OrderWatchService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(List.of(".PollReceiver"), OrderWatchServiceTest.alarmTargets(app));
    }
}
