package eg.bonpate.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {
    private final FcmService service = Robolectric.setupService(FcmService.class);
    private final NotificationManager nm = (NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    static RemoteMessage message(String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        return new RemoteMessage(b);
    }

    @Test public void pushWithOrderNumberPostsThatNotification() {
        service.onMessageReceived(message("order_no", "42", "title", "New order", "body", "Shop"));
        Notification n = shadowOf(nm).getNotification(42);
        assertEquals(OrderWatchService.CH_ORDERS, n.getChannelId());
        assertEquals("New order", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Shop", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void notificationPayloadFillsEmptyFieldAndNoNumberTakesTimeId() {
        service.onMessageReceived(message("order_no", "abc", "title", "", "body", "Data body",
                "gcm.n.e", "1", "gcm.n.title", "Payload title", "gcm.n.body", "Payload body"));
        StatusBarNotification posted = nm.getActiveNotifications()[0];
        assertTrue(posted.getId() < 100000);
        assertEquals("Payload title", posted.getNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Data body", posted.getNotification().extras.getString(Notification.EXTRA_TEXT));

        nm.cancelAll();
        service.onMessageReceived(message("title", "No number"));
        assertTrue(nm.getActiveNotifications()[0].getId() < 100000);
    }
}
