/*
 * Tests FcmService under Robolectric against the HostTest panel server: a push's order number and
 * text become an order notification, notification-payload fields fill data fields left empty, a
 * missing or non-numeric number gets a time-based id, and a new token is registered with the saved
 * session.
 */
package eg.bonpate.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class FcmServiceTest extends HostTest {
    private final FcmService service = Robolectric.setupService(FcmService.class);

    /**
     * Builds a RemoteMessage from alternating key and value strings; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    static RemoteMessage message(String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        return new RemoteMessage(b);
    }

    @Test public void pushWithOrderNumberPostsThatNotification() throws Exception {
        // The test notification is posted first, so a count of two proves the push added a
        // notification instead of replacing one.
        OrderWatchService.showTest(app);
        service.onMessageReceived(message("order_no", "777", "title", "New order", "body", "Shop"));
        assertEquals(2, nm.getActiveNotifications().length);
        Notification n = shadowOf(nm).getNotification(OrderWatchService.TAG_ORDER, 777);
        assertEquals(OrderWatchService.CH_ORDERS, n.getChannelId());
        assertEquals("New order", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Shop", n.extras.getString(Notification.EXTRA_TEXT));
        // The fcm_push heartbeat is sent from another thread, so it is only checked after settle.
        settle();
        assertEquals("no=777", panel.stage("fcm_push").get(0).getString("note"));
    }

    @Test public void notificationPayloadFillsEmptyFieldAndNoNumberTakesTimeId() {
        // "gcm.n.e"="1" makes RemoteMessage expose the gcm.n.* keys as its notification; the empty
        // data title is replaced by the payload title, while the non-empty data body wins over the
        // payload body.
        service.onMessageReceived(message("order_no", "abc", "title", "", "body", "Data body",
                "gcm.n.e", "1", "gcm.n.title", "Payload title", "gcm.n.body", "Payload body"));
        StatusBarNotification posted = nm.getActiveNotifications()[0];
        // "abc" is not a number, so the expected id falls back to one below 100000.
        assertTrue(posted.getId() < 100000);
        assertEquals("Payload title", posted.getNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Data body", posted.getNotification().extras.getString(Notification.EXTRA_TEXT));

        nm.cancelAll();
        service.onMessageReceived(message("title", "No number"));
        assertTrue(nm.getActiveNotifications()[0].getId() < 100000);
    }

    @Test public void newTokenIsRegisteredWithTheSessionAndShortOnesDropped() throws Exception {
        OrderWatchService.saveCookie(app, "sid=abc");
        // A 30-character token is sent with the sid "abc" taken from the saved cookie; a
        // 10-character token produces no request at all.
        service.onNewToken("t".repeat(30));
        settle();
        JSONObject sent = panel.tokens.get("abc");
        assertEquals("t".repeat(30), sent.getString("t"));
        assertEquals(OrderWatchService.UA, sent.getString("ua"));
        assertEquals("code=200 len=30", panel.stage("fcm_token").get(0).getString("note"));

        panel.clear();
        service.onNewToken("t".repeat(10));
        settle();
        assertTrue(panel.requests.isEmpty());
    }
}
