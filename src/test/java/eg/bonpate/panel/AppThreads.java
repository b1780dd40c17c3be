package eg.bonpate.panel;

/** Waits, bounded, for the short threads the app starts itself (heartbeats, FCM start, PollReceiver). */
final class AppThreads {
    static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Thread-") && !t.isDaemon()) t.join(Math.max(1, end - System.currentTimeMillis()));
        }
    }
}
