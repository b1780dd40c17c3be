package eg.bonpate.panel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** بعد ريستارت الموبايل أو منبه الـ watchdog: يرجّع المتابعة تاني */
public class BootReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        PollReceiver.schedule(context);
        // أندرويد 12+ ممكن يرفض تشغيل الخدمة من الخلفية؛ منبه PollReceiver يكمل الفحص
        MainActivity.startWatch(context);
    }
}
