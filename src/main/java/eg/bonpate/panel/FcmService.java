/*
 * Handles Firebase Cloud Messaging events: each new registration token is posted as JSON to the
 * panel's push-register endpoint, and each incoming message becomes an order notification shown
 * through OrderWatchService. Title and body come from the data payload first, with the
 * notification payload filling only empty fields. The order number comes from the "order_no" data
 * field. Results and caught errors are reported through OrderWatchService.heartbeatAsync instead
 * of being thrown out of the callbacks.
 */
package eg.bonpate.panel;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class FcmService extends FirebaseMessagingService {

    @Override public void onNewToken(String token) {
        sendToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            String title = "";
            String body = "";
            int orderNo = 0;
            if (message.getData() != null) {
                try {
                    // A missing field becomes "0", and non-numeric text makes parseInt throw,
                    // which is swallowed. Either way orderNo stays 0 and the message takes the
                    // time-based id path.
                    String orderNoText = message.getData().get("order_no");
                    if (orderNoText == null) orderNoText = "0";
                    orderNo = Integer.parseInt(orderNoText);
                } catch (Throwable ignored) {}
                title = message.getData().get("title");
                body = message.getData().get("body");
            }
            if (message.getNotification() != null) {
                if (title == null || title.length() == 0) title = message.getNotification().getTitle();
                if (body == null || body.length() == 0) body = message.getNotification().getBody();
            }
            if (title == null) title = "";
            if (body == null) body = "";
            if (orderNo <= 0) {
                // لو ما فيش order_no، الـ id بيتاخد من الوقت الحالي
                OrderWatchService.notifyOrderText(this, (int)(System.currentTimeMillis() % 100000L), title, body);
                OrderWatchService.heartbeatAsync(this, "fcm_push", "no=0");
                return;
            }
            OrderWatchService.notifyOrderText(this, orderNo, title, body);
            OrderWatchService.heartbeatAsync(this, "fcm_push", "no=" + orderNo);
        } catch (Throwable t) {
            // Only the exception's simple class name is reported, not its message.
            OrderWatchService.heartbeatAsync(this, "fcm_err", t.getClass().getSimpleName());
        }
    }

    /** لما التوكن يجهز → يسجل عندنا */
    public static void sendToken(final Context ctx, final String token) {
        if (token == null) return;
        HttpURLConnection c = null;
        try {
            // Tokens shorter than 20 characters are dropped without any heartbeat.
            if (token.length() < 20) return;
            c = (HttpURLConnection) new URL("https://panel-api.example/api/push/register").openConnection();
            c.setConnectTimeout(15000); c.setReadTimeout(15000);
            c.setRequestMethod("POST"); c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("User-Agent", "BonPatePanel/1.0");
            // This reuses the cookie OrderWatchService keeps, if there is one.
            String ck = OrderWatchService.readCookie(ctx);
            if (ck != null) c.setRequestProperty("Cookie", ck);
            JSONObject o = new JSONObject();
            o.put("t", token); o.put("ua", "BonPatePanel/1.0");
            OutputStream os = c.getOutputStream();
            os.write(o.toString().getBytes("UTF-8")); os.close();
            // The log records the status code and the token length, never the token itself.
            int code = c.getResponseCode();
            OrderWatchService.heartbeatAsync(ctx, "fcm_token", "code=" + code + " len=" + token.length());
        } catch (Throwable e) {
            OrderWatchService.heartbeatAsync(ctx, "fcm_token_err", e.getClass().getSimpleName());
        } finally { if (c != null) c.disconnect(); }
    }
}
