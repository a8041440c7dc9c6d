/*
 * Checks TimeFormat's labels for times below and from one hour, and that BlinkTimer runs a single
 * tick loop no matter how often it is started and stops ticking once stopped; the timer's ticks
 * come from the main looper, which the test advances by hand.
 */
package com.privator.five_lights;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The time labels' format and the paused label's blinking.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerUiHelpersTest {
    @Test
    public void timeFormatUsesMinutesBelowAnHourAndHoursFromAnHour() {
        assertEquals("0:00", TimeFormat.format(0));
        // 65999 ms is cut down to 65 s rather than rounded, so it gives "1:05".
        assertEquals("1:05", TimeFormat.format(65999));
        assertEquals("59:59", TimeFormat.format(3599000));
        // From 3600000 ms an hour field appears and minutes get two digits.
        assertEquals("1:00:00", TimeFormat.format(3600000));
        // 36123000 ms is 10 h, 2 min and 3 s.
        assertEquals("10:02:03", TimeFormat.format(36123000));
    }

    @Test
    public void blinkTimerTicksOnceAPeriodUntilStopped() {
        AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(ticks::incrementAndGet);

        timer.start();
        // A second start while running must not add a second loop.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Two loops would double the count, so four ticks in 2000 ms shows only one is running.
        assertEquals("a second start() adds no second loop", 4, ticks.get());

        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // After stop, another 2000 ms brings no further ticks.
        assertEquals(4, ticks.get());
    }
}
