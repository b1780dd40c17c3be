/*
 * Shows the panel site in a JavaScript-enabled WebView and, after every finished page load, hands
 * the site's cookie string to OrderWatchService.saveCookie so the background order check can reuse
 * the logged-in session. On creation it also asks for the notification permission on Android 13
 * and later and starts the watch service unless that service reports it is already running.
 * startWatch is the one start path, shared with BootReceiver.
 */
package eg.bonpate.panel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** لوحة الموردين نفسها: الموقع جوه WebView، والكوكي بتتحفظ عشان الخدمة تفحص الطلبات */
public class MainActivity extends Activity {

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            // Runs after every page, so the cookie set by a login is picked up; MainActivityTest
            // expects a cookie string without a sid to be left unsaved.
            @Override public void onPageFinished(WebView view, String url) {
                OrderWatchService.saveCookie(MainActivity.this, CookieManager.getInstance().getCookie(OrderWatchService.BASE));
            }
        });
        setContentView(web);
        web.loadUrl(OrderWatchService.BASE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Request code 1 is not checked in onRequestPermissionsResult.
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
        }
        if (!OrderWatchService.isRunning()) startWatch(this);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Only the first result is read because only one permission is requested; a grant posts
        // the test notification, which MainActivityTest finds under id 777.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) OrderWatchService.showTest(this);
    }

    /**
     * Uses startForegroundService from API 26 on; any Throwable, such as a refused background
     * start, is swallowed, so callers get no signal and the PollReceiver alarm carries the
     * checking instead.
     */
    public static void startWatch(Context c) {
        try {
            Intent i = new Intent(c, OrderWatchService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
            else c.startService(i);
        } catch (Throwable ignored) {}
    }
}
