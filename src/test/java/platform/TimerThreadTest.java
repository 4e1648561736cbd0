/*
 * Checks the platform's Timer by scheduling four tasks on one named timer and waiting on a latch
 * until a 10 ms periodic task has run eight times. It then checks three things: the one-shot task
 * ran once, and the periodic task that throws ran once and stopped without halting the timer. The
 * timer's thread reports its status through ThreadStatus, and cancel ends that thread.
 */
package platform;

import static org.junit.Assert.*;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import se.galtavia.system.ThreadStatus;

public class TimerThreadTest {

    @Test
    public void timerRunsItsTasksOnThePlatformsThread() throws Exception {
        Timer timer = new Timer("board-timer");
        final AtomicInteger once = new AtomicInteger();
        final AtomicInteger failing = new AtomicInteger();
        final CountDownLatch repeats = new CountDownLatch(8);
        // A one-element array lets the anonymous task hand its thread back to the test.
        final Thread[] thread = new Thread[1];

        timer.schedule(new TimerTask() {
            public void run() { once.incrementAndGet(); thread[0] = Thread.currentThread(); }
        }, 0);
        timer.schedule(new TimerTask() {
            public void run() { failing.incrementAndGet(); throw new IllegalStateException("task fails"); }
        }, 0, 10);
        timer.schedule(new TimerTask() {
            public void run() { repeats.countDown(); }
        }, 0, 10);
        // This task is far in the future, so it stays queued while the status is checked.
        timer.schedule(new TimerTask() { public void run() { } }, 60000);

        assertTrue("a periodic task repeats", repeats.await(5, TimeUnit.SECONDS));
        assertEquals(1, once.get());
        assertEquals("a task that throws is cancelled", 1, failing.get());

        assertTrue(thread[0] instanceof ThreadStatus);
        String status = ((ThreadStatus) thread[0]).getThreadStatus();
        assertTrue(status, status.startsWith("board-timer isRunning=true"));
        // The one-shot task is done and the throwing one is gone, so the repeating task and the
        // 60-second task make 2 items.
        assertTrue(status, status.contains(" 2 items on queue"));

        timer.cancel();
        // Cancel lets the timer's thread finish, and join waits up to five seconds for that.
        thread[0].join(5000);
        assertFalse(thread[0].isAlive());
    }
}
