package eg.bonpate.panel;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import panelstub.PanelServer;

/** The app in its host, Robolectric, against the panel stand-in (stubs/), which starts once per JVM. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    static PanelServer panel;
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @BeforeClass public static void startPanel() throws Exception { panel = PanelServer.start(); }

    /** MawredApp's startup heartbeat is done before a test touches CookieManager, which is not thread-safe here. */
    @Before public void startupDone() throws InterruptedException { settle(); }

    @After public void forget() throws InterruptedException { settle(); panel.clear(); }

    /** Waits, bounded, until no thread of the app runs but the order watch sleeping between checks. */
    static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 2 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            quiet++;
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                String s = Arrays.toString(e.getValue());
                boolean asleep = s.contains("OrderWatchService.loop") && e.getValue()[0].getMethodName().equals("sleep");
                if (e.getKey() != Thread.currentThread() && s.contains("eg.bonpate.panel.") && !asleep) quiet = 0;
            }
        }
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
}
