/*
 * Installs a process-wide crash hook and starts Firebase initialization when the app process
 * starts. The hook reports a short exception summary as a heartbeat, waits briefly, then hands the
 * crash to the previous default handler, so normal crash handling still follows. Firebase init
 * runs on its own thread and reports success or failure the same way.
 */
package eg.bonpate.panel;

import android.app.Application;

import com.google.firebase.FirebaseApp;

public class MawredApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        installCrashReporter();
        startFcm();
    }

    /** يرسل أي crash للـ Server قبل ما التطبيق يقفل */
    private void installCrashReporter() {
        try {
            // The previous handler is captured before it is replaced so crashes can be chained to
            // it. If it is null, the hook only reports and returns.
            final Thread.UncaughtExceptionHandler def = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override public void uncaughtException(Thread t, final Throwable ex) {
                    try {
                        String msg = (ex == null) ? "null"
                                : (ex.getClass().getSimpleName() + ": " + ex.getMessage());
                        // The summary is capped at 150 characters, for example a long exception
                        // message is cut to its first 150 characters.
                        if (msg.length() > 150) msg = msg.substring(0, 150);
                        OrderWatchService.heartbeatAsync(MawredApp.this, "crash", msg);
                    } catch (Throwable ignored) {}
                    // نستنى شوية عشان الـ heartbeat يلحق يتبعت قبل إغلاق التطبيق
                    try { Thread.sleep(500); } catch (Throwable ignored) {}
                    if (def != null) def.uncaughtException(t, ex);
                }
            });
        } catch (Throwable ignored) {}
    }

    private void startFcm() {
        // تهيئة Firebase في background thread، والنتيجة بتتبعت كـ heartbeat
        try {
            new Thread(new Runnable() { public void run() {
                try {
                    FirebaseApp.initializeApp(MawredApp.this);
                    OrderWatchService.heartbeatAsync(MawredApp.this, "fcm_ready", "init_ok");
                } catch (Throwable t) {
                    String msg = t.getClass().getSimpleName();
                    // The message is "ClassName:message", or just the class name when the message
                    // is null, and is cut to 150 characters.
                    if (t.getMessage() != null) msg = msg + ":" + t.getMessage();
                    if (msg.length() > 150) msg = msg.substring(0, 150);
                    OrderWatchService.heartbeatAsync(MawredApp.this, "fcm_init_err", msg);
                }
            } }).start();
        } catch (Throwable ignored) {}
    }
}
