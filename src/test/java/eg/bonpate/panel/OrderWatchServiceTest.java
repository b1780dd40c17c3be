/*
 * Tests OrderWatchService: which ping replies produce order notifications and how they are worded,
 * the foreground start and its two alarms, the cookie-gated check against PanelServer, the poll
 * alarm path and the heartbeat fields. ping builds the {"latest":{...}} reply shape that
 * PanelServer returns.
 */
package eg.bonpate.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class OrderWatchServiceTest extends HostTest {

    static JSONObject ping(int no, long createdAt, double total, String shop) throws Exception {
        return new JSONObject().put("latest", new JSONObject()
                .put("order_no", no).put("created_at", createdAt).put("total", total).put("shop_name", shop));
    }

    /**
     * The first reply only sets a baseline; 41 and 42 are notified even with equal times, 39 with
     * an older time is not, and 43 with time 0 is, making three notifications.
     */
    @Test public void firstOrderIsBaselineAndNewerOnesAreNotified() throws Exception {
        OrderWatchService.handleBody(app, ping(40, 1000, 0, "Shop"));
        assertEquals(0, shadowOf(nm).size());
        OrderWatchService.handleBody(app, ping(41, 2000, 0, "Shop"));
        OrderWatchService.handleBody(app, ping(42, 2000, 1234.6, "Shop"));
        Notification n = shadowOf(nm).getNotification(OrderWatchService.TAG_ORDER, 42);
        assertEquals("وصلك طلب جديد رقم ٤٢", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Shop · ١٬٢٣٥\u00a0ج.م", n.extras.getString(Notification.EXTRA_TEXT));
        OrderWatchService.handleBody(app, ping(39, 1500, 0, "Older"));
        OrderWatchService.handleBody(app, ping(43, 0, 0, "No time"));
        assertEquals(3, shadowOf(nm).size());
        assertNull(shadowOf(nm).getNotification(OrderWatchService.TAG_ORDER, 39));
        assertEquals("No time", shadowOf(nm).getNotification(OrderWatchService.TAG_ORDER, 43).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void startGoesForegroundAndSetsBothAlarms() throws Exception {
        // create plus one startCommand must put the service in the foreground on the watch channel
        // and set one alarm each for BootReceiver and PollReceiver.
        ServiceController<OrderWatchService> sc = Robolectric.buildService(OrderWatchService.class).create().startCommand(0, 1);
        assertEquals(OrderWatchService.ID_WATCH, shadowOf(sc.get()).getLastForegroundNotificationId());
        assertEquals(OrderWatchService.CH_WATCH, shadowOf(sc.get()).getLastForegroundNotification().getChannelId());
        assertEquals(List.of(".BootReceiver", ".PollReceiver"), alarmTargets(app));
        OrderWatchService.handleBody(app, ping(1, 1000, 0, "Shop"));
        // An order numbered ID_WATCH is posted under TAG_ORDER, so it does not replace the
        // untagged watch notification with the same id.
        OrderWatchService.handleBody(app, ping(OrderWatchService.ID_WATCH, 2000, 0, "Shop"));
        assertEquals(OrderWatchService.CH_WATCH, shadowOf(nm).getNotification(OrderWatchService.ID_WATCH).getChannelId());
        assertEquals("Shop", shadowOf(nm).getNotification(OrderWatchService.TAG_ORDER, OrderWatchService.ID_WATCH)
                .extras.getString(Notification.EXTRA_TEXT));
        sc.destroy();
    }

    @Test public void checkPingsWithCookieAndNotifiesOrdersAfterTheFirst() throws Exception {
        // With no cookie saved the check sends a nocookie heartbeat and never pings.
        OrderWatchService.checkOnce(app);
        settle();
        assertEquals(1, panel.stage("nocookie").size());
        assertTrue(panel.requests.stream().noneMatch(r -> r.contains("/api/admin/ping")));

        OrderWatchService.saveCookie(app, "sid=abc");
        panel.addOrder(7, 1000, 50, "Shop");
        OrderWatchService.checkOnce(app);
        panel.addOrder(8, 2000, 50, "Shop");
        // Notifications are asserted before settle, so checkOnce does the ping and posting on the
        // calling thread; order 7 is only the baseline.
        OrderWatchService.checkOnce(app);
        assertNull(shadowOf(nm).getNotification(OrderWatchService.TAG_ORDER, 7));
        assertEquals("Shop · ٥٠\u00a0ج.م", shadowOf(nm).getNotification(OrderWatchService.TAG_ORDER, 8).extras.getString(Notification.EXTRA_TEXT));
        settle();
        // The notified heartbeat is sent later from another thread, so it is read after settle.
        assertTrue(panel.stage("notified").get(0).getString("note").startsWith("no=8 found=1"));
    }

    @Test public void pollAlarmChecksAndSetsTheNextAlarm() throws Exception {
        OrderWatchService.saveCookie(app, "sid=abc");
        panel.addOrder(7, 1000, 0, "Shop");
        OrderWatchService.checkOnce(app);
        panel.addOrder(8, 2000, 0, "Shop");
        // The broadcast needs the main looper idled and then settle; the receiver must check once,
        // report an alarm heartbeat and leave only the PollReceiver alarm set.
        app.sendBroadcast(new Intent(PollReceiver.ACTION_POLL).setClass(app, PollReceiver.class));
        shadowOf(app.getMainLooper()).idle();
        settle();
        assertEquals(1, panel.stage("alarm").size());
        assertEquals("Shop", shadowOf(nm).getNotification(OrderWatchService.TAG_ORDER, 8).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(List.of(".PollReceiver"), alarmTargets(app));
    }

    @Test public void heartbeatReportsVersionPermissionAndChannels() throws Exception {
        // Channels are created first so the heartbeat can list them with their values.
        OrderWatchService.createChannels(app);
        OrderWatchService.heartbeat(app, "hello", "note");
        JSONObject h = panel.stage("hello").get(0);
        assertEquals("note", h.getString("note"));
        assertEquals(OrderWatchService.UA, h.getString("ver"));
        assertEquals(OrderWatchService.notifState(app), h.getString("notif"));
        assertEquals("true", h.getString("enabled"));
        assertEquals("bonpate_orders:4,bp_watch_v1:2", h.getString("chans"));
        assertEquals("4", h.getString("chanImp"));
    }
}
