package eg.bonpate.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class OrderWatchServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    static JSONObject ping(int no, long createdAt, double total, String shop) throws Exception {
        return new JSONObject().put("latest", new JSONObject()
                .put("order_no", no).put("created_at", createdAt).put("total", total).put("shop_name", shop));
    }

    /** Class names of the receivers that the app's alarms go to. */
    static List<String> alarmTargets(Context c) {
        List<String> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            out.add(shadowOf(a.operation).getSavedIntent().getComponent().getShortClassName());
        }
        Collections.sort(out);
        return out;
    }

    @Test public void firstOrderIsBaselineAndNewerOnesAreNotified() throws Exception {
        OrderWatchService.handleBody(app, ping(40, 1000, 0, "Shop"));
        assertEquals(0, shadowOf(nm).size());
        OrderWatchService.handleBody(app, ping(41, 2000, 0, "Shop"));
        OrderWatchService.handleBody(app, ping(42, 2000, 1234.6, "Shop"));
        Notification n = shadowOf(nm).getNotification(42);
        assertEquals("وصلك طلب جديد رقم ٤٢", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Shop · ١٬٢٣٥\u00a0ج.م", n.extras.getString(Notification.EXTRA_TEXT));
        OrderWatchService.handleBody(app, ping(39, 1500, 0, "Older"));
        OrderWatchService.handleBody(app, ping(43, 0, 0, "No time"));
        assertEquals(3, shadowOf(nm).size());
        assertNull(shadowOf(nm).getNotification(39));
        assertEquals("No time", shadowOf(nm).getNotification(43).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void startGoesForegroundAndSetsBothAlarms() {
        ServiceController<OrderWatchService> sc = Robolectric.buildService(OrderWatchService.class).create().startCommand(0, 1);
        assertEquals(OrderWatchService.ID_WATCH, shadowOf(sc.get()).getLastForegroundNotificationId());
        assertEquals(OrderWatchService.CH_WATCH, shadowOf(sc.get()).getLastForegroundNotification().getChannelId());
        assertEquals(List.of(".BootReceiver", ".PollReceiver"), alarmTargets(app));
        sc.destroy();
    }
}
